/*
 * Copies the system's exit records for a package into a new list and sorts that list by timestamp,
 * ascending.
 */
package exits;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 系统记录的历史进程退出信息。
 */
public final class ProcessExits {

    private ProcessExits() {}

    /** 该包全部的历史退出记录，按 timestamp 从旧到新排列（系统给出的是从新到旧）。 */
    public static List<ApplicationExitInfo> historicalExits(ActivityManager am, String packageName) {
        // pid 0 and maxNum 0 request records for every process of the package, with no limit on
        // their count.
        List<ApplicationExitInfo> infos = new ArrayList<>(am.getHistoricalProcessExitReasons(packageName, 0, 0));
        infos.sort(Comparator.comparingLong(ApplicationExitInfo::getTimestamp));
        return infos;
    }
}
