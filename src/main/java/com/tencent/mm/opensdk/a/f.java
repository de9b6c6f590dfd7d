package com.tencent.mm.opensdk.a;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一条支付链路事件。
 */
final class f {
    /** 平台 */
    String H;
    /** SDK */
    String I;
    /** 会话 id */
    String J;
    /** SDK 版本 */
    String K;
    /** 支付方 App 版本 */
    String L;
    /** 系统版本 */
    String M;
    /** 系统 SDK_INT */
    int N;
    /** 事件时间（毫秒 epoch） */
    long P;
    /** 支付类型 */
    String Q;
    /** 事件 */
    String R;
    /** 步骤 */
    String S;
    /** 状态 */
    String T;
    /** 详情 */
    String U;
    /** 原因 */
    String V;
    /** 耗时（毫秒） */
    long W;
    /** 耗时类型 */
    String X;
    /** 偏移 */
    String Y;
    /** 错误码 */
    int Z;
    String appId;
    String prepayId;
    String partnerId;
    String result;
    /** 扩展字段 */
    JSONObject ab;

    /** 转成上报用的 JSON，空字段不写 */
    JSONObject a() throws JSONException {
        JSONObject o = new JSONObject();
        o.putOpt("platform", H);
        o.putOpt("sdk", I);
        o.putOpt("session_id", J);
        o.putOpt("sdk_version", K);
        o.putOpt("pay_app_version", L);
        o.putOpt("os_version", M);
        o.put("os_sdk_int", N);
        o.put("time_ms", P);
        o.putOpt("pay_type", Q);
        o.putOpt("event", R);
        o.putOpt("step", S);
        o.putOpt("status", T);
        o.putOpt("detail", U);
        o.putOpt("reason", V);
        o.put("duration_ms", W);
        o.putOpt("duration_kind", X);
        o.putOpt("offset", Y);
        o.put("err_code", Z);
        o.putOpt("app_id", appId);
        o.putOpt("prepay_id", prepayId);
        o.putOpt("partner_id", partnerId);
        o.putOpt("result", result);
        o.putOpt("ext", ab);
        return o;
    }
}
