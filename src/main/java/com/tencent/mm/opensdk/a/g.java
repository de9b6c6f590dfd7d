package com.tencent.mm.opensdk.a;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 支付链路上报：按线程记录支付会话，把各阶段事件交给上报器批量发送。
 */
public final class g {

    /** 为 false 时不上报 */
    private static volatile boolean ac = true;

    /** SDK 版本串 */
    private static volatile String af = null;
    /** 系统版本 */
    private static volatile String ag = null;
    /** 系统 SDK_INT */
    private static volatile int ah = 0;
    /** 微信版本号 */
    private static volatile String ai = null;

    /**
     * Lock used only for the one-time creation of ad in c().
     */
    private static final Object ae = new Object();
    /** 懒加载单例（双检 + volatile） */
    private static volatile com.tencent.mm.opensdk.a.a ad = null;

    /** 单条支付会话状态 */
    public static final class a {
        /** 会话 id */
        String J;
        String appId;
        /** 支付类型 */
        String Q;
        String prepayId;
        String partnerId;
        /** 会话开始时间（毫秒 epoch） */
        long aq;
        /** 会话开始时的 elapsedRealtime */
        long ar;
        /** 是否已发出 pay_launch 的 start 事件 */
        boolean as;

        private a() {}
    }

    /** 当前线程的支付会话 */
    private static final ThreadLocal<a> aj = new ThreadLocal<a>();

    // ==================== 支付链路入口 ====================

    /** 发起支付请求时建立会话并上报 pay_start */
    public static void a(Context context, String appId, BaseReq req) {
        try {
            if (!ac) return;
            if (req == null) return;

            int type = req.getType();
            String payType = null;
            // Only request types 5 and 27 open a session. Any other type drops this thread's
            // previous session, so later launch callbacks find none.
            if (type == 5) {
                payType = "pay";
            } else if (type == 27) {
                payType = "jointpay";
            }

            if (payType == null) {
                aj.remove();
                return;
            }

            // Must run before b(session), which copies ai into the event.
            b(context);

            a session = new a();
            session.J = UUID.randomUUID().toString();
            session.appId = appId;
            session.Q = payType;
            session.aq = System.currentTimeMillis();
            session.ar = SystemClock.elapsedRealtime();

            if (req instanceof PayReq) {
                PayReq payReq = (PayReq) req;
                session.prepayId = payReq.prepayId;
                session.partnerId = payReq.partnerId;
            }

            // The session is per thread. Launch callbacks on another thread see no session and
            // return early.
            aj.set(session);

            f start = b(session);
            start.R = "pay_start";
            start.S = "start";
            start.T = "start";

            List<f> list = new ArrayList<f>(1);
            list.add(start);
            // pay_start is the only event here handed over with immediate=true. Later events pass
            // false and rely on d() to flush.
            b(list, true);
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "onSendReqEnter ex: " + t.getMessage());
        }
    }

    /** 支付结果回调入口 */
    public static void a(Context context, String appId, String payType,
                         String prepayId, int errCode, String errStr) {
        try {
            if (!ac) return;
            i.a(context, prepayId, new h(
                    context, appId, payType, prepayId, errCode, errStr));
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "onPayResp ex: " + t.getMessage());
        }
    }

    /**
     * 组装 pay_resp 的 start 与 resp_received 两条事件并立即 flush。
     */
    public static void a(Context context, String appId, String payType, String prepayId,
                         int errCode, String errStr, i.b session) {
        try {
            b(context);

            String sessionId = session != null ? session.J : null;
            long sessionStartMs = session != null ? session.aq : 0L;
            // With no stored session id, both events get a fresh random id that earlier events of
            // this payment do not share.
            if (sessionId == null || sessionId.length() <= 0) {
                sessionId = UUID.randomUUID().toString();
            }

            f start = a(appId, payType, prepayId, sessionId);
            start.partnerId = session != null ? session.partnerId : null;
            start.R = "pay_resp";
            start.S = "start";
            start.T = "start";

            f resp = a(appId, payType, prepayId, sessionId);
            resp.partnerId = session != null ? session.partnerId : null;
            resp.R = "pay_resp";
            resp.S = "resp_received";
            resp.Z = errCode;
            // errCode 0 maps to success and -2 to cancel; every other value maps to fail.
            if (errCode == 0) {
                resp.T = "success";
                resp.result = "success";
            } else if (errCode == -2) {
                resp.T = "cancel";
                resp.result = "cancel";
                resp.V = "user_cancel";
            } else {
                resp.T = "fail";
                resp.result = "fail";
                resp.V = "resp_fail";
                resp.U = "callback_rejected";
            }

            // Uses wall-clock time on both ends, which can move backwards, so a negative result is
            // dropped. Example: start 1000 and resp.P 4500 give 3500.
            if (sessionStartMs > 0L) {
                long e2eDuration = resp.P - sessionStartMs;
                if (e2eDuration >= 0L) {
                    resp.W = e2eDuration;
                    resp.X = "e2e";
                }
            }

            if (errStr != null && errStr.length() > 0) {
                JSONObject ext = new JSONObject();
                // Keeps at most the first 128 characters of errStr.
                if (errStr.length() > 128) {
                    ext.putOpt("err_str", errStr.substring(0, 128));
                } else {
                    ext.putOpt("err_str", errStr);
                }
                resp.ab = ext;
            }

            List<f> list = new ArrayList<f>(2);
            list.add(start);
            list.add(resp);
            b(list, false);
            d();
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "buildAndEmitPayResp ex: " + t.getMessage());
        }
    }

    /** 拉起支付前：有 prepayId 时登记当前会话，然后 flush */
    public static void a(Context context) {
        try {
            a session = aj.get();
            if (session == null) return;
            // Only a non-empty prepayId is passed on. The flush happens either way.
            if (session.prepayId != null && session.prepayId.length() > 0) {
                i.a(context, session.prepayId, session.J, session.aq, session.partnerId);
            }
            d();
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "onBeforePayLaunch ex: " + t.getMessage());
        }
    }

    /** 拉起失败：上报后清除会话 */
    public static void a(Context context, String intent, String offset,
                         String reason, String detail) {
        // doBackup is true here; the overload without a context passes false, so i.a is never
        // called with a null context.
        a(context, intent, offset, reason, detail, true);
    }

    private static void a(Context context, String intent, String offset,
                          String reason, String detail, boolean doBackup) {
        try {
            a session = aj.get();
            if (session == null) return;

            f step = b(session);
            step.R = "pay_launch";
            step.S = intent;
            step.T = "fail";
            step.Y = offset;
            step.V = reason;
            step.U = detail;
            step.W = a(session);
            step.X = "launch";
            a(session, step);
            d();

            // Runs after the events are reported and flushed.
            if (doBackup && session.prepayId != null && session.prepayId.length() > 0) {
                i.a(context, session.prepayId, session.J);
            }
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "onLaunchFail ex: " + t.getMessage());
        } finally {
            // The session is removed even on early return or exception, so every launch outcome
            // ends the session.
            aj.remove();
        }
    }

    /** 拉起成功：上报后清除会话 */
    public static void a(String intent, String offset) {
        try {
            a session = aj.get();
            if (session == null) return;

            f step = b(session);
            step.R = "pay_launch";
            step.S = intent;
            step.T = "success";
            step.Y = offset;
            step.W = a(session);
            step.X = "launch";
            a(session, step);
            d();
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "onLaunchSuccess ex: " + t.getMessage());
        } finally {
            aj.remove();
        }
    }

    /** 不带 context 与 offset 的拉起失败，不登记 prepayId */
    public static void a(String intent, String reason, String detail) {
        a(null, intent, null, reason, detail, false);
    }

    /** 拉起过程中的中间步骤 */
    public static void a(String intent, String status, JSONObject ext) {
        try {
            a session = aj.get();
            if (session == null) return;

            f step = b(session);
            step.R = "pay_launch";
            step.S = intent;
            step.T = e(status);
            if (ext != null) {
                step.ab = ext;
            }
            a(session, step);
        } catch (Throwable e) {
            Log.w("MicroMsg.SDK.PayReport", "onStep ex: " + e.getMessage());
        }
    }

    /** 以 pass 状态上报一个步骤 */
    public static void d(String intent) {
        a(intent, "pass", (JSONObject) null);
    }

    // ==================== 事件构建与分发 ====================

    /**
     * 清除当前线程的支付会话
     */
    public static void clear() {
        aj.remove();
    }

    // ==================== 内部实现 ====================

    private static void b(List<f> list, boolean immediate) {
        com.tencent.mm.opensdk.a.a s = c();
        if (s == null) return;
        if (list.isEmpty()) return;
        try {
            s.a(list, immediate);
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "emit ex: " + t.getMessage());
        }
    }

    /**
     * Double-checked locking: ad is volatile and read once into s, and the lock is taken only
     * while it is still null.
     */
    private static com.tencent.mm.opensdk.a.a c() {
        if (!ac) return null;
        com.tencent.mm.opensdk.a.a s = ad;
        if (s != null) return s;
        synchronized (ae) {
            if (ad == null) {
                ad = new b();
            }
            return ad;
        }
    }

    private static void d() {
        com.tencent.mm.opensdk.a.a s = c();
        if (s == null) return;
        try {
            s.flush();
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "flush ex: " + t.getMessage());
        }
    }

    private static f b(a session) {
        f e = new f();
        e.H = "android";
        e.I = "opensdk";
        e.J = session.J;
        e.appId = session.appId;
        e.prepayId = session.prepayId;
        e.partnerId = session.partnerId;
        e.Q = session.Q;
        e.P = System.currentTimeMillis();
        e.K = e();
        e.L = ai;
        e.M = f();
        e.N = g();
        return e;
    }

    private static f a(String appId, String payType,
                       String prepayId, String sessionId) {
        f e = new f();
        e.H = "android";
        e.I = "opensdk";
        e.J = sessionId;
        e.appId = appId;
        e.prepayId = prepayId;
        e.Q = payType;
        e.P = System.currentTimeMillis();
        e.K = e();
        e.L = ai;
        e.M = f();
        e.N = g();
        return e;
    }

    private static long a(a session) {
        // Clamped to 0 for safety, so the duration is never negative.
        long d = SystemClock.elapsedRealtime() - session.ar;
        return d >= 0L ? d : 0L;
    }

    /** 会话的第一条 pay_launch 事件前先补一条 start */
    private static void a(a session, f step) {
        List<f> list = new ArrayList<f>(2);
        // The flag makes sure the synthetic start is added only before the first pay_launch step
        // of a session. Both go in one list so the start comes first.
        if (!session.as) {
            session.as = true;
            f start = b(session);
            start.R = "pay_launch";
            start.S = "start";
            start.T = "start";
            list.add(start);
        }
        list.add(step);
        b(list, false);
    }

    /**
     * Anything other than "fail" or "degrade", including null, becomes "info".
     */
    private static String e(String status) {
        if ("fail".equals(status)) return "fail";
        if ("degrade".equals(status)) return "degrade";
        return "info";
    }

    private static void b(Context context) {
        // A null context returns without setting ai, so a later call can still look it up. Once ai
        // is set, even to "" after a failure, the lookup is never repeated.
        if (ai != null || context == null) return;
        try {
            String ver = "";
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                PackageInfo info = pm.getPackageInfo("com.tencent.mm", 0);
                if (info != null && info.versionName != null) {
                    ver = info.versionName;
                }
            }
            ai = ver;
        } catch (Throwable t) {
            ai = "";
        }
    }

    private static String e() {
        String v = af;
        if (v == null) {
            // Cached after the first call; concurrent callers can only write the same constant.
            v = "android 6.8.40";
            af = v;
        }
        return v;
    }

    private static String f() {
        String v = ag;
        if (v == null) {
            String s = "";
            try {
                s = Build.VERSION.RELEASE;
            } catch (Throwable ignored) {}
            v = s;
            ag = v;
        }
        return v;
    }

    private static int g() {
        int v = ah;
        // 0 means not read yet. -1 is kept only if reading SDK_INT throws.
        if (v == 0) {
            v = -1;
            try {
                v = Build.VERSION.SDK_INT;
            } catch (Throwable ignored) {}
            ah = v;
        }
        return v;
    }
}
