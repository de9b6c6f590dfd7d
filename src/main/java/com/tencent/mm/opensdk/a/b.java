package com.tencent.mm.opensdk.a;

import com.tencent.mm.opensdk.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 批量上报器：事件先排队，flush 时作为一个 JSON 数组写入日志。多线程安全。
 */
final class b implements a {

    /** 等待发送的事件 */
    private final List<f> ak = new ArrayList<f>();

    @Override
    public synchronized void a(List<f> events, boolean immediate) {
        ak.addAll(events);
        if (immediate) {
            flush();
        }
    }

    @Override
    public synchronized void flush() {
        if (ak.isEmpty()) return;
        try {
            JSONArray batch = new JSONArray();
            for (f e : ak) {
                batch.put(e.a());
            }
            Log.i("MicroMsg.SDK.PayReport", batch.toString());
        } catch (JSONException e) {
            Log.w("MicroMsg.SDK.PayReport", "batch ex: " + e.getMessage());
        } finally {
            ak.clear();
        }
    }
}
