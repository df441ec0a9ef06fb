package org.elranix.port.launcher;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

final class Failure extends IOException {

    private enum Text {
        ;

        private final String[] words;

        Text(String... words) {
            this.words = words;
        }

        String get(Context context, Object... args) {
            // The column index comes from the context, so each constant must hold one string per
            // column.
            String word = words[Texts.column(context)];
            // With no arguments the word is returned unformatted, so a literal '%' needs no
            // escaping; with arguments Locale.ROOT keeps numbers the same whatever the user's
            // locale.
            return args.length == 0 ? word : String.format(Locale.ROOT, word, args);
        }
    }

    static final class Explanation {
        final String title;
        final String cause;
        final String shortCause;
        final String[] advice;
        final String details;
        final String key;
        final RendererFailure renderer;

        Explanation(
                String title, String cause, String shortCause, String[] advice, String details,
                String key, RendererFailure renderer) {
            this.title = title;
            this.cause = cause;
            this.shortCause = shortCause;
            this.advice = advice;
            this.details = details;
            this.key = key;
            this.renderer = renderer;
        }

        String report(Context context) {
            // Only title, cause and details go into the report; shortCause, advice, key and
            // renderer are left out.
            return title + "\n" + cause + "\n" + Text.DETAILS.get(context) + "\n" + details;
        }
    }

    private static final class Exit {
        final int reason;
        final int status;
        final int importance;
        final long time;
        final long pss;
        final long rss;
        final String description;
        Tombstone tombstone;

        private Exit(ApplicationExitInfo info) {
            reason = info.getReason();
            status = info.getStatus();
            importance = info.getImportance();
            time = info.getTimestamp();
            pss = info.getPss();
            rss = info.getRss();
            description = info.getDescription();
            // The trace stream is read as a tombstone only for native crashes from Android 12 on.
            // A read failure is only logged, leaving tombstone null, so addDetails skips it.
            if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try (InputStream traceInputStream = info.getTraceInputStream()) {
                    tombstone = Tombstone.read(traceInputStream);
                } catch (IOException | RuntimeException error) {
                    Log.w("Launcher", "tombstone", error);
                }
            }
        }

        static Exit find(Context context, long since, int pid, String processName) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            try {
                // Records come newest first, capped at 16 for this pid. The first one at or after
                // 'since' for the named process wins. Null means none matched or the service
                // threw.
                for (ApplicationExitInfo info : activityManager.getHistoricalProcessExitReasons(
                        context.getPackageName(), pid, 16)) {
                    if (info.getTimestamp() >= since && processName.equals(info.getProcessName())) {
                        return new Exit(info);
                    }
                }
            } catch (RuntimeException error) {
                Log.w("Launcher", "exit reasons", error);
            }
            return null;
        }

        boolean normal() {
            switch (reason) {
                case ApplicationExitInfo.REASON_EXIT_SELF:
                    return status == 0;
                case ApplicationExitInfo.REASON_CRASH:
                case ApplicationExitInfo.REASON_CRASH_NATIVE:
                case ApplicationExitInfo.REASON_ANR:
                case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                    return false;
                case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                case ApplicationExitInfo.REASON_USER_REQUESTED:
                case ApplicationExitInfo.REASON_USER_STOPPED:
                case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:
                case ApplicationExitInfo.REASON_PACKAGE_UPDATED:
                    return true;
                // A larger importance value means a less important process, so foreground exits
                // here count as abnormal.
                default:
                    // Background processes count as a normal exit, except importance 325.
                    return importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE
                        && importance != 325;
            }
        }

        void addDetails(StringBuilder builder) {
            addTime(builder, "Android exit time", time);
            add(builder, "Android reason code", reason);
            add(builder, "Android exit status", status);
            add(builder, "Android importance", importance);
            add(builder, "Android description", description);
            // Zero means the memory size is unknown, so the line is left out.
            if (pss > 0) {
                add(builder, "PSS (KiB)", pss);
            }
            if (rss > 0) {
                add(builder, "RSS (KiB)", rss);
            }
            if (tombstone != null) {
                tombstone.addTo(builder);
            }
        }
    }

}
