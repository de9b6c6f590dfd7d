/*
 * Builds a list of crash reports from the exits the system has recorded for this package.
 * getNativeCrashReports reads a timestamp watermark from private preferences and skips exits at or
 * before it. It keeps only Java crashes, native crashes and ANRs, and turns each one into a map
 * holding an id, app, OS and device details, and a trace. The trace is either decoded text or a
 * set of extracted ASCII runs. At most ten maps are returned per call.
 */
package com.belsanix.belsanix;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import strings.Joiner;

import kotlin.text.Charsets;

import base.BaseActivity;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import kotlin.io.CloseableKt;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import exits.ProcessExits;

/**
 * 原生崩溃/ANR 上报：读取系统记录的历史进程退出信息，整理成崩溃清单。
 */
public final class MainActivity extends BaseActivity {

    public static final int INITIAL_VALUE = 0;

    /** 偏好文件与已上报水位键 */
    private static final String NATIVE_CRASH_PREFS = "belsanix_native_crash";
    /**
     * The stored value is compared against ApplicationExitInfo timestamps, so it holds epoch
     * milliseconds; this method only reads it and never writes it.
     */
    private static final String KEY_LAST_REPORTED_TS = "last_reported_ts";
    /** trace 最多读取的字节数 */
    private static final int MAX_TRACE_BYTES = 60 * 1024;
    /** 一次最多返回的条数 */
    private static final int MAX_REPORT_PER_FETCH = 10;

    public final String SCREEN_PROTECTOR_CHANNEL = "belsanix/screen_protector";
    public final String NATIVE_CRASH_EVENTS = "belsanix/native_crash";

    /**
     * 筛出历史退出记录里的非正常退出，映射成上报用的字段。
     *
     *   REASON_CRASH        (4) → type="java_crash"
     *   REASON_CRASH_NATIVE (5) → type="native_crash"
     *   REASON_ANR          (6) → type="anr"
     */
    @SuppressWarnings("unchecked")
    public final ArrayList<Object> getNativeCrashReports() throws PackageManager.NameNotFoundException {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // 增量扫描的水位：只扫 timestamp > lastReportedTs 的槽位；SharedPreferences 里
        // 没记录时为 0（首次启动）。
        long lastReportedTs = getSharedPreferences(NATIVE_CRASH_PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_REPORTED_TS, 0);

        PackageInfo pi = getPackageManager()
            .getPackageInfo(getPackageName(), 0);
        // For example, versionName "1.2.0" with version code 42 gives "1.2.0+42"; a null
        // versionName becomes the text "null" through string concatenation.
        String appVersion = pi.versionName + "+" + pi.getLongVersionCode();
        ArrayList<Object> reports = new ArrayList<>();
        String osVer = Build.VERSION.RELEASE;
        String device = Joiner.join(Build.MANUFACTURER, " ", Build.MODEL);

        List<ApplicationExitInfo> infos = ProcessExits.historicalExits(am, getPackageName());
        for (ApplicationExitInfo info : infos) {
            // The test uses <=, so an exit stamped exactly at the watermark counts as already
            // reported; with no stored value (0), every record with a positive timestamp passes.
            if (info.getTimestamp() <= lastReportedTs) continue;
            String type;
            switch (info.getReason()) {
                case ApplicationExitInfo.REASON_CRASH: type = "java_crash"; break;
                case ApplicationExitInfo.REASON_CRASH_NATIVE: type = "native_crash"; break;
                case ApplicationExitInfo.REASON_ANR: type = "anr"; break;
                // Any other exit reason skips the record entirely, so it neither appears in the
                // list nor counts toward the cap of ten.
                default: continue;
            }

            String description = info.getDescription();
            // getDescription can return null; replacing it with an empty string keeps the map
            // value non-null.
            if (description == null) {
                description = "";
            }

            // stacktrace 截 60 KB；读取或关闭出错时不带 trace。
            byte[] traceBuf = null;
            try {
                // A null stream means the system kept no trace for this exit, so traceBuf stays
                // null and trace ends up as an empty string.
                InputStream is = info.getTraceInputStream();
                if (is != null) {
                    byte[] bytes;
                    try {
                        byte[] tmp = new byte[MAX_TRACE_BYTES];
                        int total = 0;
                        int n;
                        // Each read fills tmp from offset total with at most the room left. The
                        // loop ends at end of stream (-1) or once 61440 bytes are in, which cuts
                        // longer traces. For example, after a 40000-byte read the next read asks
                        // for at most 21440, and the loop then stops.
                        while (total < MAX_TRACE_BYTES && (n = is.read(tmp, total, MAX_TRACE_BYTES - total)) >= 0) {
                            total += n;
                        }
                        // Keeps only the bytes actually read, so a 5000-byte trace gives a
                        // 5000-element array.
                        bytes = Arrays.copyOf(tmp, total);
                    } catch (Throwable t) {
                        // On a read failure the stream is closed with that failure as the primary
                        // error and then rethrown to the outer catch, which drops the trace.
                        CloseableKt.closeFinally(is, t);
                        throw t;
                    }
                    // The close sits outside the inner try, so a failing close also reaches the
                    // outer catch and discards bytes that were already read.
                    is.close();
                    traceBuf = bytes;
                }
            } catch (Throwable ignored) {
                // trace 读不出来时忽略
            }

            String trace = "";
            if (traceBuf != null && traceBuf.length > 0) {
                int printable = 0;
                for (byte b : traceBuf) {
                    int v = b & 0xff;
                    // 可读字节 = 控制符 \t \n \r + 可显示 ASCII 0x20..0x7e + 任何
                    // 0x80 以上（多字节 UTF-8 不判为二进制）
                    if (v == 9 || v == 10 || v == 13 || (v >= 0x20 && v < 0x7f) || v >= 0x80) {
                        printable++;
                    }
                }
                // Checks for at least 95% readable bytes without division. With 1000 bytes, 950
                // readable gives 95000 >= 95000 and passes, while 949 fails.
                if (printable * 100 >= traceBuf.length * 95) {
                    // 接近纯 ASCII / UTF-8，按可读栈处理
                    trace = new String(traceBuf, Charsets.UTF_8);
                } else {
                    // 二进制 tombstone：只摘录长度 ≥ 4 的可打印 ASCII 片段，每段一行
                    StringBuilder sb = new StringBuilder();
                    // A fixed header line marks the output as extracted fragments rather than the
                    // full trace.
                    sb.append("[tombstone \u53ef\u8bfb\u5b57\u7b26\u4e32\u6458\u5f55]\n");
                    StringBuilder line = new StringBuilder();
                    for (byte b : traceBuf) {
                        int v = b & 0xff;
                        // Only 0x20..0x7e extends a run here. Unlike the 95% check, tabs, line
                        // breaks and bytes of 0x80 and above end the current run.
                        if (v >= 0x20 && v < 0x7f) {
                            line.append((char) v);
                        } else {
                            // Runs shorter than four characters are dropped. For example, the
                            // bytes "ab", 0x00, "libc.so", 0x00 keep "libc.so" and drop "ab".
                            if (line.length() >= 4) sb.append(line).append('\n');
                            line.setLength(0);
                        }
                    }
                    // The last run has no terminating byte, so it is checked after the loop and
                    // appended without a trailing newline.
                    if (line.length() >= 4) sb.append(line);
                    trace = sb.toString();
                }
            }

            // The id joins timestamp and pid: timestamp 5000 with pid 1234 gives "5000-1234".
            // timestampMs goes in as a boxed Long, not a string.
            reports.add(MapsKt.mapOf(new Pair[] {
                new Pair("id", String.valueOf(info.getTimestamp()) + "-" + info.getPid()),
                new Pair("source", "native_android"),
                new Pair("timestampMs", info.getTimestamp()),
                new Pair("type", type),
                new Pair("description", description),
                new Pair("processName", info.getProcessName()),
                new Pair("appVersion", appVersion),
                new Pair("osVersion", osVer),
                new Pair("deviceModel", device),
                new Pair("trace", trace)
            }));

            // The cap is checked after adding, so the list never exceeds ten entries; the
            // remaining qualifying exits are left for a later call, since the watermark is
            // unchanged here.
            if (reports.size() >= MAX_REPORT_PER_FETCH) {
                break;
            }
        }
        return reports;
    }

}
