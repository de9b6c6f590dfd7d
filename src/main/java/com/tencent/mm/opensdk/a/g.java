/*
 * Records payment-flow events per thread and hands them to a lazily created batch reporter. The
 * send-request entry point stores a Session in a ThreadLocal for request types 5 and 27 and emits
 * pay_start immediately. The launch callbacks on the same thread read that session and put a start
 * event before the first pay_launch step. The result callbacks flush, and they remove the thread's
 * session. Before launch, a session with a prepayId is saved to PaySessionStore, keyed by that id,
 * so the response path can recover its id, start time and partnerId for the two pay_resp events.
 * Entry points catch Throwable and only log it.
 */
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
    private static volatile boolean enabled = true;

    /** SDK 版本串 */
    private static volatile String sdkVersion = null;
    /** 系统版本 */
    private static volatile String osVersion = null;
    /** 系统 SDK_INT */
    private static volatile int osSdkInt = 0;
    /** 微信版本号 */
    private static volatile String payAppVersion = null;

    /**
     * Lock used only for the one-time creation of reporter in getReporter().
     */
    private static final Object reporterLock = new Object();
    /** 懒加载单例（双检 + volatile） */
    private static volatile PayReporter reporter = null;

    /** 单条支付会话状态 */
    public static final class Session {
        /** 会话 id */
        String sessionId;
        String appId;
        /** 支付类型 */
        String payType;
        /**
         * Filled only when the request is a PayReq; with a null or empty prepayId the session is
         * never saved to PaySessionStore.
         */
        String prepayId;
        String partnerId;
        /** 会话开始时间（毫秒 epoch） */
        long startMs;
        /** 会话开始时的 elapsedRealtime */
        long startElapsedMs;
        /** 是否已发出 pay_launch 的 start 事件 */
        boolean launchStartSent;

        /**
         * Instances are created only by the send-request entry point of the enclosing class.
         */
        private Session() {}
    }

    /** 当前线程的支付会话 */
    private static final ThreadLocal<Session> currentSession = new ThreadLocal<Session>();

    // ==================== 支付链路入口 ====================

    /** 发起支付请求时建立会话并上报 pay_start */
    public static void a(Context context, String appId, BaseReq req) {
        try {
            if (!enabled) return;
            if (req == null) return;

            int type = req.getType();
            String payType = null;
            // Type 5 maps to "pay" and 27 to "jointpay". Any other type clears a leftover session
            // on this thread, so later launch callbacks there report nothing.
            if (type == 5) {
                payType = "pay";
            } else if (type == 27) {
                payType = "jointpay";
            }

            if (payType == null) {
                currentSession.remove();
                return;
            }

            // Must run before newEvent(session), which copies payAppVersion into the event.
            loadPayAppVersion(context);

            Session session = new Session();
            // A random id links every event of this payment, including the pay_resp events rebuilt
            // later from the stored copy.
            session.sessionId = UUID.randomUUID().toString();
            session.appId = appId;
            session.payType = payType;
            // Two clocks are kept. Wall-clock startMs is saved with the session and used for the
            // end-to-end duration, while elapsedRealtime is used only for the launch duration
            // measured in this process.
            session.startMs = System.currentTimeMillis();
            session.startElapsedMs = SystemClock.elapsedRealtime();

            if (req instanceof PayReq) {
                PayReq payReq = (PayReq) req;
                session.prepayId = payReq.prepayId;
                session.partnerId = payReq.partnerId;
            }

            // The session is stored on the calling thread, so only launch callbacks made on this
            // same thread will find it.
            currentSession.set(session);

            PayEvent start = newEvent(session);
            start.event = "pay_start";
            start.step = "start";
            start.status = "start";

            List<PayEvent> list = new ArrayList<PayEvent>(1);
            list.add(start);
            // pay_start is the only event here handed over with immediate=true. Later events pass
            // false and rely on flush().
            emit(list, true);
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "onSendReqEnter ex: " + t.getMessage());
        }
    }

    /** 支付结果回调入口 */
    public static void a(Context context, String appId, String payType,
                         String prepayId, int errCode, String errStr) {
        try {
            if (!enabled) return;
            // The response values travel inside a PayRespCallback handed to PaySessionStore.take
            // together with prepayId; this method builds no events itself.
            PaySessionStore.take(context, prepayId, new PayRespCallback(
                    context, appId, payType, prepayId, errCode, errStr));
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "onPayResp ex: " + t.getMessage());
        }
    }

    /**
     * 组装 pay_resp 的 start 与 resp_received 两条事件并立即 flush。
     */
    public static void a(Context context, String appId, String payType, String prepayId,
                         int errCode, String errStr, PaySessionStore.StoredSession session) {
        try {
            loadPayAppVersion(context);

            // With no stored session, partnerId stays null and no end-to-end duration is set. A
            // fresh UUID, also used when the stored id is empty, keeps the events grouped.
            String sessionId = session != null ? session.sessionId : null;
            long sessionStartMs = session != null ? session.startMs : 0L;
            if (sessionId == null || sessionId.length() <= 0) {
                sessionId = UUID.randomUUID().toString();
            }

            // Both events share sessionId; the start event differs in step and status and carries
            // no errCode.
            PayEvent start = newEvent(appId, payType, prepayId, sessionId);
            start.partnerId = session != null ? session.partnerId : null;
            start.event = "pay_resp";
            start.step = "start";
            start.status = "start";

            PayEvent resp = newEvent(appId, payType, prepayId, sessionId);
            resp.partnerId = session != null ? session.partnerId : null;
            resp.event = "pay_resp";
            resp.step = "resp_received";
            resp.errCode = errCode;
            // 0 is a success and -2 a cancel with reason user_cancel. Any other code, such as -1,
            // is a failure with reason resp_fail and detail callback_rejected.
            if (errCode == 0) {
                resp.status = "success";
                resp.result = "success";
            } else if (errCode == -2) {
                resp.status = "cancel";
                resp.result = "cancel";
                resp.reason = "user_cancel";
            } else {
                resp.status = "fail";
                resp.result = "fail";
                resp.reason = "resp_fail";
                resp.detail = "callback_rejected";
            }

            // Uses wall-clock time on both ends, which can move backwards, so a negative result is
            // dropped. Example: start 1000 and resp.timeMs 4500 give 3500.
            if (sessionStartMs > 0L) {
                long e2eDuration = resp.timeMs - sessionStartMs;
                if (e2eDuration >= 0L) {
                    resp.durationMs = e2eDuration;
                    resp.durationKind = "e2e";
                }
            }

            if (errStr != null && errStr.length() > 0) {
                JSONObject ext = new JSONObject();
                // err_str is capped at 128 characters, so a 200-character string keeps only
                // characters 0 to 127.
                if (errStr.length() > 128) {
                    ext.putOpt("err_str", errStr.substring(0, 128));
                } else {
                    ext.putOpt("err_str", errStr);
                }
                resp.ext = ext;
            }

            List<PayEvent> list = new ArrayList<PayEvent>(2);
            list.add(start);
            list.add(resp);
            // Both events are emitted as non-immediate and flushed right away, so they go out
            // together with anything already queued.
            emit(list, false);
            flush();
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "buildAndEmitPayResp ex: " + t.getMessage());
        }
    }

    /** 拉起支付前：有 prepayId 时登记当前会话，然后 flush */
    public static void a(Context context) {
        try {
            Session session = currentSession.get();
            if (session == null) return;
            // Only a non-empty prepayId is saved, because the response path looks sessions up by
            // it. The flush runs either way, and the session stays in the ThreadLocal for the
            // launch callbacks.
            if (session.prepayId != null && session.prepayId.length() > 0) {
                PaySessionStore.save(context, session.prepayId, session.sessionId, session.startMs,
                        session.partnerId);
            }
            flush();
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "onBeforePayLaunch ex: " + t.getMessage());
        }
    }

    /** 拉起失败：上报后清除会话 */
    public static void a(Context context, String intent, String offset,
                         String reason, String detail) {
        // doBackup is true here; the overload without a context passes false, so removeIfSession is
        // never called with a null context.
        reportLaunchFail(context, intent, offset, reason, detail, true);
    }

    /**
     * Emits a failed pay_launch step with the launch duration and flushes. With doBackup set, it
     * then removes the stored entry for prepayId, but only if that entry still belongs to this
     * session id. The finally clears the thread's session even after an early return or an error.
     */
    private static void reportLaunchFail(Context context, String intent, String offset,
                                         String reason, String detail, boolean doBackup) {
        try {
            Session session = currentSession.get();
            if (session == null) return;

            PayEvent step = newEvent(session);
            step.event = "pay_launch";
            step.step = intent;
            step.status = "fail";
            step.offset = offset;
            step.reason = reason;
            step.detail = detail;
            step.durationMs = launchDurationMs(session);
            step.durationKind = "launch";
            emitLaunchStep(session, step);
            flush();

            if (doBackup && session.prepayId != null && session.prepayId.length() > 0) {
                PaySessionStore.removeIfSession(context, session.prepayId, session.sessionId);
            }
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "onLaunchFail ex: " + t.getMessage());
        } finally {
            currentSession.remove();
        }
    }

    /** 拉起成功：上报后清除会话 */
    public static void a(String intent, String offset) {
        try {
            Session session = currentSession.get();
            if (session == null) return;

            PayEvent step = newEvent(session);
            step.event = "pay_launch";
            step.step = intent;
            step.status = "success";
            step.offset = offset;
            step.durationMs = launchDurationMs(session);
            step.durationKind = "launch";
            // Unlike the failure path, success leaves the stored entry in place, so the later pay
            // response can still find it by prepayId.
            emitLaunchStep(session, step);
            flush();
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "onLaunchSuccess ex: " + t.getMessage());
        } finally {
            currentSession.remove();
        }
    }

    /** 不带 context 与 offset 的拉起失败，不登记 prepayId */
    public static void a(String intent, String reason, String detail) {
        reportLaunchFail(null, intent, null, reason, detail, false);
    }

    /** 拉起过程中的中间步骤 */
    public static void a(String intent, String status, JSONObject ext) {
        try {
            Session session = currentSession.get();
            if (session == null) return;

            PayEvent step = newEvent(session);
            step.event = "pay_launch";
            step.step = intent;
            step.status = normalizeStatus(status);
            if (ext != null) {
                step.ext = ext;
            }
            // Intermediate steps neither flush nor clear the session; they wait in the reporter
            // until a later flush.
            emitLaunchStep(session, step);
        } catch (Throwable e) {
            Log.w("MicroMsg.SDK.PayReport", "onStep ex: " + e.getMessage());
        }
    }

    /** 以 pass 状态上报一个步骤 */
    public static void d(String intent) {
        // The status "pass" is not one normalizeStatus keeps, so these steps are reported with
        // status "info".
        a(intent, "pass", (JSONObject) null);
    }

    // ==================== 事件构建与分发 ====================

    /**
     * 清除当前线程的支付会话
     */
    public static void clear() {
        currentSession.remove();
    }

    // ==================== 内部实现 ====================

    private static void emit(List<PayEvent> list, boolean immediate) {
        PayReporter s = getReporter();
        // With reporting disabled, getReporter returns null and this becomes a no-op, as does an
        // empty list; reporter exceptions are logged, not rethrown.
        if (s == null) return;
        if (list.isEmpty()) return;
        try {
            s.report(list, immediate);
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "emit ex: " + t.getMessage());
        }
    }

    /**
     * Double-checked locking: reporter is volatile and read once into s, and the lock is taken only
     * while it is still null.
     */
    private static PayReporter getReporter() {
        // While enabled is false, no reporter is created and null is returned, so emit and flush
        // do nothing.
        if (!enabled) return null;
        PayReporter s = reporter;
        if (s != null) return s;
        synchronized (reporterLock) {
            if (reporter == null) {
                reporter = new BatchLogReporter();
            }
            // Reading the field again inside the lock returns the instance whichever thread
            // created it.
            return reporter;
        }
    }

    private static void flush() {
        PayReporter s = getReporter();
        if (s == null) return;
        try {
            s.flush();
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "flush ex: " + t.getMessage());
        }
    }

    /**
     * timeMs is the wall-clock time at build time. payAppVersion is copied as-is and is still null
     * if no earlier call passed a context to loadPayAppVersion.
     */
    private static PayEvent newEvent(Session session) {
        PayEvent e = new PayEvent();
        e.platform = "android";
        e.sdk = "opensdk";
        e.sessionId = session.sessionId;
        e.appId = session.appId;
        e.prepayId = session.prepayId;
        e.partnerId = session.partnerId;
        e.payType = session.payType;
        e.timeMs = System.currentTimeMillis();
        e.sdkVersion = getSdkVersion();
        e.payAppVersion = payAppVersion;
        e.osVersion = getOsVersion();
        e.osSdkInt = getOsSdkInt();
        return e;
    }

    /**
     * Used where the session comes from the store rather than the ThreadLocal; partnerId is left
     * for the caller to set.
     */
    private static PayEvent newEvent(String appId, String payType,
                                     String prepayId, String sessionId) {
        PayEvent e = new PayEvent();
        e.platform = "android";
        e.sdk = "opensdk";
        e.sessionId = sessionId;
        e.appId = appId;
        e.prepayId = prepayId;
        e.payType = payType;
        e.timeMs = System.currentTimeMillis();
        e.sdkVersion = getSdkVersion();
        e.payAppVersion = payAppVersion;
        e.osVersion = getOsVersion();
        e.osSdkInt = getOsSdkInt();
        return e;
    }

    private static long launchDurationMs(Session session) {
        // A negative difference is clamped to 0; for example, a start of 1000 and a now of 3500
        // give 2500.
        long d = SystemClock.elapsedRealtime() - session.startElapsedMs;
        return d >= 0L ? d : 0L;
    }

    /** 会话的第一条 pay_launch 事件前先补一条 start */
    private static void emitLaunchStep(Session session, PayEvent step) {
        List<PayEvent> list = new ArrayList<PayEvent>(2);
        // The flag flips on the first pay_launch of a session, so the first list is [start, step]
        // and later lists are [step]. The session is per thread, so no lock is needed.
        if (!session.launchStartSent) {
            session.launchStartSent = true;
            PayEvent start = newEvent(session);
            start.event = "pay_launch";
            start.step = "start";
            start.status = "start";
            list.add(start);
        }
        list.add(step);
        emit(list, false);
    }

    private static String normalizeStatus(String status) {
        // Anything other than "fail" or "degrade", including "pass" and null, is reported as
        // "info".
        if ("fail".equals(status)) return "fail";
        if ("degrade".equals(status)) return "degrade";
        return "info";
    }

    private static void loadPayAppVersion(Context context) {
        // A null context returns without setting payAppVersion, so a later call can still look it
        // up. Once it is set, even to "" after a failure, the lookup is never repeated.
        if (payAppVersion != null || context == null) return;
        try {
            String ver = "";
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                // A package that is not installed throws here, and the catch records the version
                // as an empty string.
                PackageInfo info = pm.getPackageInfo("com.tencent.mm", 0);
                if (info != null && info.versionName != null) {
                    ver = info.versionName;
                }
            }
            payAppVersion = ver;
        } catch (Throwable t) {
            payAppVersion = "";
        }
    }

    private static String getSdkVersion() {
        String v = sdkVersion;
        if (v == null) {
            // The same fixed string is cached on first use, so threads that race here write an
            // equal value.
            v = "android 6.8.40";
            sdkVersion = v;
        }
        return v;
    }

    private static String getOsVersion() {
        String v = osVersion;
        if (v == null) {
            v = "";
            // If reading the release string fails, an empty string is cached and the read is not
            // retried.
            try {
                v = Build.VERSION.RELEASE;
            } catch (Throwable ignored) {}
            osVersion = v;
        }
        return v;
    }

    private static int getOsSdkInt() {
        int v = osSdkInt;
        // 0 means not loaded yet; -1 marks a failed read and is cached, so the read is not
        // repeated.
        if (v == 0) {
            v = -1;
            try {
                v = Build.VERSION.SDK_INT;
            } catch (Throwable ignored) {}
            osSdkInt = v;
        }
        return v;
    }
}
