/*
 * Carries one payment result's context, ids, error code and error text until the stored session
 * for its prepay id is known, then passes all of them with that session to g.a.
 */
package com.tencent.mm.opensdk.a;

import android.content.Context;

/**
 * 支付结果回调：拿到登记的会话后组装 pay_resp 上报。
 */
final class PayRespCallback {
    private final Context context;
    private final String appId;
    private final String payType;
    private final String prepayId;
    private final int errCode;
    private final String errStr;

    PayRespCallback(Context context, String appId, String payType, String prepayId, int errCode,
                    String errStr) {
        this.context = context;
        this.appId = appId;
        this.payType = payType;
        this.prepayId = prepayId;
        this.errCode = errCode;
        this.errStr = errStr;
    }

    /** session 为该 prepayId 登记的会话，没有时为 null */
    void onSession(PaySessionStore.StoredSession session) {
        // A null session is passed on unchanged.
        g.a(context, appId, payType, prepayId, errCode, errStr, session);
    }
}
