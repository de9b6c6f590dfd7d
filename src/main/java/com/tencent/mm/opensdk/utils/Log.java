/*
 * Passes info and warning lines unchanged to android.util.Log under the given tag.
 */
package com.tencent.mm.opensdk.utils;

/**
 * 日志输出。
 */
public final class Log {

    private Log() {}

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }
}
