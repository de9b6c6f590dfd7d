/*
 * Holds one payment-flow event as plain fields and converts it to the flat JSON object that a
 * batch carries. The fields are package-private with no setters, so only code in this package
 * fills them in; toJson maps each one to a snake_case key.
 */
package com.tencent.mm.opensdk.a;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一条支付链路事件。
 */
final class PayEvent {
    /** 平台 */
    String platform;
    /** SDK */
    String sdk;
    /** 会话 id */
    String sessionId;
    /** SDK 版本 */
    String sdkVersion;
    /** 支付方 App 版本 */
    String payAppVersion;
    /** 系统版本 */
    String osVersion;
    /** 系统 SDK_INT */
    int osSdkInt;
    /** 事件时间（毫秒 epoch） */
    long timeMs;
    /** 支付类型 */
    String payType;
    /** 事件 */
    String event;
    /** 步骤 */
    String step;
    /** 状态 */
    String status;
    /** 详情 */
    String detail;
    /** 原因 */
    String reason;
    /** 耗时（毫秒） */
    long durationMs;
    /** 耗时类型 */
    String durationKind;
    /** 偏移 */
    String offset;
    /** 错误码 */
    int errCode;
    /**
     * Written as app_id, prepay_id, partner_id and result.
     */
    String appId;
    String prepayId;
    String partnerId;
    String result;
    /** 扩展字段 */
    JSONObject ext;

    /** 转成上报用的 JSON，空字段不写 */
    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        // putOpt skips a null value, so unset strings and a null ext leave their key out, while an
        // empty string is still written.
        o.putOpt("platform", platform);
        o.putOpt("sdk", sdk);
        o.putOpt("session_id", sessionId);
        o.putOpt("sdk_version", sdkVersion);
        o.putOpt("pay_app_version", payAppVersion);
        o.putOpt("os_version", osVersion);
        // put always writes the four primitive fields, so an unset one appears as 0, for example
        // duration_ms 0 on an event with no duration.
        o.put("os_sdk_int", osSdkInt);
        o.put("time_ms", timeMs);
        o.putOpt("pay_type", payType);
        o.putOpt("event", event);
        o.putOpt("step", step);
        o.putOpt("status", status);
        o.putOpt("detail", detail);
        o.putOpt("reason", reason);
        o.put("duration_ms", durationMs);
        o.putOpt("duration_kind", durationKind);
        o.putOpt("offset", offset);
        o.put("err_code", errCode);
        o.putOpt("app_id", appId);
        o.putOpt("prepay_id", prepayId);
        o.putOpt("partner_id", partnerId);
        o.putOpt("result", result);
        o.putOpt("ext", ext);
        return o;
    }
}
