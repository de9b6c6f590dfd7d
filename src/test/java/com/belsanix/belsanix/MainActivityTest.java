/*
 * Runs MainActivity through Robolectric and checks its package identity and the crash reports it
 * derives from process exit records. Each test seeds records into the shadow ActivityManager with
 * addExit, sometimes after storing a watermark, then calls getNativeCrashReports and reads the
 * returned maps by field name. Together the tests pin down the mapping from exit reason to report
 * type, the timestamp ordering, the ten-record cap, watermark skipping, and trace reading,
 * including read failures, binary data and the length cut.
 */
package com.belsanix.belsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

/** Starts the app from its manifest and reads its crash reports. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // setup() moves the activity through create, start and resume, which startsFromManifest
        // relies on when it checks isResumed.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static InputStream text(String trace) {
        return new ByteArrayInputStream(trace.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Every record is filed under the app's process name; the trace stream is set only when one is
     * given, so null leaves the record without a trace.
     */
    private void addExit(long timestamp, int pid, int reason, String description, InputStream trace) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ApplicationExitInfoBuilder builder = ApplicationExitInfoBuilder.newBuilder()
            .setTimestamp(timestamp)
            .setPid(pid)
            .setReason(reason)
            .setDescription(description)
            .setProcessName("com.belsanix.belsanix");
        if (trace != null) {
            builder.setTraceInputStream(trace);
        }
        shadowOf(am).addApplicationExitInfo(builder.build());
    }

    /**
     * Entries come back as Objects, and an entry that is not a map would throw ClassCastException
     * here.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> report(ArrayList<Object> reports, int index) {
        return (Map<String, Object>) reports.get(index);
    }

    @Test
    public void startsFromManifest() throws Exception {
        assertTrue(activity.isResumed());
        assertEquals("com.belsanix.belsanix", activity.getPackageName());
        PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        assertEquals("1.0.0", pi.versionName);
        assertEquals(1L, pi.getLongVersionCode());
    }

    @Test
    public void reportsCrashesInTimeOrder() throws Exception {
        // Added out of timestamp order, so the order expected below can only come from sorting,
        // not from insertion.
        addExit(3000, 30, ApplicationExitInfo.REASON_ANR, "anr", text("ANR in main"));
        addExit(1000, 10, ApplicationExitInfo.REASON_CRASH, "java", text("java.lang.IllegalStateException\n\tat x"));
        addExit(2000, 20, ApplicationExitInfo.REASON_CRASH_NATIVE, "sig", text("signal 11 (SIGSEGV) 段错误"));

        ArrayList<Object> reports = activity.getNativeCrashReports();

        assertEquals(3, reports.size());
        Map<String, Object> java = report(reports, 0);
        // id joins the timestamp and the pid with a hyphen: 1000 and 10 give 1000-10.
        assertEquals("1000-10", java.get("id"));
        assertEquals("java_crash", java.get("type"));
        // The map must hold a Long, because assertEquals on Objects would fail against an Integer
        // 1000.
        assertEquals(1000L, java.get("timestampMs"));
        assertEquals("native_android", java.get("source"));
        assertEquals("java", java.get("description"));
        assertEquals("com.belsanix.belsanix", java.get("processName"));
        // versionName, a plus sign, then versionCode: 1.0.0 and 1, as checked in
        // startsFromManifest, give 1.0.0+1.
        assertEquals("1.0.0+1", java.get("appVersion"));
        assertEquals(Build.VERSION.RELEASE, java.get("osVersion"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, java.get("deviceModel"));
        assertEquals("java.lang.IllegalStateException\n\tat x", java.get("trace"));
        assertEquals("native_crash", report(reports, 1).get("type"));
        assertEquals("signal 11 (SIGSEGV) 段错误", report(reports, 1).get("trace"));
        assertEquals("3000-30", report(reports, 2).get("id"));
        assertEquals("anr", report(reports, 2).get("type"));
    }

    @Test
    public void skipsOtherReasonsAndOldRecordsAndKeepsUnreadableTracesEmpty() throws Exception {
        // Watermark of 2000 in the report preferences: the records at 1000 and at exactly 2000 are
        // expected to be skipped.
        activity.getSharedPreferences("belsanix_native_crash", 0).edit().putLong("last_reported_ts", 2000).commit();
        addExit(1000, 1, ApplicationExitInfo.REASON_CRASH, "old", null);
        addExit(2000, 2, ApplicationExitInfo.REASON_CRASH, "at watermark", null);
        // Newer than the watermark but a low-memory exit, so no report is expected for it.
        addExit(3000, 3, ApplicationExitInfo.REASON_LOW_MEMORY, "low memory", null);
        // A null description and no trace are expected to come back as empty strings.
        addExit(4000, 4, ApplicationExitInfo.REASON_CRASH, null, null);
        // Every read throws IOException; the record is still expected in the reports, with an
        // empty trace.
        addExit(5000, 5, ApplicationExitInfo.REASON_ANR, "unreadable", new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("unreadable");
            }
        });

        ArrayList<Object> reports = activity.getNativeCrashReports();

        // Only 4000 and 5000 remain, with the oldest at index 0.
        assertEquals(2, reports.size());
        assertEquals("5000-5", report(reports, 1).get("id"));
        assertEquals("", report(reports, 1).get("trace"));
        assertEquals("4000-4", report(reports, 0).get("id"));
        assertEquals("", report(reports, 0).get("description"));
        assertEquals("", report(reports, 0).get("trace"));
    }

    @Test
    public void returnsTheTenOldest() throws Exception {
        // Crashes at 100 through 1200 ms; only the ten oldest, 100 through 1000, are expected
        // back.
        for (int n = 1; n <= 12; n++) {
            addExit(n * 100L, n, ApplicationExitInfo.REASON_CRASH, "c" + n, null);
        }

        ArrayList<Object> reports = activity.getNativeCrashReports();

        assertEquals(10, reports.size());
        assertEquals("100-1", report(reports, 0).get("id"));
        assertEquals("1000-10", report(reports, 9).get("id"));
    }

    @Test
    public void excerptsBinaryTombstones() throws Exception {
        byte[] tombstone = new byte[] {0, 1, 'a', 'b', 'c', 2, 'b', 'a', 'c', 'k', 't', 0, 3, 4, 5, 6, 7, 8, 0, 'p', 'c', ' ', '0', '1'};
        addExit(1000, 1, ApplicationExitInfo.REASON_CRASH_NATIVE, "tombstone", new ByteArrayInputStream(tombstone));

        // Expected: a bracketed header line, then the stream's printable runs, one per line.
        assertEquals("[tombstone \u53ef\u8bfb\u5b57\u7b26\u4e32\u6458\u5f55]\nbackt\npc 01",
            report(activity.getNativeCrashReports(), 0).get("trace"));
    }

    @Test
    public void cutsLongTracesAt61440Bytes() throws Exception {
        // Each 'x' is one byte in UTF-8, so the 61440 characters checked below are also 61440
        // bytes.
        byte[] trace = new byte[70000];
        Arrays.fill(trace, (byte) 'x');
        addExit(1000, 1, ApplicationExitInfo.REASON_ANR, "anr", new ByteArrayInputStream(trace));

        assertEquals(61440, ((String) report(activity.getNativeCrashReports(), 0).get("trace")).length());
    }
}
