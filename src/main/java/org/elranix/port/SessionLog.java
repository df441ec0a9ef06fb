/*
 * Keeps a text log for each launch of the game in a given directory and adds the system's record
 * of how the previous process ended. begin runs once per process: it shifts sims2.1.log to
 * sims2.2.log and sims2.log to sims2.1.log, then asks ActivityManager for the newest unreported
 * exit of this process. It appends the full report to the rotated log and a device header plus a
 * one-line summary to the fresh log, then installs a crash handler that appends Java stack traces.
 * A timestamp in SharedPreferences, kept per process name, stops the same exit from being reported
 * twice.
 */
package org.elranix.port;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.elranix.port.launcher.Tombstone;

/**
 * Rotates the session log, adds why Android says the previous process exited to the previous log,
 * and records uncaught Java exceptions.
 */
final class SessionLog {
    static final String LOG = "sims2.log";
    /**
     * Cap, in bytes, on how much of an ANR trace is copied into the report (64 KiB).
     */
    private static final int TRACE_LIMIT = 65536;
    private static final String PREFERENCES = "session_log";
    /**
     * Prefix of the preference key; the process name is appended, so each process keeps its own
     * timestamp of the last reported exit.
     */
    private static final String REPORTED = "reported_exit";
    /**
     * Read and set only inside the synchronized begin, so a second call in the same process
     * returns at once and rotates nothing.
     */
    private static boolean begun;

    private SessionLog() {
    }

    static synchronized void begin(Context context, File directory) {
        if (begun) {
            return;
        }
        begun = true;
        File log = new File(directory, LOG);
        File previous = new File(directory, "sims2.1.log");
        File older = new File(directory, "sims2.2.log");
        // Shifts the oldest copy first so no copy is overwritten; if the old sims2.2.log cannot be
        // deleted, sims2.1.log stays where it is.
        if (previous.exists() && (!older.exists() || older.delete())) {
            rename(previous, older);
        }
        if (log.exists()) {
            rename(log, previous);
        }
        // Fetched after rotation so the report lands in previous, the log of the session that
        // ended.
        String exit = previousExit(context);
        if (exit != null) {
            append(previous, exit);
        }
        StringBuilder header = new StringBuilder(header(context));
        if (exit != null) {
            // describe ends its first line with a newline, so indexOf finds it and only that
            // summary line is copied into the new header.
            header.append("[session] ").append(exit, 0, exit.indexOf('\n')).append('\n');
        }
        append(log, header.toString());
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The lambda captures log and the handler that was installed before, so the stack trace is
        // written first and any existing crash handling still runs; with no earlier handler the
        // process exits with status 10.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            append(log, "[java] uncaught exception on thread \"" + thread.getName() + "\": "
                    + Log.getStackTraceString(error));
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, error);
            } else {
                System.exit(10);
            }
        });
    }

    private static void rename(File from, File to) {
        // A failed move is only logged, and begin carries on with whatever files remain.
        if (!from.renameTo(to)) {
            Log.w("Sims2", "log not moved: " + from + " -> " + to);
        }
    }

    static void append(File file, String text) {
        // Forces a trailing newline so the next entry, from any caller, starts on its own line.
        if (!text.endsWith("\n")) {
            text += "\n";
        }
        // Opens in append mode and closes after each call, so nothing is held open between writes;
        // an IOException is logged, not thrown, so logging never breaks the caller.
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException error) {
            Log.w("Sims2", "log " + file + ": " + error);
        }
    }

    private static String time(long instant) {
        // Builds a new formatter on each call, because SimpleDateFormat is not thread-safe and the
        // crash handler may run on any thread; Locale.ROOT keeps the digits stable, and the
        // default time zone applies.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(instant));
    }

    private static String header(Context context) {
        String version = "?";
        // Any failure while reading package info leaves the version as "?".
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The long version code exists from API 28; older releases use the int field.
            long code = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
            version = info.versionName + " (" + code + ")";
        } catch (Exception ignored) {
        }
        // SoC fields exist from API 31; older releases fall back to Build.HARDWARE.
        String chip = Build.VERSION.SDK_INT >= 31 ? Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL : Build.HARDWARE;
        return "[session] The Sims 2 " + version + " started " + time(System.currentTimeMillis()) + " on "
                + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + "), Android " + Build.VERSION.RELEASE
                + " (SDK " + Build.VERSION.SDK_INT + "), " + chip + ", " + Build.SUPPORTED_ABIS[0] + "\n";
    }

    /** the most recent process exit the system recorded that nobody reported yet, already rendered */
    private static String previousExit(Context context) {
        // getHistoricalProcessExitReasons exists only from API 30.
        if (Build.VERSION.SDK_INT < 30) {
            return null;
        }
        try {
            ActivityManager activities = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // pid 0 asks for records of all processes in the package, at most 16; the loop treats
            // the first match as the newest.
            List<ApplicationExitInfo> exits = activities.getHistoricalProcessExitReasons(context.getPackageName(), 0, 16);
            String process = Application.getProcessName();
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String key = REPORTED + ":" + process;
            for (ApplicationExitInfo exit : exits) {
                // Skips records of other processes in the same package; only the first record that
                // matches is ever considered.
                if (!process.equals(exit.getProcessName())) {
                    continue;
                }
                // With no stored value the default 0 lets the newest exit be reported, as on a
                // first launch.
                if (exit.getTimestamp() <= preferences.getLong(key, 0)) {
                    return null;   // the newest exit was reported in an earlier session
                }
                // The timestamp is stored before describe runs, so if describe throws, that exit
                // is still marked as reported.
                preferences.edit().putLong(key, exit.getTimestamp()).apply();
                return describe(exit);
            }
        } catch (RuntimeException error) {
            Log.w("Sims2", "exit reasons: " + error);
        }
        return null;
    }

    private static String describe(ApplicationExitInfo exit) {
        int reason = exit.getReason();
        int status = exit.getStatus();
        // The meaning of status depends on the reason: an exit code for a self-exit, a signal
        // number for a signal or a native crash, and a raw status otherwise.
        String what = reason == ApplicationExitInfo.REASON_EXIT_SELF
                ? "exit code " + status + (status == 70 ? " (an engine error, reported above)" : "")
                : (reason == ApplicationExitInfo.REASON_SIGNALED || reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                ? "signal " + status : "status " + status);
        StringBuilder report = new StringBuilder("[exit] the game process ended " + time(exit.getTimestamp())
                + ": " + reason(reason) + ", " + what);
        if (exit.getDescription() != null) {
            report.append(", \"").append(exit.getDescription()).append('"');
        }
        // PSS and RSS come in KiB; integer division rounds down, so 1,572,863 KiB shows as 1535
        // MiB.
        report.append(", memory ").append(exit.getPss() / 1024).append(" MiB PSS / ")
                .append(exit.getRss() / 1024).append(" MiB RSS\n");
        if (exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
            Tombstone tombstone = null;
            // The tombstone stream is read only from API 31; below that, or if reading fails,
            // tombstone stays null and the fallback line follows.
            if (Build.VERSION.SDK_INT >= 31) {
                try (InputStream stream = exit.getTraceInputStream()) {
                    tombstone = Tombstone.read(stream);
                } catch (IOException | RuntimeException error) {
                    report.append("[exit] tombstone unreadable: ").append(error).append('\n');
                }
            }
            if (tombstone != null) {
                StringBuilder lines = new StringBuilder();
                tombstone.addTo(lines);
                // Each non-empty line of the tombstone text gets the "[exit] " prefix so it
                // matches the rest of the report.
                for (String line : lines.toString().split("\n")) {
                    if (!line.isEmpty()) {
                        report.append("[exit] ").append(line).append('\n');
                    }
                }
            } else {
                report.append("[exit] Android kept a tombstone of this native crash (adb bugreport)\n");
            }
        }
        if (exit.getReason() == ApplicationExitInfo.REASON_ANR) {
            try (InputStream trace = exit.getTraceInputStream()) {
                if (trace != null) {
                    byte[] buffer = new byte[TRACE_LIMIT];
                    int size = 0;
                    // Keeps reading until the buffer is full or the stream ends, so a longer trace
                    // is cut off at TRACE_LIMIT bytes.
                    while (size < buffer.length) {
                        int read = trace.read(buffer, size, buffer.length - size);
                        // Treats -1 at end of stream, and also a zero-length read, as the end.
                        if (read <= 0) {
                            break;
                        }
                        size += read;
                    }
                    report.append("[exit] ANR trace (first ").append(size).append(" bytes):\n")
                            .append(new String(buffer, 0, size, StandardCharsets.UTF_8)).append('\n');
                }
            } catch (IOException | RuntimeException error) {
                report.append("[exit] ANR trace unavailable: ").append(error).append('\n');
            }
        }
        return report.toString();
    }

    private static String reason(int code) {
        switch (code) {
            case ApplicationExitInfo.REASON_CRASH: return "Java crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "native crash";
            case ApplicationExitInfo.REASON_ANR: return "not responding (ANR)";
            case ApplicationExitInfo.REASON_SIGNALED: return "killed by a signal";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "killed by Android for low memory";
            case ApplicationExitInfo.REASON_EXIT_SELF: return "the game closed itself";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "stopped by the user (swiped away or force stop)";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "a dependency died";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "initialization failure";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "killed for excessive resource use";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "stopped with the user";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "a permission changed";
            case ApplicationExitInfo.REASON_OTHER: return "other system reason";
            case ApplicationExitInfo.REASON_FREEZER: return "freezer";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE: return "package state changed";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "package updated";
            default:
                // Codes not listed above still appear as a number rather than failing.
                return "unknown reason " + code;
        }
    }
}
