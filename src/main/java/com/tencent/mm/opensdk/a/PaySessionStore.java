/*
 * Keeps one JSON record per prepay id (session id, start time, partner id) in a private
 * preferences file, so a result that arrives later can be joined to its session. All three
 * operations hold the class lock while touching the file, and take removes the record as it reads
 * it, so a second take for the same id gets null.
 */
package com.tencent.mm.opensdk.a;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按 prepayId 把支付会话存进 SharedPreferences，供之后（其他线程或重启后）到达的支付结果关联。
 */
final class PaySessionStore {

    private static final String PREFS = "opensdk_pay_sessions";

    /** 登记的会话 */
    static final class StoredSession {
        /** 会话 id */
        String sessionId;
        /** 会话开始时间（毫秒 epoch） */
        long startMs;
        String partnerId;
    }

    private PaySessionStore() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 拉起支付前登记会话 */
    static synchronized void save(Context context, String prepayId, String sessionId,
                                  long startMs, String partnerId) throws JSONException {
        JSONObject o = new JSONObject();
        o.putOpt("session_id", sessionId);
        o.put("start_ms", startMs);
        o.putOpt("partner_id", partnerId);
        // commit writes before returning, and a later save under the same prepay id replaces the
        // record.
        prefs(context).edit().putString(prepayId, o.toString()).commit();
    }

    /** 拉起失败后，prepayId 仍是该会话时删除登记 */
    static synchronized void removeIfSession(Context context, String prepayId, String sessionId)
            throws JSONException {
        String stored = prefs(context).getString(prepayId, null);
        // The record is removed only when the stored session id matches, so a newer session under
        // the same prepay id survives; sessionId must be non-null.
        if (stored != null && sessionId.equals(new JSONObject(stored).optString("session_id"))) {
            prefs(context).edit().remove(prepayId).commit();
        }
    }

    /** 取出（读出并删除）prepayId 登记的会话交给回调，没有时交 null */
    static void take(Context context, String prepayId, PayRespCallback callback)
            throws JSONException {
        StoredSession session = null;
        synchronized (PaySessionStore.class) {
            String stored = prefs(context).getString(prepayId, null);
            if (stored != null) {
                prefs(context).edit().remove(prepayId).commit();
                JSONObject o = new JSONObject(stored);
                session = new StoredSession();
                session.sessionId = o.optString("session_id", null);
                // optLong gives 0 when start_ms is missing.
                session.startMs = o.optLong("start_ms");
                session.partnerId = o.optString("partner_id", null);
            }
        }
        // Called outside the lock, so the callback's work does not hold up saves.
        callback.onSession(session);
    }
}
