/*
 * Queues pay events in a list and, on flush, writes every queued event as one JSON array in a
 * single info log line. Both methods lock the instance, so a report with immediate set sends the
 * new events together with any already waiting.
 */
package com.tencent.mm.opensdk.a;

import com.tencent.mm.opensdk.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 批量上报器：事件先排队，flush 时作为一个 JSON 数组写入日志。多线程安全。
 */
final class BatchLogReporter implements PayReporter {

    /** 等待发送的事件 */
    private final List<PayEvent> pending = new ArrayList<PayEvent>();

    @Override
    public synchronized void report(List<PayEvent> events, boolean immediate) {
        pending.addAll(events);
        if (immediate) {
            flush();
        }
    }

    @Override
    public synchronized void flush() {
        if (pending.isEmpty()) return;
        try {
            JSONArray batch = new JSONArray();
            for (PayEvent e : pending) {
                batch.put(e.toJson());
            }
            Log.i("MicroMsg.SDK.PayReport", batch.toString());
        } catch (JSONException e) {
            Log.w("MicroMsg.SDK.PayReport", "batch ex: " + e.getMessage());
        } finally {
            // Cleared even after a JSONException, so a batch that fails to serialize is logged as
            // a warning and dropped, not resent.
            pending.clear();
        }
    }
}
