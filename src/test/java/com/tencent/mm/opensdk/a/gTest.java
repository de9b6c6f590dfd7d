/*
 * Exercises the pay report end to end through g's static calls and judges it only by what reaches
 * the log. Each test resets g and replays part of a payment: the request, the launch steps, the
 * launch outcome, and a result delivered on a second thread. It then counts or inspects the JSON
 * batches read back from the captured log. A count that stays the same after a call is how these
 * tests show that events were queued, or were dropped because the session had ended.
 */
package com.tencent.mm.opensdk.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The pay report, through g's calls in the order a payment makes them; batches are read from the log. */
@RunWith(RobolectricTestRunner.class)
public class gTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // g carries state from one call to the next, so it is reset before each test.
        g.clear();
    }

    private static List<JSONArray> batches() throws Exception {
        List<JSONArray> batches = new ArrayList<>();
        // Each INFO line under the report tag is parsed as one batch, and warning lines are
        // skipped.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.PayReport")) {
            if (item.type == Log.INFO) batches.add(new JSONArray(item.msg));
        }
        return batches;
    }

    /**
     * Returns the event at index in the newest batch; throws IndexOutOfBoundsException if no batch
     * has been logged.
     */
    private static JSONObject last(int index) throws Exception {
        List<JSONArray> batches = batches();
        return batches.get(batches.size() - 1).getJSONObject(index);
    }

    private static PayReq payReq(String prepayId) {
        PayReq req = new PayReq();
        req.prepayId = prepayId;
        req.partnerId = "merchant";
        return req;
    }

    /**
     * A BaseReq with any type code, for the paths that do not take a PayReq.
     */
    private static BaseReq req(int type) {
        return new BaseReq() {
            @Override
            public int getType() {
                return type;
            }
        };
    }

    @Test
    public void payRequestSendsPayStartAtOnce() throws Exception {
        g.a(context, "app", payReq("prepay-start"));

        // The request alone is expected to produce one batch straight away.
        assertEquals(1, batches().size());
        JSONObject start = last(0);
        assertEquals("pay_start", start.getString("event"));
        assertEquals("start", start.getString("status"));
        assertEquals("pay", start.getString("pay_type"));
        assertEquals("prepay-start", start.getString("prepay_id"));
        assertEquals("merchant", start.getString("partner_id"));
        assertEquals("app", start.getString("app_id"));
        // A session id is expected even though the test never supplies one.
        assertFalse(start.getString("session_id").isEmpty());
        g.clear();
    }

    @Test
    public void jointPayOpensSessionAndOtherTypesEndIt() throws Exception {
        // Type 27 is expected to be reported with pay_type jointpay.
        g.a(context, "app", req(27));
        assertEquals("jointpay", last(0).getString("pay_type"));

        g.a(context, "app", req(1));
        g.a("launch", "0");
        // A request of type 1 followed by a launch success is expected to log nothing further.
        assertEquals(1, batches().size());
    }

    @Test
    public void launchReportsStepsAtFlushAndEndsOnSuccess() throws Exception {
        g.a(context, "app", payReq("prepay-launch"));
        g.a(context);
        assertEquals("nothing waits, nothing is sent", 1, batches().size());

        // These three steps stay queued until the flush at the next g.a(context).
        g.d("check");
        g.a("resolve", "degrade", new JSONObject().put("k", "v"));
        g.a("verify", "fail", (JSONObject) null);
        assertEquals(1, batches().size());
        g.a(context);

        // The flushed batch is expected to open with an event whose step is start, followed by the
        // three steps in call order.
        JSONArray steps = batches().get(1);
        assertEquals(4, steps.length());
        assertEquals("start", steps.getJSONObject(0).getString("step"));
        assertEquals("pay_launch", steps.getJSONObject(1).getString("event"));
        assertEquals("check", steps.getJSONObject(1).getString("step"));
        // A step given only a name is expected to carry status info.
        assertEquals("info", steps.getJSONObject(1).getString("status"));
        assertEquals("degrade", steps.getJSONObject(2).getString("status"));
        assertEquals("v", steps.getJSONObject(2).getJSONObject("ext").getString("k"));
        assertEquals("fail", steps.getJSONObject(3).getString("status"));

        // Launch success is expected to log at once, carrying the offset and the duration kind
        // launch.
        g.a("open", "12");
        JSONObject success = last(0);
        assertEquals("success", success.getString("status"));
        assertEquals("12", success.getString("offset"));
        assertEquals("launch", success.getString("duration_kind"));

        g.d("after");
        g.a(context);
        assertEquals("the session ended", 3, batches().size());
    }

    @Test
    public void launchFailuresReportAndEndTheSession() throws Exception {
        g.a(context, "app", payReq("prepay-fail"));
        // A launch failure is expected to log its batch at once, with the reason and the detail
        // under their own keys.
        g.a(context, "open", "3", "no_app", "not installed");
        JSONArray failure = batches().get(1);
        assertEquals("start", failure.getJSONObject(0).getString("step"));
        assertEquals("fail", failure.getJSONObject(1).getString("status"));
        assertEquals("no_app", failure.getJSONObject(1).getString("reason"));
        assertEquals("not installed", failure.getJSONObject(1).getString("detail"));

        g.d("after");
        g.a(context);
        assertEquals(2, batches().size());

        g.a(context, "app", payReq("prepay-fail-2"));
        // Another failure form, expected to log a new batch with reason timeout in its second
        // event; the success after it then logs nothing.
        g.a("open", "timeout", "no answer");
        assertEquals("timeout", last(1).getString("reason"));
        g.a("open", "0");
        assertEquals(4, batches().size());
    }

    /**
     * Delivers a result on a fresh thread and joins it, so the batch is logged before it is read;
     * the result batch must hold exactly a start event and a pay_resp event.
     */
    private static JSONObject resultOnAnotherThread(Context context, String prepayId, int errCode, String errStr)
            throws Exception {
        Thread thread = new Thread(() -> g.a(context, "app", "pay", prepayId, errCode, errStr));
        thread.start();
        thread.join();
        JSONArray resp = batches().get(batches().size() - 1);
        assertEquals(2, resp.length());
        assertEquals("start", resp.getJSONObject(0).getString("step"));
        assertEquals("pay_resp", resp.getJSONObject(1).getString("event"));
        assertEquals("resp_received", resp.getJSONObject(1).getString("step"));
        return resp.getJSONObject(1);
    }

    @Test
    public void payResultJoinsTheStoredSession() throws Exception {
        g.a(context, "app", payReq("prepay-result"));
        // Kept so the test can check that the result joins the same session.
        String sessionId = last(0).getString("session_id");
        g.a(context);
        g.a("open", "0");

        JSONObject resp = resultOnAnotherThread(context, "prepay-result", 0, "ok");

        assertEquals(sessionId, resp.getString("session_id"));
        assertEquals("merchant", resp.getString("partner_id"));
        assertEquals("success", resp.getString("status"));
        assertEquals("success", resp.getString("result"));
        // Expected to be e2e here, where a session was stored, while the never-stored results
        // below carry no duration_kind.
        assertEquals("e2e", resp.getString("duration_kind"));
        assertTrue(resp.getLong("duration_ms") >= 0);
        assertEquals("ok", resp.getJSONObject("ext").getString("err_str"));
    }

    @Test
    public void payResultCodesAndErrorText() throws Exception {
        // This prepay id was never saved, so the result runs without a stored session, and a null
        // error text leaves ext out.
        JSONObject cancel = resultOnAnotherThread(context, "never-stored", -2, null);
        assertEquals("cancel", cancel.getString("result"));
        assertEquals("user_cancel", cancel.getString("reason"));
        assertFalse(cancel.has("ext"));
        assertFalse(cancel.has("duration_kind"));

        StringBuilder longText = new StringBuilder();
        // 200 characters of error text, expected to be cut to 128 in ext.err_str.
        for (int n = 0; n < 200; n++) longText.append('e');
        JSONObject fail = resultOnAnotherThread(context, "never-stored", -1, longText.toString());
        assertEquals(-1, fail.getInt("err_code"));
        assertEquals("fail", fail.getString("status"));
        assertEquals("resp_fail", fail.getString("reason"));
        assertEquals("callback_rejected", fail.getString("detail"));
        assertEquals(128, fail.getJSONObject("ext").getString("err_str").length());
        // Two results with no stored session are expected to get distinct session ids.
        assertNotEquals(cancel.getString("session_id"), fail.getString("session_id"));
    }

    @Test
    public void payResultAfterFailedLaunchGetsFreshSession() throws Exception {
        g.a(context, "app", payReq("prepay-dropped"));
        String sessionId = last(0).getString("session_id");
        g.a(context);
        // The launch fails after the flush, and the result for this prepay id is then expected to
        // start a new session that has no partner id.
        g.a(context, "open", "0", "no_app", "not installed");

        JSONObject resp = resultOnAnotherThread(context, "prepay-dropped", 0, null);

        assertNotEquals(sessionId, resp.getString("session_id"));
        assertFalse(resp.has("partner_id"));
    }
}
