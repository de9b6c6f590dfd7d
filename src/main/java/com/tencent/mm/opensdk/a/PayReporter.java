package com.tencent.mm.opensdk.a;

import java.util.List;

/**
 * 支付链路事件的上报器。
 */
public interface PayReporter {

    /** 交出一批事件；immediate 为 true 时连同等待中的事件立即发送 */
    void report(List<PayEvent> events, boolean immediate);

    /** 发送所有等待中的事件 */
    void flush();
}
