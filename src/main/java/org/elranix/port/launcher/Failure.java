/*
 * Turns the stored record of the last game launch, or of a launcher crash, into a localized
 * Explanation, and also serves as an IOException subclass whose numeric code names a launcher
 * failure. game() reads the launch record and checks its evidence in a fixed order: qa override,
 * renderer failure, refusal, Android's exit record, Java crash, native signal marker, then a
 * fallback. It returns null when nothing needs reporting. installLauncherHandler stores one
 * launcher crash per process, which launcher() reads back. unseen and shown share a per-game slot
 * so each key is presented once, and dialog lays out the chosen explanation.
 */
package org.elranix.port.launcher;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.system.OsConstants;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Explanations for failures, with technical detail kept below them; code holds one of the
 * constants below.
 * Thrown as an IOException, so a caller that already handles I/O failures can catch it without a
 * new catch clause. Text is private, so only code inside Failure can reach the strings below.
 */
final class Failure extends IOException {

    /**
     * Immutable result of the analysis, built by game(), launcher() and the private builders
     * below. Every text is already resolved to the current language when the object is made. Only
     * report() reads the Context again, and only for the details heading.
     */
    static final class Explanation {
        /**
         * Dialog title, and the first line of report().
         */
        final String title;
        /**
         * Full sentence shown at the top of the dialog and as the second line of report(). For
         * refusals it is the raw refusal text, not a translated one.
         */
        final String cause;
        /// Shown on the launcher card.
        final String shortCause;
        /**
         * Bullet lines for the dialog, in the order the advice keys were given. An empty array
         * makes dialog() skip the advice heading entirely.
         */
        final String[] advice;
        /**
         * Newline-separated "Key: value" lines collected by add(). The text never starts with a
         * newline, because add() only inserts one between entries.
         */
        final String details;
        /**
         * Identity of this failure occurrence. unseen() compares it with the stored value and
         * shown() writes it. A ":qa:" part inside it moves the occurrence into its own seen slot.
         */
        final String key;
        /**
         * Set only by renderer(); every other builder passes null. rendererOffer() treats null as
         * "no renderer choice to offer".
         */
        final RendererFailure renderer;

        /**
         * Stores every argument by reference, including the advice array. Callers hand over fresh
         * arrays from advice(), so nothing else holds them.
         */
        Explanation(String title, String cause, String shortCause, String[] advice, String details, String key,
                RendererFailure renderer) {
            this.title = title;
            this.cause = cause;
            this.shortCause = shortCause;
            this.advice = advice;
            this.details = details;
            this.key = key;
            this.renderer = renderer;
        }

        /**
         * Plain text for the copy action: title, cause, the localized details heading and the
         * details, one per line. An English memory failure, for example, starts "Android closed
         * the game: not enough memory" followed by the cause sentence.
         */
        String report(Context context) {
            return title + "\n" + cause + "\n" + Text.DETAILS.get(context) + "\n" + details;
        }
    }

    /**
     * Decides whether the last launch of the selected distribution needs an explanation and which
     * one; null means nothing to report. Evidence is tried in a fixed order and the first match
     * returns. Moving a block therefore changes which explanation a launch with several records
     * receives: a renderer failure record, for instance, beats a Java crash recorded for the same
     * launch.
     */
    static Explanation game(Context context, Spec spec, Spec.Distribution selected) {
        // The launch record is keyed by distribution id, so each distribution is judged only on
        // its own last launch.
        Properties data = State.read(context, State.launch(selected.id));
        String build = Launch.build(context);
        // A record written by another build, or one whose "started" flag is not exactly "1",
        // yields null before anything else is read. Records left by an older build stay silent
        // this way.
        if (!build.equals(data.getProperty("build")) || !"1".equals(data.getProperty("started"))) {
            return null;
        }
        // Missing or unreadable numbers fall back to 0. A time of 0 drops the Started line and
        // disables the exit lookup. A pid of 0 drops the PID line and makes stillRunning() answer
        // false.
        long time = State.getLong(data, "time", 0);
        long pid = State.getLong(data, "pid", 0);
        // Initial guess from the launch record. A javaPresented value written by recordGameCrash
        // replaces it a few lines below.
        boolean presented = Launch.reachedFrame(context, selected, data);
        // The process name stored in the record wins. Launch.process supplies one only when the
        // record has none.
        String process = data.getProperty("process", Launch.process(context, selected));
        // An empty result matches none of the four override values below. property() also returns
        // empty when the read fails.
        String override = property("debug.port.qa_exit");
        // Only these four exact values make a synthetic report. Any other text in the property is
        // ignored and the real evidence is used.
        boolean synthetic = "low_memory".equals(override)
                || "anr".equals(override)
                || "resources".equals(override)
                || "unknown".equals(override);
        // Key for this occurrence. Example: id "main", build "b7", time 1700 and pid 42 give
        // "main:b7:1700:42". With override "anr" it becomes "main:b7:1700:42:qa:anr", which
        // seenSlot() files under slot "main.anr". A new start time or pid therefore makes a new
        // key.
        String reportKey = selected.id
                + ":" + build
                + ":" + time
                + ":" + pid
                + (synthetic ? ":qa:" + override : "");
        // Details are appended in a fixed order as the evidence is examined, so the copied report
        // reads from version through launch facts to the deciding evidence.
        StringBuilder details = new StringBuilder();
        Properties version = new Properties();
        // Reads the installed package's version name and code for the first two detail lines. If
        // the package lookup fails both lines are simply missing.
        readVersion(context, version);
        addVersion(details, version);
        addTime(details, "Started", time);
        add(details, "Distribution", selected.id);
        add(details, "Renderer", data.getProperty("renderer"));
        add(details, "Process", process);
        // The PID line appears only for a positive pid; a missing pid reads as 0 and is left out.
        if (pid > 0) {
            add(details, "PID", pid);
        }
        // The value written at crash time takes precedence over the frame check made now, so "1"
        // or "0" from recordGameCrash decides between start and play wording.
        if (data.containsKey("javaPresented")) {
            presented = "1".equals(data.getProperty("javaPresented"));
        }
        // add() prints the boolean as "true" or "false", so this line is always present.
        add(details, "First frame presented", presented);
        // A synthetic report is returned before the exit status is read, so it appears even when
        // the record says the game exited with "0". The override value is added as its own detail
        // line.
        if (synthetic) {
            add(details, "QA override", override);
            switch (override) {
                case "low_memory":
                    // A footprint of 0 selects the memory sentence without a size, since no real
                    // measurement exists here.
                    return memory(context, details, reportKey, 0);
                case "anr":
                    return anr(context, details, reportKey);
                case "resources":
                    return resources(context, details, reportKey);
                default:
                    // Only "unknown" reaches this branch. It is always worded as a stop before the
                    // first frame, whatever presented says.
                    return unexpected(context, details, reportKey, false);
            }
        }
        // The stored exit status is text. Exactly "0" counts as a clean exit and ends the
        // analysis. A missing value lets the checks below run and later decides whether a "Game
        // exit code" line appears.
        String status = data.getProperty("exit");
        if ("0".equals(status)) {
            return null;
        }
        // Checked ahead of refusals and Android's exit records. A renderer failure returned by
        // RendererFailure.last, which is given spec.rendererFailureWindowMs and the presented
        // flag, therefore decides the wording even if the process later stopped for another
        // reason.
        RendererFailure rendererFailure = RendererFailure.last(
                State.folder(context),
                selected.id,
                data,
                build,
                presented,
                spec.rendererFailureWindowMs);
        if (rendererFailure != null) {
            return renderer(context, spec, rendererFailure, details, reportKey);
        }
        // A non-null refusal text from Launch.refusal becomes the cause sentence verbatim,
        // untranslated.
        String refusal = Launch.refusal(data, build);
        if (refusal != null) {
            // failedTime of 0 or missing leaves out the Refused line.
            addTime(details, "Refused", State.getLong(data, "failedTime", 0));
            add(details, "Reason", refusal);
            // After the first frame a refusal uses the general game title with "game stopped";
            // before it, the could-not-start title and short cause.
            return explain(
                    context,
                    presented ? Text.GAME_TITLE : Text.REFUSED_TITLE,
                    presented ? Text.STOPPED_SHORT : Text.REFUSED_SHORT,
                    refusal,
                    details,
                    reportKey,
                    null);
        }
        // Written by recordGameCrash as the root exception class plus its top frame; null when no
        // Java crash was recorded for this launch.
        String javaCrash = data.getProperty("javaCrash");
        // 0 means no native crash marker matched this distribution, pid and start time. Any other
        // value is used as the signal number below.
        int signal = Launch.fatalSignal(State.folder(context), selected.id, pid, time);
        // ApplicationExitInfo needs API 30, and the query needs a start time and a process name;
        // otherwise exit stays null and only the markers can explain the stop. The pid is narrowed
        // to int for the platform call.
        Exit exit = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && time > 0
                && process != null
                ? Exit.find(context, time, (int) pid, process)
                : null;
        // If Android's record counts as a normal exit (see Exit.normal), the analysis ends with
        // null. This holds even when a Java crash record or native marker exists.
        if (exit != null && exit.normal()) {
            return null;
        }
        // Added only at this point, so reports returned by the earlier branches carry no status
        // line.
        if (status != null) {
            add(details, "Game exit code", status);
        }
        // Java failure lines go in before the Android lines, so both kinds of evidence appear
        // whichever branch decides. The Java time is left out when it is 0.
        if (javaCrash != null) {
            addTime(details, "Java failure", State.getLong(data, "javaTime", 0));
            add(details, "Exception", javaCrash);
            add(details, "Message", data.getProperty("javaMessage"));
            add(details, "Wrapped in", data.getProperty("javaWrapper"));
        }
        // Android's reason code picks the explanation. Branches that break fall through to the
        // marker checks after the switch, with the Android lines already in the details.
        if (exit != null) {
            exit.addDetails(details);
            switch (exit.reason) {
                // Three cases. No native marker but a Java crash record gives the Java
                // explanation. No marker and a plain SIGKILL or SIGTERM breaks out to the later
                // checks. Anything else is a native crash named by the marker's signal, or by
                // Android's status when there is no marker.
                case ApplicationExitInfo.REASON_SIGNALED:
                    if (signal == 0 && javaCrash != null) {
                        return javaCrash(context, presented, details, reportKey);
                    }
                    // A plain kill or terminate without a native marker is judged by the checks below.
                    if (signal == 0
                            && (exit.status == OsConstants.SIGKILL || exit.status == OsConstants.SIGTERM)) {
                        break;
                    }
                    // Example: marker 0 with status SIGSEGV reports SIGSEGV. Marker SIGABRT with
                    // status SIGKILL reports SIGABRT, because a marker is preferred over Android's
                    // status.
                    return nativeCrash(context, presented, signal == 0 ? exit.status : signal, details, reportKey);
                case ApplicationExitInfo.REASON_LOW_MEMORY:
                    // PSS is preferred; RSS is used when PSS is not positive. Both are KiB values
                    // that memory() turns into megabytes. If both are 0 the sentence without a
                    // size is used.
                    return memory(context, details, reportKey, exit.pss > 0 ? exit.pss : exit.rss);
                case ApplicationExitInfo.REASON_CRASH:
                    return javaCrash(context, presented, details, reportKey);
                // Android's status is trusted as a signal number only in 1..64. Otherwise the
                // marker's value is used; it may be 0, which gives the wording for an unspecified
                // signal.
                case ApplicationExitInfo.REASON_CRASH_NATIVE:
                    return nativeCrash(context, presented,
                            exit.status > 0 && exit.status <= 64 ? exit.status : signal, details, reportKey);
                case ApplicationExitInfo.REASON_ANR:
                    return anr(context, details, reportKey);
                case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                    return resources(context, details, reportKey);
                // Other reasons, such as a self exit with a nonzero status or a low-importance
                // kill not judged normal, fall through to the marker checks below.
                default:
                    break;
            }
        }
        // Without a reason that decided above, a Java crash record still wins over a native
        // marker.
        if (javaCrash != null) {
            return javaCrash(context, presented, details, reportKey);
        }
        // The marker file's modification time is added so the report shows when the native crash
        // marker was last written.
        if (signal != 0) {
            addTime(details, "Native marker modified", Launch.crashFile(State.folder(context), selected.id).lastModified());
            return nativeCrash(context, presented, signal, details, reportKey);
        }
        // A launch with no recorded pid that started under a minute ago may still be starting, so
        // it is not treated as dead. A start time of 0 makes the difference huge and the flag
        // false.
        boolean quickFailure = pid <= 0 && System.currentTimeMillis() - time < 60_000;
        // Because && binds tighter than ||, any stored nonzero status or any remaining exit record
        // reports. Otherwise a report needs a launch that never presented a frame, is not quick
        // and whose process is gone. Example: presented, no status and no exit record gives null,
        // so a game still in play is not reported.
        if (status != null || exit != null || !presented && !quickFailure && !stillRunning(context, pid, process)) {
            return unexpected(context, details, reportKey, presented);
        }
        // Remaining case: no failure evidence, and either a frame was presented or the process may
        // still be running.
        return null;
    }

    /**
     * Failure codes are small distinct integers. of() only ever produces FULL, READ_ONLY and IO,
     * so the other codes come from code that constructs Failure directly.
     */
    static final int NOT_ZIP = 1;
    static final int SPLIT = 2;
    static final int NOT_FOUND = 3;
    static final int UNSAFE = 4;
    static final int METHOD = 5;
    static final int ENCRYPTED = 6;
    static final int CORRUPT = 7;
    static final int FULL = 8;
    static final int READ_ONLY = 9;
    static final int IO = 10;
    static final int CANCELLED = 11;
    static final int REMOTE = 12;
    static final int CHANGED = 13;
    static final int MD5_MISMATCH = 14;

    /**
     * Name of the state store holding, per game slot, the key of the explanation shown last.
     */
    private static final String SEEN = "failures-shown";

    /**
     * One of the codes above; the exception message shows it as a number.
     */
    final int code;
    /**
     * Extra text for the code, or null. of() keeps the original message here for READ_ONLY and IO,
     * and drops it for FULL.
     */
    final String detail;
    /**
     * required and available are -1 when the two-argument constructor is used, marking both as
     * unknown.
     */
    final long required;
    final long available;

    Failure(int code, String detail) {
        this(code, detail, -1, -1);
    }

    /**
     * The message is built from code and detail only. Code 3 with detail "a.zip" gives "launcher
     * failure 3: a.zip", and a null detail gives "launcher failure 3". The required and available
     * amounts never appear in it.
     */
    Failure(int code, String detail, long required, long available) {
        super("launcher failure " + code + (detail == null ? "" : ": " + detail));
        this.code = code;
        this.detail = detail;
        this.required = required;
        this.available = available;
    }

    /**
     * Maps any throwable to a Failure. An existing Failure is returned unchanged; otherwise the
     * message text is matched against errno names and their usual wording, falling back to IO.
     */
    static Failure of(Throwable cause) {
        if (cause instanceof Failure) {
            return (Failure) cause;
        }
        String message = cause.getMessage();
        // Tested first, so a message naming both ENOSPC and EACCES becomes FULL. The message is
        // dropped because the code alone says the storage is full.
        if (message != null && (message.contains("ENOSPC") || message.contains("No space left"))) {
            return new Failure(FULL, null);
        }
        // Permission and read-only file system errors keep the full message, so the path involved
        // can still be shown or logged.
        if (message != null && (message.contains("EACCES")
                || message.contains("EROFS")
                || message.contains("Permission denied"))) {
            return new Failure(READ_ONLY, message);
        }
        // A null message falls back to toString(), which names at least the exception class, so
        // detail is never null on this path.
        return new Failure(IO, message == null ? cause.toString() : message);
    }

    /**
     * Reads an Android system property by reflection on android.os.SystemProperties. Any
     * reflective or runtime failure yields "", which equals none of the values the callers compare
     * with.
     */
    private static String property(String name) {
        try {
            return (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class)
                    .invoke(null, name);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Throws only when debug.port.qa_crash is exactly "launcher". Any other value, including the
     * "" from a failed read, returns without effect.
     */
    static void qaLauncherCrash() {
        if ("launcher".equals(property("debug.port.qa_crash"))) {
            throw new RuntimeException("QA launcher crash");
        }
    }

    /**
     * State name of the single launcher crash record; each recorded crash replaces the previous
     * one.
     */
    private static final String LAUNCHER_CRASH = "launcher-crash";
    /**
     * Upper bound, in bytes of Properties.store output, that recordLauncherCrash trims the record
     * down to.
     */
    private static final int MAX_CRASH_BYTES = 4096;
    /**
     * Read and written only inside the synchronized installLauncherHandler, so at most one handler
     * is installed per process.
     */
    private static boolean handlerInstalled;

    /**
     * Installs a default uncaught-exception handler that records the first launcher crash, then
     * passes the exception on to the handler installed before it. Later calls return at once, so
     * calling it from several entry points is harmless.
     */
    static synchronized void installLauncherHandler(Context context) {
        if (handlerInstalled) {
            return;
        }
        // The handler keeps the application context, not whatever component called this method.
        Context app = context.getApplicationContext();
        Properties version = new Properties();
        // The version is read once at install time; the handler later only copies these properties
        // into the record.
        readVersion(app, version);
        // Captured before being replaced. The new handler forwards to it, so the crash handling
        // that existed before still runs.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The lock and the one-element flag let only the first uncaught exception be recorded. A
        // second thread failing at the same time skips recording and only forwards. The array lets
        // the lambda change a captured value.
        Object lock = new Object();
        boolean[] recorded = new boolean[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> {
            // A RuntimeException while recording is logged and swallowed. finally always forwards
            // to the previous handler, so a failed record never hides the original crash.
            try {
                synchronized (lock) {
                    if (!recorded[0]) {
                        recorded[0] = true;
                        recordLauncherCrash(app, version, thread, exception);
                    }
                }
            } catch (RuntimeException failure) {
                Log.w("Launcher", "launcher crash record", failure);
            } finally {
                if (previous != null) {
                    previous.uncaughtException(thread, exception);
                }
            }
        });
        // Set only after the new handler is in place.
        handlerInstalled = true;
    }

    /**
     * Replaces the launcher crash record with version, time, pid, thread, root exception, message,
     * an optional wrapper and up to 15 stack frames, then shrinks it to MAX_CRASH_BYTES.
     */
    private static void recordLauncherCrash(
            Context app,
            Properties version,
            Thread thread,
            Throwable exception) {
        State.update(app, LAUNCHER_CRASH, data -> {
            // Cleared first, so keys from an older crash, such as a wrapper line, cannot carry
            // over into this one.
            data.clear();
            // The stored version code is what launcher() later compares with the installed one.
            data.putAll(version);
            data.setProperty("time", Long.toString(System.currentTimeMillis()));
            data.setProperty("pid", Integer.toString(android.os.Process.myPid()));
            // Each text field goes through RendererFailure.line with its own limit: 100 for the
            // thread, 150 for the class, 400 for the message, 300 for the wrapper and 200 per
            // frame.
            data.setProperty("thread", RendererFailure.line(thread.getName(), 100));
            // The innermost cause names the real failure. The outer exception is kept as the
            // wrapper line only when it differs from the root.
            Throwable root = rootCause(exception);
            data.setProperty("exception", RendererFailure.line(root.getClass().getName(), 150));
            data.setProperty("message", RendererFailure.line(root.getMessage(), 400));
            if (root != exception) {
                data.setProperty("wrapper", RendererFailure.line(
                        exception.getClass().getName() + ": " + exception.getMessage(),
                        300));
            }
            StackTraceElement[] stack = root.getStackTrace();
            StringBuilder trace = new StringBuilder();
            // At most 15 frames of the root cause, separated by newlines with no trailing newline,
            // so the trimming below can cut at the last newline.
            for (int position = 0; position < Math.min(stack.length, 15); position++) {
                if (position != 0) {
                    trace.append('\n');
                }
                trace.append(RendererFailure.line(stack[position].toString(), 200));
            }
            data.setProperty("stack", trace.toString());
            // Trim the stack first, then the message, until the stored record fits.
            while (storedSize(data) > MAX_CRASH_BYTES) {
                // Each pass cuts the chosen value at its last newline, or to half its length when
                // it has none. Example: 15 frames lose one frame per pass; a last single frame of
                // 80 characters shrinks to 40, 20 and so on down to "". After that the message is
                // cut the same way.
                String key = data.getProperty("stack").isEmpty() ? "message" : "stack";
                String value = data.getProperty(key);
                // When the message is empty too, nothing is left to cut. The loop stops and the
                // record is stored even if it is still over the limit.
                if (value.isEmpty()) {
                    break;
                }
                int newline = value.lastIndexOf('\n');
                data.setProperty(key, value.substring(0, newline >= 0 ? newline : value.length() / 2));
            }
        });
    }

    /**
     * Follows getCause() for up to 16 steps and stops at a throwable that is its own cause.
     * Example: A caused by B caused by C returns C. A longer cycle ends at the step limit instead
     * of looping forever.
     */
    private static Throwable rootCause(Throwable exception) {
        Throwable root = exception;
        for (int depth = 0; depth < 16
                && root.getCause() != null
                && root.getCause() != root; depth++) {
            root = root.getCause();
        }
        return root;
    }

    /**
     * Measures the record exactly as Properties.store writes it, including the date comment line
     * and escaped characters, so the limit applies to the stored form rather than to character
     * counts.
     */
    private static int storedSize(Properties data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            data.store(bytes, null);
        } catch (IOException exception) {
            // Writing to a ByteArrayOutputStream does not throw, so this path is unreachable in
            // practice; the checked exception is rethrown unchecked instead of being declared.
            throw new IllegalStateException(exception);
        }
        return bytes.size();
    }

    /**
     * Adds Java crash fields to the selected game's launch record without clearing it, so game()
     * later finds both the launch data and javaCrash in the same record.
     */
    static void recordGameCrash(
            Context context,
            String id,
            Throwable exception,
            boolean presented) {
        Throwable cause = rootCause(exception);
        StackTraceElement[] stack = cause.getStackTrace();
        // The crash place is the top frame of the root cause, e.g.
        // "java.lang.IllegalStateException at a.B.c(B.java:10)". With an empty stack only the
        // class name is stored.
        String place = stack.length == 0 ? "" : " at " + stack[0];
        State.update(context, State.launch(id), data -> {
            data.setProperty("javaCrash", cause.getClass().getName() + place);
            data.setProperty("javaMessage", RendererFailure.line(cause.getMessage(), 512));
            if (cause != exception) {
                data.setProperty("javaWrapper", RendererFailure.line(
                        exception.getClass().getName() + ": " + exception.getMessage(),
                        300));
            }
            // Stored as "1" when the caller says a frame was presented or the launch record
            // already shows one. game() prefers this over its own later check.
            data.setProperty("javaPresented",
                    presented || Launch.reachedFrame(context, id, data) ? "1" : "0");
            // Time of the Java failure, shown later as the "Java failure" detail line.
            data.setProperty("javaTime", Long.toString(System.currentTimeMillis()));
        });
    }

    /**
     * Builds the explanation for the stored launcher crash, or null when there is none or it was
     * written under a different version code.
     */
    static Explanation launcher(Context context) {
        Properties data = State.read(context, LAUNCHER_CRASH);
        String time = data.getProperty("time", "");
        // A usable record needs both a time and an exception class; recordLauncherCrash writes
        // both.
        if (time.isEmpty() || !data.containsKey("exception")) {
            return null;
        }
        Properties version = new Properties();
        readVersion(context, version);
        // A crash from another version code is not shown after an update. If neither side has a
        // version code, both read as "" and the record is accepted.
        if (!version.getProperty("versionCode", "").equals(data.getProperty("versionCode", ""))) {
            return null;
        }
        StringBuilder details = new StringBuilder();
        // The version lines come from the record, so they name the version that crashed.
        addVersion(details, data);
        addTime(details, "Time", State.getLong(data, "time", 0));
        add(details, "PID", data.getProperty("pid"));
        add(details, "Thread", data.getProperty("thread"));
        add(details, "Exception", data.getProperty("exception"));
        add(details, "Message", data.getProperty("message"));
        add(details, "Wrapped in", data.getProperty("wrapper"));
        add(details, "Stack", data.getProperty("stack"));
        // The key "launcher:<time>:<pid>" changes with every new crash, so unseen() reports each
        // crash once. The only advice is the report request.
        return explain(
                context,
                Text.LAUNCHER_TITLE,
                Text.LAUNCHER_SHORT,
                Text.LAUNCHER_CAUSE.get(context),
                details,
                "launcher:" + time + ":" + data.getProperty("pid", ""),
                null,
                Text.REPORT);
    }

    /// True only when a running process has both the given pid and process name.
    private static boolean stillRunning(Context context, long pid, String process) {
        // A missing pid or process name counts as not running.
        if (pid <= 0 || process == null) return false;
        ActivityManager activities = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            // getRunningAppProcesses may return null. A runtime failure of the call is logged and
            // also counts as not running, which lets game() report the launch.
            List<ActivityManager.RunningAppProcessInfo> running = activities.getRunningAppProcesses();
            if (running != null) for (ActivityManager.RunningAppProcessInfo candidate : running) {
                if (candidate.pid == pid && process.equals(candidate.processName)) return true;
            }
        } catch (RuntimeException e) {
            Log.w("Launcher", "running processes", e);
        }
        return false;
    }

    /**
     * Java crash wording: phase() fills JAVA_CAUSE's single placeholder, and the report request is
     * the only advice.
     */
    private static Explanation javaCrash(Context context, boolean play, StringBuilder details, String key) {
        return explain(context, Text.GAME_TITLE, Text.JAVA_SHORT,
                Text.JAVA_CAUSE.get(context, phase(context, play)), details, key, null, Text.REPORT);
    }

    /**
     * Names the signal for the wording. Five known signals get their own sentence and label. Any
     * other positive number gets the generic "signal N" text. 0 or less gets the "Android did not
     * report a signal" text with no label.
     */
    private static Explanation nativeCrash(Context context, boolean play, int signal, StringBuilder details, String key) {
        Text cause;
        String signalName;
        if (signal == OsConstants.SIGSEGV) {
            cause = Text.SEGV; signalName = "SIGSEGV";
        } else if (signal == OsConstants.SIGBUS) {
            cause = Text.BUS; signalName = "SIGBUS";
        } else if (signal == OsConstants.SIGABRT) {
            cause = Text.ABRT; signalName = "SIGABRT";
        } else if (signal == OsConstants.SIGILL) {
            cause = Text.ILL; signalName = "SIGILL";
        } else if (signal == OsConstants.SIGFPE) {
            cause = Text.FPE; signalName = "SIGFPE";
        } else {
            // Example: an unlisted positive signal 5 gives the English short cause "engine crash
            // (signal 5)", while signal 0 gives just "engine crash".
            cause = signal > 0 ? Text.SIGNAL : Text.NATIVE_UNSPECIFIED;
            signalName = signal > 0 ? Text.SIGNAL.get(context, signal) : "";
        }
        // The numeric Signal line appears only for a positive signal.
        if (signal > 0) add(details, "Signal", signal);
        String shortCause = Text.NATIVE_SHORT.get(context)
                + (signalName.isEmpty() ? "" : " (" + signalName + ")");
        // Built directly rather than through explain(), because NATIVE_CAUSE takes the phase and
        // the signal sentence as two arguments. The signal is passed to every signal text, and
        // texts without a placeholder ignore it. SIGBUS puts BUS_ADVICE before the report request.
        return new Explanation(Text.GAME_TITLE.get(context),
                Text.NATIVE_CAUSE.get(context, phase(context, play), cause.get(context, signal)),
                shortCause,
                advice(context, signal == OsConstants.SIGBUS
                        ? new Text[] { Text.BUS_ADVICE, Text.REPORT } : new Text[] { Text.REPORT }),
                details.toString(), key, null);
    }

    /**
     * Picks the during-play words after the first frame and the during-start words before it.
     */
    private static String phase(Context context, boolean play) {
        return (play ? Text.DURING_PLAY : Text.DURING_START).get(context);
    }

    /**
     * footprint is in KiB. It is rounded to whole megabytes and raised to at least 1: 1,572,864
     * KiB gives 1536 MB, and 300 KiB gives 1 MB. A footprint of 0 or less uses the sentence
     * without a size.
     */
    private static Explanation memory(Context context, StringBuilder details, String key, long footprint) {
        String cause = footprint > 0
                ? Text.MEMORY_ESTIMATE.get(context, Math.max(1L, Math.round(footprint / 1024.0)))
                : Text.MEMORY_CAUSE.get(context);
        return explain(context, Text.MEMORY_TITLE, Text.MEMORY_SHORT, cause,
                details, key, null, Text.MEMORY_ADVICE);
    }

    /**
     * ANR explanation with two advice lines: the loading hint, then the report request.
     */
    private static Explanation anr(Context context, StringBuilder details, String key) {
        return explain(context, Text.ANR_TITLE, Text.ANR_SHORT, Text.ANR_CAUSE.get(context),
                details, key, null, Text.ANR_ADVICE, Text.REPORT);
    }

    /**
     * Heavy-load explanation with the foreground advice only; no report request is offered.
     */
    private static Explanation resources(Context context, StringBuilder details, String key) {
        return explain(context, Text.RESOURCES_TITLE, Text.RESOURCES_SHORT,
                Text.RESOURCES_CAUSE.get(context), details, key, null, Text.RESOURCES_ADVICE);
    }

    /**
     * Used when the stop has no identified reason. The cause sentence differs before and after the
     * first frame; the advice is the renderer hint plus the plain copy note.
     */
    private static Explanation unexpected(Context context, StringBuilder details, String key, boolean play) {
        String cause = (play ? Text.UNEXPECTED_PLAY : Text.UNEXPECTED_CAUSE).get(context);
        // Before the first frame on API levels below 30, where Android keeps no exit reasons, a
        // sentence saying so is appended after a space.
        if (!play && Build.VERSION.SDK_INT < 30) cause += " " + Text.LEGACY_CAUSE.get(context);
        return explain(context, Text.UNEXPECTED_TITLE, Text.UNEXPECTED_SHORT,
                cause, details, key, null, Text.UNKNOWN_ADVICE, Text.REPORT_PLAIN);
    }

    /**
     * Renderer failure explanation. The renderer is named by the title of its Spec.Mode when the
     * spec knows it, otherwise by its raw id, and by "?" when that is empty.
     */
    private static Explanation renderer(Context context, Spec spec, RendererFailure failure,
            StringBuilder details, String key) {
        Spec.Mode mode = spec.mode(failure.renderer);
        String rendererName = mode != null ? Texts.of(context, mode.title) : failure.renderer;
        if (rendererName.isEmpty()) rendererName = "?";
        // The renderer failure facts are added to the details before the wording is chosen, so
        // every branch below reports them.
        addTime(details, "Renderer failure", failure.time);
        add(details, "Failed renderer", failure.renderer);
        add(details, "Renderer failure kind", failure.kind);
        // A negative sincePresent means no first-frame time is known, and the line is left out.
        if (failure.sincePresent >= 0) add(details, "Since first frame (ms)", failure.sincePresent);
        add(details, "Raw reason", failure.reason);
        // The lost kind gets its own title and cause regardless of the reason text, with renderer,
        // lost-driver and report advice.
        if ("lost".equals(failure.kind)) {
            return explain(context, Text.LOST_TITLE, Text.LOST_SHORT,
                    Text.LOST_CAUSE.get(context, rendererName), details, key, failure,
                    Text.RENDERER_ADVICE, Text.LOST_ADVICE, Text.REPORT);
        }
        // Other kinds are worded by classifying the reason text. A window problem adds the retry
        // advice, an unclassified driver error adds the report request, and every other reason
        // gets only the renderer advice.
        Text reason = rendererReason(failure.reason);
        String cause = Text.RENDERER_CAUSE.get(context, rendererName, reason.get(context));
        if (reason == Text.WINDOW) {
            return explain(context, Text.RENDERER_TITLE, Text.RENDERER_SHORT, cause,
                    details, key, failure, Text.RENDERER_ADVICE, Text.WINDOW_ADVICE);
        }
        if (reason == Text.DRIVER_OTHER) {
            return explain(context, Text.RENDERER_TITLE, Text.RENDERER_SHORT, cause,
                    details, key, failure, Text.RENDERER_ADVICE, Text.REPORT);
        }
        return explain(context, Text.RENDERER_TITLE, Text.RENDERER_SHORT, cause,
                details, key, failure, Text.RENDERER_ADVICE);
    }

    /// Normalizes the provider text only for choosing wording; the raw reason
    /// is still kept in the details.
    private static Text rendererReason(String reason) {
        // Lowercased with Locale.ROOT so matching does not depend on the device language. The
        // regex drops a leading "<name> vulkan driver (...):" prefix, turning "turnip vulkan
        // driver (v1): vkcreatedevice failed" into "vkcreatedevice failed", so the driver's name
        // cannot trigger the VULKAN_GPU words. The replace rewrites the panvk mismatch sentence so
        // it reaches VULKAN_GPU instead of the "library" rule.
        String value = reason.toLowerCase(Locale.ROOT)
                .replaceFirst("^[^:]*\\bvulkan driver(?: \\([^)]*\\))?(?:\\s*:\\s*|\\s+)", "")
                .replace("the panvk library is not the one in use", "panvk identity mismatch");
        // Rules run in this order and the first match wins. "window config" is caught by
        // GLES_SETUP before the broader "window" rule. "surface out of memory" becomes WINDOW,
        // because "surface" is tested before "memory".
        if (has(value, "qa switch")) return Text.TEST_SWITCH;
        if (has(value, "opengl es 3.1", "eglcreatecontext")) return Text.GLES_VERSION;
        if (has(value, "eglgetdisplay", "eglinitialize", "eglchooseconfig", "window config")) return Text.GLES_SETUP;
        if (has(value, "surface", "swapchain", "eglmakecurrent", "window")) return Text.WINDOW;
        if (has(value, "library", "vkcreateinstance", "1.0 instance", "function", "unavailable", "libvulkan.so")) return Text.VULKAN_LOAD;
        if (has(value, "no gpu", "identity", "turnip", "panvk", "not a qualcomm gpu", "not an arm gpu")) return Text.VULKAN_GPU;
        if (has(value, "vkcreatedevice", "queue")) return Text.VULKAN_DEVICE;
        if (has(value, "memory", "ring buffer", "out_of", "uniform, staging and stream buffers", "placeholder textures")) return Text.VIDEO_MEMORY;
        // Anything unmatched, including an empty text, is a generic driver error.
        return Text.DRIVER_OTHER;
    }

    /**
     * True when any part occurs as a substring; with no parts it is false.
     */
    private static boolean has(String value, String... parts) {
        for (String part : parts) if (value.contains(part)) return true;
        return false;
    }

    /**
     * Resolves the title, short cause and advice keys to the current language and snapshots the
     * details. Later changes to the builder do not affect the result.
     */
    private static Explanation explain(Context context, Text title, Text shortCause,
            String cause, StringBuilder details, String key, RendererFailure renderer, Text... advice) {
        return new Explanation(title.get(context), cause, shortCause.get(context), advice(context, advice), details.toString(), key, renderer);
    }

    /**
     * Keeps the order of the keys, which becomes the order of the bullets in the dialog.
     */
    private static String[] advice(Context context, Text[] keys) {
        String[] texts = new String[keys.length];
        for (int i = 0; i < keys.length; i++) texts[i] = keys[i].get(context);
        return texts;
    }

    /**
     * Fills version and versionCode for the installed package. On NameNotFoundException it logs
     * and leaves both unset, and addVersion then skips them.
     */
    private static void readVersion(Context context, Properties version) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version.setProperty("version", RendererFailure.line(info.versionName, 100));
            // getLongVersionCode needs API 28; older releases only have the int field.
            version.setProperty("versionCode", Long.toString(Build.VERSION.SDK_INT >= 28
                    ? info.getLongVersionCode() : info.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("Launcher", "failure version", e);
        }
    }

    /**
     * Reads the two keys written by readVersion, from either a fresh read or a stored crash
     * record.
     */
    private static void addVersion(StringBuilder details, Properties record) {
        add(details, "Version", record.getProperty("version"));
        add(details, "Version code", record.getProperty("versionCode"));
    }

    /**
     * Times of 0 or less are omitted. Others are formatted in the device's default locale and time
     * zone.
     */
    private static void addTime(StringBuilder details, String key, long time) {
        if (time > 0) add(details, key, DateFormat.getDateTimeInstance().format(new Date(time)));
    }

    /**
     * Null and empty values are skipped, and a newline goes only between entries. Adding "PID" 42
     * to an empty builder gives "PID: 42"; a following "Thread" "main" gives "PID: 42\nThread:
     * main".
     */
    private static void add(StringBuilder details, String key, Object value) {
        if (value == null || value.toString().isEmpty()) return;
        if (details.length() != 0) details.append('\n');
        details.append(key).append(": ").append(value);
    }

    /**
     * Card line joining the fixed heading and the short cause with a middle dot, e.g. "Last
     * launcher failure · error in the launcher".
     */
    static String launcherCard(Context context, Explanation failure) {
        return Text.LAST_LAUNCHER.get(context) + " \u00b7 " + failure.shortCause;
    }

    /// Keys carrying a ":qa:" marker get their own slot, suffixed by the text after it.
    private static String seenSlot(String game, Explanation failure) {
        // Example: game "main" with key "main:b7:1700:42:qa:anr" uses slot "main.anr", while a key
        // without the marker uses "main". qa keys and ordinary keys never overwrite each other.
        int marker = failure.key.indexOf(":qa:");
        return marker >= 0 ? game + "." + failure.key.substring(marker + 4) : game;
    }

    static boolean unseen(Context context, String game, Explanation failure) {
        // False for a null explanation. Otherwise true until shown() has stored this exact key in
        // its slot, and true again as soon as a new occurrence with a different key arrives.
        return failure != null && !failure.key.equals(
                State.get(context, SEEN, seenSlot(game, failure), ""));
    }

    static void shown(Context context, String game, Explanation failure) {
        // Overwrites the slot, so only the latest shown key per slot is remembered.
        State.put(context, SEEN, seenSlot(game, failure), failure.key);
    }

    /// True for renderer failures covered by the rules and not yet answered.
    static boolean rendererOffer(Explanation failure) {
        // Expects a non-null explanation; only its renderer field may be null.
        return failure.renderer != null && failure.renderer.inRules && !failure.renderer.answered;
    }

    /**
     * Builds, but does not show, the dialog. Inside a scroll view it stacks the cause, the advice
     * heading with bullets, an optional consequence line, the details heading and the selectable
     * details text. The copy button gets a null listener here; bindCopy attaches the real one
     * after the dialog is shown.
     */
    static AlertDialog.Builder dialog(Context context, Ui ui, Explanation failure, String consequence) {
        ScrollView scroll = new ScrollView(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(ui.dp(24), ui.dp(12), ui.dp(24), ui.dp(12));
        scroll.addView(content);
        content.addView(ui.label(failure.cause, 16, ui.text));
        // The advice heading appears only when there is at least one advice line.
        if (failure.advice.length != 0) {
            addLabel(content, ui, Text.ADVICE.get(context), 14, ui.text);
            for (String advice : failure.advice) {
                content.addView(ui.label("\u2022 " + advice, 14, ui.text));
            }
        }
        if (consequence != null) addLabel(content, ui, consequence, 14, ui.text);
        addLabel(content, ui, Text.DETAILS.get(context), 14, ui.muted);
        // Selectable so the details can also be copied by hand, apart from the copy button.
        TextView details = ui.label(failure.details, 12, ui.muted);
        details.setTextIsSelectable(true);
        content.addView(details);
        return ui.dialog().setTitle(failure.title)
                .setView(scroll)
                .setNeutralButton(Text.COPY.get(context), null);
    }

    /**
     * Section heading with extra padding above it, separating it from the previous block.
     */
    private static void addLabel(LinearLayout content, Ui ui, String text, int size, int color) {
        TextView label = ui.label(text, size, color);
        label.setPadding(0, ui.dp(12), 0, ui.dp(2));
        content.addView(label);
    }

    /**
     * Localized label for the start action, taken from the same language column as every other
     * text here.
     */
    static String start(Context context) {
        return Text.START.get(context);
    }

    /**
     * getButton returns null until the dialog is shown, so call this after show(). Replacing the
     * button's click listener keeps the dialog open when the task runs.
     */
    static void bindCopy(AlertDialog dialog, Runnable task) {
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> task.run());
    }

    /**
     * Short toast: the localized "Copied" on success, otherwise a text taken from Texts.
     */
    static void copied(Context context, boolean copied) {
        Toast.makeText(context, copied ? Text.COPIED.get(context)
                : Texts.t(context, 170), Toast.LENGTH_SHORT).show();
    }

    /** Localized titles, causes and advice texts, one string per language in constructor order. */
    private enum Text {
        /**
         * Title used by launcher(), together with LAUNCHER_CAUSE and LAUNCHER_SHORT.
         */
        LAUNCHER_TITLE(
            "The launcher closed because of an error",
            "Лаунчер закрылся из-за ошибки",
            "Der Launcher wurde wegen eines Fehlers geschlossen",
            "Program uruchamiający zamknął się z powodu błędu",
            "Le lanceur s’est fermé à cause d’une erreur",
            "Il programma di avvio si è chiuso a causa di un errore",
            "El iniciador se cerró debido a un error",
            "Startprogrammet stängdes på grund av ett fel",
            "Käynnistin sulkeutui virheen vuoksi",
            "De launcher is gesloten door een fout",
            "Startprogrammet blev lukket på grund af en fejl",
            "O inicializador fechou por causa de um erro",
            "Spouštěč se zavřel kvůli chybě",
            "エラーによりランチャーが終了しました",
            "오류로 인해 런처가 종료되었습니다",
            "启动器因错误而关闭",
            "啟動器因錯誤而關閉",
            "ตัวเปิดเกมปิดลงเนื่องจากข้อผิดพลาด",
            "Startprogrammet ble lukket på grunn av en feil",
            "O iniciador fechou devido a um erro",
            "Az indítóprogram hiba miatt bezárult"),

        /**
         * Title shared by Java crashes, native crashes and refusals after the first frame.
         */
        GAME_TITLE(
            "The game closed because of an error",
            "Игра закрылась из-за ошибки",
            "Das Spiel wurde wegen eines Fehlers geschlossen",
            "Gra zamknęła się z powodu błędu",
            "Le jeu a été fermé à cause d'une erreur.",
            "Il gioco è chiuso a causa di un errore.",
            "El juego se cerró debido a un error.",
            "Spelet stängdes på grund av ett fel.",
            "Peli suljettiin virheen takia.",
            "Het spel is gesloten vanwege een fout.",
            "Spillet lukket på grund af en fejl",
            "O jogo foi encerrado por um erro.",
            "Hra byla kvůli chybě ukončena.",
            "ゲームはエラーで終了しました",
            "게임이 오류로 종료되었습니다.",
            "由于错误,游戏关闭",
            "這場遊戲因為錯誤而關閉",
            "เกมปิดเพราะความผิดพลาด",
            "Spillet ble stengt på grunn av en feil",
            "O jogo foi encerrado por um erro.",
            "A játék egy hiba miatt lezárult."),

        /**
         * Title for REASON_LOW_MEMORY exits and the low_memory override.
         */
        MEMORY_TITLE(
            "Android closed the game: not enough memory",
            "Android закрыл игру: не хватило памяти",
            "Android hat das Spiel geschlossen: zu wenig Arbeitsspeicher",
            "Android zamknął grę: za mało pamięci",
            "Android a fermé le jeu: pas assez de mémoire",
            "Android ha chiuso il gioco: non c'è abbastanza memoria",
            "Android cerró el juego: no hay suficiente memoria",
            "Android stängde spelet: inte tillräckligt med minne",
            "Android sulki pelin: ei tarpeeksi muistia",
            "Android sloot het spel: niet genoeg geheugen",
            "Android lukkede spillet: ikke nok hukommelse",
            "Android encerrou o jogo: memória insuficiente",
            "Android ukončil hru: nedostatečná paměť",
            "アンドロイドはゲームを終了しました:メモリ不足",
            "안드로이드 게임 종료: 메모리 부족",
            "安卓关闭了游戏:没有足够的内存",
            "Android 關閉遊戲:記憶體不夠",
            "Android ปิดเกม: ความจําไม่เพียงพอ",
            "Android lukket spillet: ikke nok minne",
            "Android encerrou o jogo: memória insuficiente",
            "Android bezárta a játékot: nincs elég memória"),

        /**
         * Title for ANR exits and the anr override; that explanation adds ANR_ADVICE and REPORT.
         */
        ANR_TITLE(
            "The game stopped responding",
            "Игра перестала отвечать",
            "Das Spiel reagierte nicht mehr",
            "Gra przestała odpowiadać",
            "Le jeu a cessé de répondre.",
            "Il gioco ha smesso di rispondere.",
            "El juego dejó de responder.",
            "Spelet slutade svara.",
            "Peli lakkasi vastaamasta.",
            "Het spel is gestopt met reageren.",
            "Spillet holdt op med at reagere.",
            "O jogo parou de responder.",
            "Hra přestala reagovat.",
            "ゲームは反応を止めました",
            "게임은 응답을 멈췄습니다",
            "游戏停止响应",
            "遊戲停止回應.",
            "เกมหยุดตอบสนอง",
            "Spillet sluttet å svare.",
            "O jogo parou de responder.",
            "A játék nem reagált."),

        /**
         * Title for excessive resource usage exits and the resources override.
         */
        RESOURCES_TITLE(
            "Android closed the game for heavy load",
            "Android закрыл игру из-за большой нагрузки",
            "Android hat das Spiel wegen hoher Auslastung geschlossen",
            "Android zamknął grę z powodu dużego obciążenia",
            "Android a fermé le jeu en raison d’une charge trop élevée",
            "Android ha chiuso il gioco per il carico eccessivo",
            "Android cerró el juego por un exceso de carga",
            "Android stängde spelet på grund av hög belastning",
            "Android sulki pelin suuren kuormituksen vuoksi",
            "Android heeft de game gesloten vanwege hoge belasting",
            "Android lukkede spillet på grund af høj belastning",
            "O Android fechou o jogo por excesso de carga",
            "Android ukončil hru kvůli vysoké zátěži",
            "処理負荷が高いためAndroidがゲームを終了しました",
            "부하가 너무 높아 Android가 게임을 종료했습니다",
            "Android 因负载过高关闭了游戏",
            "Android 因負載過高而關閉了遊戲",
            "Android ปิดเกมเนื่องจากมีภาระงานสูง",
            "Android lukket spillet på grunn av høy belastning",
            "O Android fechou o jogo devido a uma carga excessiva",
            "Az Android nagy terhelés miatt bezárta a játékot"),

        /**
         * Title for stops with no identified reason, before or after the first frame.
         */
        UNEXPECTED_TITLE(
            "The last start ended unexpectedly",
            "Прошлый запуск неожиданно прервался",
            "Der letzte Start wurde unerwartet beendet",
            "Ostatnie uruchomienie zakończyło się nieoczekiwanie",
            "Le dernier départ s'est terminé de façon inattendue.",
            "L'ultimo inizio si è concluso inaspettatamente.",
            "El último comienzo terminó inesperadamente.",
            "Den sista starten slutade oväntat.",
            "Viimeinen alku päättyi yllättäen.",
            "Het laatste begin eindigde onverwacht.",
            "Den sidste start sluttede uventet.",
            "O último começo terminou inesperadamente.",
            "Poslední začátek skončil nečekaně.",
            "前回の起動は予期せず終了しました",
            "지난 실행이 예기치 않게 종료되었습니다",
            "上次启动意外中断",
            "上次啟動意外中斷",
            "การเริ่มเกมครั้งล่าสุดจบลงโดยไม่คาดคิด",
            "Den siste starten endte uventet",
            "O último começo terminou inesperadamente.",
            "A legutóbbi indítás váratlanul megszakadt"),

        /**
         * Title for a refusal before the first frame.
         */
        REFUSED_TITLE(
            "The game could not start",
            "Игра не смогла запуститься",
            "Das Spiel konnte nicht gestartet werden",
            "Nie udało się uruchomić gry",
            "Le jeu ne pouvait pas commencer.",
            "Il gioco non poteva iniziare.",
            "El juego no pudo comenzar.",
            "Spelet kunde inte börja.",
            "Peli ei voinut alkaa.",
            "Het spel kon niet beginnen.",
            "Spillet kunne ikke begynde.",
            "O jogo não pôde começar.",
            "Hra nemohla začít.",
            "ゲームを起動できませんでした",
            "게임을 시작할 수 없습니다",
            "无法启动游戏",
            "無法啟動遊戲",
            "ไม่สามารถเริ่มเกมได้",
            "Spillet kunne ikke starte.",
            "O jogo não pôde começar.",
            "A játék nem indult el"),

        /**
         * Title for renderer failures of any kind other than lost.
         */
        RENDERER_TITLE(
            "The renderer could not start",
            "Рендерер не запустился",
            "Der Renderer konnte nicht gestartet werden",
            "Nie udało się uruchomić renderera",
            "Le moteur de rendu n’a pas pu démarrer",
            "Impossibile avviare il motore di rendering",
            "No se pudo iniciar el motor de renderizado",
            "Det gick inte att starta renderaren",
            "Renderöijä ei käynnistynyt",
            "De renderer kon niet starten",
            "Renderingsmotoren kunne ikke starte",
            "Não foi possível iniciar o renderizador",
            "Nepodařilo se spustit vykreslování",
            "レンダラーを起動できませんでした",
            "렌더러를 시작할 수 없습니다",
            "无法启动渲染器",
            "無法啟動算繪引擎",
            "ไม่สามารถเริ่มตัวเรนเดอร์ได้",
            "Gjengiveren kunne ikke starte",
            "Não foi possível iniciar o motor de renderização",
            "A renderelő nem indult el"),

        /**
         * Title for renderer failures of kind lost.
         */
        LOST_TITLE(
            "The graphics driver stopped responding",
            "Видеодрайвер перестал отвечать",
            "Der Grafiktreiber reagierte nicht mehr",
            "Sterownik graficzny przestał odpowiadać",
            "Le pilote graphique a cessé de répondre",
            "Il driver grafico ha smesso di rispondere",
            "El controlador gráfico dejó de responder",
            "Grafikdrivrutinen slutade svara",
            "Grafiikka-ajuri lakkasi vastaamasta",
            "Het grafische stuurprogramma reageerde niet meer",
            "Grafikdriveren holdt op med at svare",
            "O driver gráfico parou de responder",
            "Ovladač grafiky přestal reagovat",
            "グラフィックスドライバーが応答しなくなりました",
            "그래픽 드라이버가 응답하지 않습니다",
            "图形驱动程序停止响应",
            "圖形驅動程式停止回應",
            "ไดรเวอร์กราฟิกหยุดตอบสนอง",
            "Grafikkdriveren sluttet å svare",
            "O controlador gráfico deixou de responder",
            "A grafikus illesztőprogram nem válaszolt"),

        /**
         * Cause text for launcher(); it takes no arguments.
         */
        LAUNCHER_CAUSE(
            "An error in the launcher itself closed it. Your game files and saves are not affected.",
            "Лаунчер закрылся из-за ошибки в нём самом. Файлы игры и сохранения не пострадали.",
            "Der Launcher wurde durch einen eigenen Fehler geschlossen. Deine Spieldateien und Spielstände sind davon unberührt.",
            "Program uruchamiający zamknął się z powodu własnego błędu. Pliki gry i zapisy nie ucierpiały.",
            "Une erreur interne a fermé le lanceur. Vos fichiers de jeu et vos sauvegardes sont intacts.",
            "Un errore interno ha chiuso il programma di avvio. I file di gioco e i salvataggi sono intatti.",
            "Un error interno cerró el iniciador. Tus archivos de juego y partidas guardadas están intactos.",
            "Ett internt fel stängde startprogrammet. Dina spelfiler och sparade spel är intakta.",
            "Käynnistin sulkeutui sisäisen virheen vuoksi. Pelitiedostot ja tallennukset ovat tallella.",
            "Een interne fout heeft de launcher gesloten. Je gamebestanden en opgeslagen spellen zijn intact.",
            "En intern fejl lukkede startprogrammet. Dine spilfiler og gemte spil er intakte.",
            "Um erro interno fechou o inicializador. Seus arquivos e jogos salvos estão intactos.",
            "Spouštěč ukončila interní chyba. Herní soubory a uložené hry jsou v pořádku.",
            "ランチャー内部のエラーにより終了しました。ゲームファイルとセーブデータはそのままです。",
            "런처가 내부 오류로 종료되었습니다. 게임 파일과 저장 데이터는 그대로입니다.",
            "启动器因内部错误而关闭。游戏文件和存档未受影响。",
            "啟動器因內部錯誤而關閉。遊戲檔案與存檔未受影響。",
            "ตัวเปิดเกมปิดลงเนื่องจากข้อผิดพลาดภายใน ไฟล์เกมและข้อมูลที่บันทึกไว้ยังอยู่ครบ",
            "En intern feil lukket startprogrammet. Spillfilene og lagringene dine er intakte.",
            "Um erro interno fechou o iniciador. Os ficheiros do jogo e as gravações estão intactos.",
            "Belső hiba miatt bezárult az indítóprogram. A játékfájlok és a mentések sértetlenek."),

        /**
         * One %s placeholder, filled by phase() with DURING_START or DURING_PLAY; each translation
         * places it where its grammar needs.
         */
        JAVA_CAUSE(
            "An error in the Android part of the port closed the game %s. This is a bug of the port, not of your game files.",
            "Игру закрыла ошибка в Android-части порта %s. Это ошибка порта, а не ваших файлов игры.",
            "Ein Fehler im Android-Teil der Portierung hat das Spiel %s geschlossen. Die Ursache liegt in der Portierung, nicht in deinen Spieldateien.",
            "Błąd w części portu odpowiedzialnej za Androida zamknął grę %s. To błąd portu, a nie plików gry.",
            "Une erreur de la partie Android du port a fermé le jeu %s. Elle provient du port lui-même, vos fichiers de jeu sont intacts.",
            "Un errore nella parte Android del port ha chiuso il gioco %s. L’errore riguarda il port e non i file di gioco.",
            "Un error en la parte Android del port cerró el juego %s. El error se produjo en el port y no afecta a tus archivos de juego.",
            "Ett fel i portningens Android-del stängde spelet %s. Felet ligger i portningen och påverkar inte dina spelfiler.",
            "Android-porttauksen virhe sulki pelin %s. Virhe on porttauksessa, ja pelitiedostot ovat kunnossa.",
            "Een fout in het Android-deel van de port heeft de game %s gesloten. De fout zit in de port en tast je gamebestanden niet aan.",
            "En fejl i porteringens Android-del lukkede spillet %s. Fejlen ligger i porteringen og påvirker ikke dine spilfiler.",
            "Um erro na parte Android do port fechou o jogo %s. O erro está no port e não afeta seus arquivos do jogo.",
            "Chyba v androidové části portu ukončila hru %s. Chyba je v portu a herní soubory jsou v pořádku.",
            "移植版のAndroid部分のエラーにより、%sにゲームが終了しました。移植版側の問題で、ゲームファイルはそのままです。",
            "포트의 Android 부분에서 오류가 발생해 %s에 게임이 종료되었습니다. 포트의 문제이며 게임 파일에는 영향이 없습니다.",
            "移植版的 Android 部分在%s发生错误，导致游戏关闭。问题出在移植版，游戏文件未受影响。",
            "移植版的 Android 部分在%s發生錯誤，導致遊戲關閉。問題出在移植版，遊戲檔案未受影響。",
            "ข้อผิดพลาดในส่วน Android ของพอร์ตทำให้เกมปิดลง%s ปัญหาเกิดจากพอร์ตและไม่กระทบไฟล์เกม",
            "En feil i porteringens Android-del lukket spillet %s. Feilen ligger i porteringen og påvirker ikke spillfilene dine.",
            "Um erro na parte Android da adaptação fechou o jogo %s. O erro está na adaptação e não afeta os ficheiros do jogo.",
            "A port Android-részének hibája bezárta a játékot %s. A hiba a portban van, a játékfájlok sértetlenek."),

        /**
         * Phase words with no placeholders, inserted into JAVA_CAUSE and NATIVE_CAUSE.
         */
        DURING_START("during the start", "во время запуска", "beim Start", "podczas uruchamiania", "pendant le démarrage",
            "durante l’avvio", "durante el arranque", "vid start", "käynnistyksen aikana", "tijdens het opstarten",
            "under opstart", "durante a inicialização", "při spuštění", "起動時", "시작 중", "启动时", "啟動時",
            "ระหว่างเริ่มเกม", "under oppstart", "durante o arranque", "indítás közben"),

        DURING_PLAY(
            "during play", "во время игры", "beim Spielen", "podczas gry", "pendant le jeu", "durante la partita",
            "durante el juego", "under spelets gång", "pelin aikana", "tijdens het spel", "under spillet",
            "durante o jogo", "během hraní", "プレイ中", "플레이 중", "游玩时", "遊玩時", "ระหว่างเล่น", "under spillet",
            "durante o jogo", "játék közben"),

        /**
         * Two positional placeholders: %1$s takes the phase and %2$s the signal sentence, so
         * translations can put them in either order.
         */
        NATIVE_CAUSE(
            "The game engine crashed %1$s: %2$s.",
            "Движок игры аварийно завершился %1$s: %2$s.",
            "Die Spiel-Engine ist %1$s abgestürzt: %2$s.",
            "Silnik gry uległ awarii %1$s: %2$s.",
            "Le moteur du jeu a planté %1$s : %2$s.",
            "Il motore di gioco si è arrestato %1$s: %2$s.",
            "El motor del juego falló %1$s: %2$s.",
            "Spelmotorn kraschade %1$s: %2$s.",
            "Pelimoottori kaatui %1$s: %2$s.",
            "De game-engine is %1$s gecrasht: %2$s.",
            "Spilmotoren gik ned %1$s: %2$s.",
            "O motor do jogo travou %1$s: %2$s.",
            "Herní engine spadl %1$s: %2$s.",
            "ゲームエンジンが%1$sにクラッシュしました：%2$s。",
            "게임 엔진이 %1$s에 비정상 종료되었습니다: %2$s.",
            "游戏引擎在%1$s崩溃：%2$s。",
            "遊戲引擎在%1$s當機：%2$s。",
            "เอนจินเกมขัดข้อง%1$s: %2$s",
            "Spillmotoren krasjet %1$s: %2$s.",
            "O motor do jogo falhou %1$s: %2$s.",
            "A játékmotor összeomlott %1$s: %2$s."),

        /**
         * Signal sentences receive the signal number as an argument but have no placeholder, so
         * String.format ignores it. SEGV through FPE are chosen by comparing with OsConstants
         * values.
         */
        SEGV(
            "it accessed memory it must not (SIGSEGV)",
            "обращение к недопустимой памяти (SIGSEGV)",
            "unzulässiger Speicherzugriff (SIGSEGV)",
            "niedozwolony dostęp do pamięci (SIGSEGV)",
            "accès à une zone mémoire interdite (SIGSEGV)",
            "accesso a memoria non consentito (SIGSEGV)",
            "acceso a memoria no permitido (SIGSEGV)",
            "otillåten minnesåtkomst (SIGSEGV)",
            "luvaton muistin käyttö (SIGSEGV)",
            "ongeoorloofde geheugentoegang (SIGSEGV)",
            "ulovlig adgang til hukommelse (SIGSEGV)",
            "acesso não permitido à memória (SIGSEGV)",
            "nepovolený přístup do paměti (SIGSEGV)",
            "許可されていないメモリにアクセスしました（SIGSEGV）",
            "허용되지 않은 메모리에 접근했습니다(SIGSEGV)",
            "访问了无权访问的内存（SIGSEGV）",
            "存取了未獲允許的記憶體（SIGSEGV）",
            "เข้าถึงหน่วยความจำที่ไม่ได้รับอนุญาต (SIGSEGV)",
            "ulovlig tilgang til minne (SIGSEGV)",
            "acesso não autorizado à memória (SIGSEGV)",
            "tiltott memóriaterület elérése (SIGSEGV)"),

        BUS(
            "a memory or file read failed (SIGBUS)",
            "ошибка чтения памяти или файла (SIGBUS)",
            "Fehler beim Lesen aus dem Speicher oder einer Datei (SIGBUS)",
            "błąd odczytu pamięci lub pliku (SIGBUS)",
            "erreur de lecture en mémoire ou dans un fichier (SIGBUS)",
            "lettura della memoria o di un file non riuscita (SIGBUS)",
            "falló la lectura de memoria o de un archivo (SIGBUS)",
            "det gick inte att läsa från minnet eller en fil (SIGBUS)",
            "muistin tai tiedoston luku epäonnistui (SIGBUS)",
            "lezen uit het geheugen of een bestand is mislukt (SIGBUS)",
            "læsning fra hukommelse eller en fil mislykkedes (SIGBUS)",
            "falha ao ler a memória ou um arquivo (SIGBUS)",
            "chyba čtení z paměti nebo souboru (SIGBUS)",
            "メモリまたはファイルの読み込みに失敗しました（SIGBUS）",
            "메모리 또는 파일을 읽지 못했습니다(SIGBUS)",
            "读取内存或文件失败（SIGBUS）",
            "讀取記憶體或檔案失敗（SIGBUS）",
            "อ่านหน่วยความจำหรือไฟล์ไม่สำเร็จ (SIGBUS)",
            "lesing fra minne eller fil mislyktes (SIGBUS)",
            "falha ao ler a memória ou um ficheiro (SIGBUS)",
            "sikertelen memória- vagy fájlolvasás (SIGBUS)"),

        ABRT(
            "it stopped itself after detecting an internal error (SIGABRT)",
            "движок сам остановился, обнаружив внутреннюю ошибку (SIGABRT)",
            "die Engine hat sich nach einem internen Fehler selbst beendet (SIGABRT)",
            "silnik zatrzymał się po wykryciu błędu wewnętrznego (SIGABRT)",
            "Il s'est arrêté après avoir détecté une erreur interne (SIGABRT)",
            "si è fermato dopo aver rilevato un errore interno (SIGABRT)",
            "se detuvo después de detectar un error interno (SIGABRT)",
            "Den stoppade sig själv efter att ha upptäckt ett internt fel (SIGABRT)",
            "se pysähtyi itsestään sisäisen virheen havaitsemisen jälkeen (SIGABRT)",
            "het zichzelf stopte na het detecteren van een interne fout (SIGABRT)",
            "Det stoppede selv efter at have opdaget en intern fejl (SIGABRT)",
            "Parou-se após a detecção de um erro interno (SIGABRT)",
            "zastavil se po zjištění vnitřní chyby (SIGABRT)",
            "内部エラーが検出された後,自動停止 (SIGABRT)",
            "내부 오류 (SIGABRT) 를 감지한 후 스스로 멈췄습니다.",
            "在检测内部错误后,它自行停止 (SIGABRT)",
            "在發現內部錯誤後,它自動停止 (SIGABRT)",
            "มันหยุดตัวเองหลังจากพบความผิดพลาดภายใน (SIGABRT)",
            "Den stoppet seg selv etter å ha oppdaget en intern feil (SIGABRT).",
            "Parou-se após a detecção de um erro interno (SIGABRT)",
            "a belső hiba észlelése után megállt (SIGABRT)"),

        ILL(
            "the processor met an instruction it does not support (SIGILL)",
            "процессор встретил неподдерживаемую инструкцию (SIGILL)",
            "der Prozessor hat einen nicht unterstützten Befehl erhalten (SIGILL)",
            "procesor napotkał nieobsługiwaną instrukcję (SIGILL)",
            "le processeur a suivi une instruction qu'il ne prend pas en charge (SIGILL)",
            "il processore ha soddisfatto un'istruzione che non supporta (SIGILL)",
            "el procesador cumplió una instrucción que no admite (SIGILL)",
            "Processorn uppfyllde en instruktion som den inte stöder (SIGILL)",
            "käsittelijä on täyttänyt se ei tukevan ohjeen (SIGILL)",
            "de verwerker voldoet aan een instructie die hij niet ondersteunt (SIGILL)",
            "databehandleren har opfyldt en instruktion, som den ikke understøtter (SIGILL)",
            "O processador cumpriu uma instrução que não suporta (SIGILL)",
            "zpracovatel splnil pokyn, který nepodporuje (SIGILL)",
            "プロセッサがサポートしていない指示を満たした (SIGILL)",
            "프로세서는 지원하지 않는 명령 (SIGILL) 를 충족시켰습니다.",
            "处理器符合它不支持的指示 (SIGILL)",
            "處理者遵守它不支持的指示 (SIGILL)",
            "ผู้ประมวลผลตอบสนองคําสั่งที่มันไม่สนับสนุน (SIGILL)",
            "databehandleren oppfylte en instruksjon den ikke støtter (SIGILL)",
            "O processador cumpriu uma instrução que não suporta (SIGILL)",
            "a feldolgozó teljesítette a nem támogatott utasítást (SIGILL)"),

        FPE(
            "an arithmetic error (SIGFPE)",
            "арифметическая ошибка (SIGFPE)",
            "Rechenfehler (SIGFPE)",
            "błąd arytmetyczny (SIGFPE)",
            "une erreur arithmétique (SIGFPE)",
            "un errore aritmetico (SIGFPE)",
            "un error aritmético (SIGFPE)",
            "ett aritmetiskt fel (SIGFPE)",
            "aritmeettinen virhe (SIGFPE)",
            "een wiskundige fout (SIGFPE)",
            "en aritmetisk fejl (SIGFPE)",
            "um erro aritmético (SIGFPE)",
            "aritmetická chyba (SIGFPE)",
            "演算エラー（SIGFPE）",
            "산술 오류(SIGFPE)",
            "数学错误 (SIGFPE)",
            "數學錯誤 (SIGFPE)",
            "ความผิดพลาดทางการคณิตศาสตร์ (SIGFPE)",
            "en aritmetisk feil (SIGFPE)",
            "um erro aritmético (SIGFPE)",
            "aritmetikai hiba (SIGFPE)"),

        /**
         * The only signal text with a %d. It is used both as the second NATIVE_CAUSE argument and
         * as the label in the short cause; Locale.ROOT in get() keeps the digits ASCII.
         */
        SIGNAL(
            "signal %d",
            "сигнал %d",
            "Signal %d",
            "sygnał %d",
            "signal %d",
            "segnale %d",
            "señal %d",
            "Signal %d",
            "signaali %d",
            "signaal %d",
            "signal %d",
            "sinal %d",
            "signál %d",
            "信号%d",
            "신호 %d",
            "信号%d",
            "訊號 %d",
            "สัญญาณ %d",
            "signal %d",
            "sinal %d",
            "%d. jelzés"),

        /**
         * Used when no positive signal is known; it still receives the argument and ignores it.
         */
        NATIVE_UNSPECIFIED(
            "Android did not report a signal",
            "Android не сообщил сигнал",
            "Android hat kein Signal gemeldet",
            "Android nie podał sygnału",
            "Android n'a pas signalé de signal",
            "Android non ha segnalato un segnale",
            "Android no reportó una señal",
            "Android rapporterade ingen signal.",
            "Android ei ilmoittanut signaalia",
            "Android heeft geen signaal gemeld",
            "Android rapporterede ikke et signal",
            "O Android não relatou um sinal",
            "Android nevyhlásil signál.",
            "Androidは信号を報告しなかった",
            "안드로이드는 신호를 보고하지 않았습니다.",
            "安卓没有报告信号",
            "Android 沒有報到訊息",
            "แอนดรอยด์ไม่แจ้งสัญญาณ",
            "Android rapporterte ikke et signal",
            "O Android não relatou um sinal",
            "Az Android nem jelentett jelet."),

        /**
         * Memory sentence used when no footprint is known.
         */
        MEMORY_CAUSE(
            "Android ended the game because the device ran out of free memory. This is not a bug of the game.",
            "Android завершил игру, потому что на устройстве закончилась свободная память. Это не ошибка игры.",
            "Android hat das Spiel beendet, weil der freie Arbeitsspeicher aufgebraucht war. Das ist kein Fehler des Spiels.",
            "Android zamknął grę, bo zabrakło wolnej pamięci. To nie jest błąd gry.",
            "Android a fermé le jeu car l’appareil n’avait plus de mémoire disponible. Le jeu fonctionne normalement.",
            "Android ha chiuso il gioco perché il dispositivo ha esaurito la memoria libera. Il gioco non è in errore.",
            "Android cerró el juego porque el dispositivo se quedó sin memoria disponible. El juego funciona correctamente.",
            "Android stängde spelet eftersom enhetens lediga minne tog slut. Det beror inte på ett fel i spelet.",
            "Android sulki pelin, koska laitteen vapaa muisti loppui. Tämä ei johdu pelivirheestä.",
            "Android heeft de game gesloten omdat het beschikbare geheugen op was. De game zelf werkt correct.",
            "Android lukkede spillet, fordi enheden løb tør for ledig hukommelse. Det skyldes ikke en fejl i spillet.",
            "O Android fechou o jogo porque o dispositivo ficou sem memória livre. Isso não é um erro do jogo.",
            "Android ukončil hru, protože v zařízení došla volná paměť. Nejde o chybu hry.",
            "端末の空きメモリが不足したため、Androidがゲームを終了しました。ゲームの不具合ではありません。",
            "기기의 여유 메모리가 부족해 Android가 게임을 종료했습니다. 게임 자체의 오류는 아닙니다.",
            "设备的可用内存耗尽，Android 因此关闭了游戏。这不是游戏本身的故障。",
            "裝置的可用記憶體已用盡，因此 Android 關閉了遊戲。這並非遊戲本身的錯誤。",
            "Android ปิดเกมเพราะอุปกรณ์เหลือหน่วยความจำไม่พอ ปัญหานี้ไม่ได้เกิดจากตัวเกม",
            "Android lukket spillet fordi enheten gikk tom for ledig minne. Det skyldes ingen feil i spillet.",
            "O Android fechou o jogo porque o dispositivo ficou sem memória livre. Isto não é um erro do jogo.",
            "Az Android bezárta a játékot, mert elfogyott az eszköz szabad memóriája. Ez nem a játék hibája."),

        /**
         * Memory sentence with one %s, which takes the megabyte count computed in memory().
         */
        MEMORY_ESTIMATE(
            "Android ended the game because the device ran out of free memory (the game used about %s MB). This is not a bug of the game.",
            "Android завершил игру, потому что на устройстве закончилась свободная память (игра занимала около %s МБ). Это не ошибка игры.",
            "Android hat das Spiel beendet, weil der freie Arbeitsspeicher aufgebraucht war (das Spiel belegte etwa %s MB). Das ist kein Fehler des Spiels.",
            "Android zamknął grę, bo zabrakło wolnej pamięci (gra zajmowała około %s MB). To nie jest błąd gry.",
            "Android a fermé le jeu car l’appareil n’avait plus de mémoire disponible (le jeu utilisait environ %s Mo). Le jeu fonctionne normalement.",
            "Android ha chiuso il gioco perché il dispositivo ha esaurito la memoria libera (il gioco utilizzava circa %s MB). Il gioco non è in errore.",
            "Android cerró el juego porque el dispositivo se quedó sin memoria disponible (el juego usaba unos %s MB). El juego funciona correctamente.",
            "Android stängde spelet eftersom enhetens lediga minne tog slut (spelet använde cirka %s MB). Det beror inte på ett fel i spelet.",
            "Android sulki pelin, koska laitteen vapaa muisti loppui (peli käytti noin %s Mt). Tämä ei johdu pelivirheestä.",
            "Android heeft de game gesloten omdat het beschikbare geheugen op was (de game gebruikte ongeveer %s MB). De game zelf werkt correct.",
            "Android lukkede spillet, fordi enheden løb tør for ledig hukommelse (spillet brugte ca. %s MB). Det skyldes ikke en fejl i spillet.",
            "O Android fechou o jogo porque o dispositivo ficou sem memória livre (o jogo estava usando cerca de %s MB). Isso não é um erro do jogo.",
            "Android ukončil hru, protože v zařízení došla volná paměť (hra využívala asi %s MB). Nejde o chybu hry.",
            "端末の空きメモリが不足したため、Androidがゲームを終了しました（ゲームの使用量は約%s MB）。ゲームの不具合ではありません。",
            "기기의 여유 메모리가 부족해 Android가 게임을 종료했습니다(게임이 약 %s MB 사용). 게임 자체의 오류는 아닙니다.",
            "设备的可用内存耗尽，Android 因此关闭了游戏（游戏使用了约 %s MB）。这不是游戏本身的故障。",
            "裝置的可用記憶體已用盡，因此 Android 關閉了遊戲（遊戲使用約 %s MB）。這並非遊戲本身的錯誤。",
            "Android ปิดเกมเพราะอุปกรณ์เหลือหน่วยความจำไม่พอ (เกมใช้ประมาณ %s MB) ปัญหานี้ไม่ได้เกิดจากตัวเกม",
            "Android lukket spillet fordi enheten gikk tom for ledig minne (spillet brukte omtrent %s MB). Det skyldes ingen feil i spillet.",
            "O Android fechou o jogo porque o dispositivo ficou sem memória livre (o jogo usava cerca de %s MB). Isto não é um erro do jogo.",
            "Az Android bezárta a játékot, mert elfogyott az eszköz szabad memóriája (a játék körülbelül %s MB-ot használt). Ez nem a játék hibája."),

        /**
         * Cause for ANR exits; it takes no arguments.
         */
        ANR_CAUSE(
            "The game did not respond for several seconds, so Android closed it.",
            "Игра несколько секунд не отвечала, и Android её закрыл.",
            "Das Spiel hat mehrere Sekunden lang nicht reagiert, deshalb hat Android es geschlossen.",
            "Gra nie odpowiadała przez kilka sekund, więc Android ją zamknął.",
            "Le jeu n'a pas répondu pendant plusieurs secondes, alors Android l'a fermé.",
            "Il gioco non ha risposto per diversi secondi, quindi Android lo ha chiuso.",
            "El juego no respondió durante varios segundos, por lo que Android lo cerró.",
            "Spelet svarade inte i flera sekunder, så Android stängde det.",
            "Peli ei vastannut muutaman sekunnin ajan, joten Android sulki sen.",
            "Het spel reageerde niet gedurende enkele seconden, dus Android sloot het af.",
            "Spillet svarede ikke i flere sekunder, så Android lukkede det.",
            "O jogo não respondeu por vários segundos, por isso o Android fechou.",
            "Hra na několik sekund nereagovala, takže Android ji uzavřel.",
            "ゲームが数秒間応答しなかったため、Androidがゲームを終了しました。",
            "게임이 몇 초 동안 응답하지 않아 Android가 게임을 종료했습니다.",
            "游戏数秒未响应，Android 因此将其关闭。",
            "遊戲數秒未回應，因此 Android 將其關閉。",
            "เกมไม่ตอบสนองเป็นเวลาหลายวินาที Android จึงปิดเกม",
            "Spillet reagerte ikke i flere sekunder, så Android stengte det.",
            "O jogo não respondeu por vários segundos, por isso o Android fechou.",
            "A játék több másodpercig nem válaszolt, ezért az Android bezárta."),

        /**
         * Cause for excessive resource usage exits; it takes no arguments.
         */
        RESOURCES_CAUSE(
            "Android closed the game because it used too much processor time or memory in the background.",
            "Android закрыл игру, потому что она слишком сильно нагружала процессор или память в фоне.",
            "Android hat das Spiel geschlossen, weil es im Hintergrund zu viel Rechenleistung oder Arbeitsspeicher beansprucht hat.",
            "Android zamknął grę, bo w tle zużywała zbyt dużo czasu procesora lub pamięci.",
            "Android a fermé le jeu parce qu'il utilisait trop de temps de processeur ou de mémoire en arrière-plan.",
            "Android ha chiuso il gioco perché usava troppo tempo di processore o memoria in background.",
            "Android cerró el juego porque utilizó demasiado tiempo de procesador o memoria en segundo plano.",
            "Android stängde spelet eftersom det använde för mycket processortid eller minne i bakgrunden.",
            "Android sulki pelin, koska se käytti liikaa prosessori-aikaa tai muistia taustalla.",
            "Android sloot het spel omdat het te veel processortijd of geheugen in de achtergrond gebruikte.",
            "Android lukkede spillet, fordi det brugte for meget processortid eller hukommelse i baggrunden.",
            "O Android fechou o jogo porque usava muito tempo de processador ou memória em segundo plano.",
            "Android hru uzavřel, protože v pozadí používal příliš mnoho procesorového času nebo paměti.",
            "バックグラウンドでのCPUまたはメモリの使用量が多すぎたため、Androidがゲームを終了しました。",
            "게임이 백그라운드에서 CPU 시간 또는 메모리를 너무 많이 사용해 Android가 종료했습니다.",
            "游戏在后台占用过多处理器时间或内存，Android 因此将其关闭。",
            "遊戲在背景使用過多處理器時間或記憶體，因此 Android 將其關閉。",
            "Android ปิดเกมเพราะเกมใช้เวลาประมวลผลหรือหน่วยความจำมากเกินไปขณะทำงานเบื้องหลัง",
            "Android lukket spillet fordi det brukte for mye prosessortid eller minne i bakgrunnen.",
            "O Android fechou o jogo porque usava muito tempo de processador ou memória em segundo plano.",
            "Az Android bezárta a játékot, mert túl sok processzoridőt vagy memóriát használt a háttérben."),

        /**
         * Cause for an unexplained stop before the first frame, possibly followed by LEGACY_CAUSE.
         */
        UNEXPECTED_CAUSE(
            "The last start ended before the main menu appeared, and Android did not report why.",
            "Прошлый запуск завершился до появления главного меню, и Android не сообщил причину.",
            "Der letzte Start endete, bevor das Hauptmenü erschien. Android hat den Grund dafür nicht gemeldet.",
            "Ostatnie uruchomienie zakończyło się przed wyświetleniem menu głównego, a Android nie podał przyczyny.",
            "Le dernier démarrage s'est terminé avant l'apparition du menu principal, et Android n'a pas indiqué pourquoi.",
            "L'ultima partita è finita prima che apparisse il menu principale, e Android non ha segnalato il perché.",
            "El último inicio terminó antes de que apareciera el menú principal, y Android no informó por qué.",
            "Den sista start avslutades innan huvudmenyn dök upp, och Android rapporterade inte varför.",
            "Viimeinen käynnistys päättyi ennen kuin päämenu ilmestyi, eikä Android ilmoittanut miksi.",
            "De laatste start eindigde voordat het hoofdmenu verscheen, en Android meldde niet waarom.",
            "Den sidste start sluttede før hovedmenuen dukkede op, og Android rapporterede ikke hvorfor.",
            "O último começo terminou antes que o menu principal aparecesse, e o Android não relatou o porquê.",
            "Poslední start skončil předtím, než se objevil hlavní menu, a Android nehlásil proč.",
            "前回はメインメニューが表示される前に起動が中断されました。Androidから理由は報告されませんでした。",
            "지난 실행은 메인 메뉴가 표시되기 전에 종료되었으며 Android는 이유를 보고하지 않았습니다.",
            "上次启动在主菜单显示之前中断，Android 未报告原因。",
            "上次啟動在主選單顯示之前中斷，Android 未回報原因。",
            "การเริ่มเกมครั้งล่าสุดหยุดลงก่อนเมนูหลักปรากฏ และ Android ไม่ได้รายงานสาเหตุ",
            "Den siste starten endte før hovedmenyen dukket opp, og Android rapporterte ikke hvorfor.",
            "O último começo terminou antes que o menu principal aparecesse, e o Android não relatou o porquê.",
            "A legutóbbi indítás a főmenü megjelenése előtt megszakadt. Az Android nem közölte az okát."),

        /**
         * Cause for an unexplained stop after the first frame; LEGACY_CAUSE is never appended to
         * it.
         */
        UNEXPECTED_PLAY(
            "The game ended unexpectedly during play, and Android did not report why.",
            "Игра неожиданно завершилась во время игры, и Android не сообщил причину.",
            "Das Spiel wurde beim Spielen unerwartet beendet. Android hat den Grund dafür nicht gemeldet.",
            "Gra zakończyła się nieoczekiwanie w trakcie rozgrywki, a Android nie podał przyczyny.",
            "Le jeu s'est terminé de façon inattendue pendant le jeu, et Android n'a pas signalé pourquoi.",
            "Il gioco si è concluso inaspettatamente durante il gioco, e Android non ha riferito il motivo.",
            "El juego terminó inesperadamente durante el juego, y Android no informó por qué.",
            "Spelet slutade oväntat under spelet, och Android rapporterade inte varför.",
            "Peli päättyi yllättäen pelin aikana, eikä Android ilmoittanut, miksi.",
            "Het spel eindigde onverwacht tijdens het spel, en Android meldde niet waarom.",
            "Spillet sluttede uventet under spillet, og Android rapporterede ikke hvorfor.",
            "O jogo terminou inesperadamente durante o jogo, e o Android não relatou o porquê.",
            "Hra se během hry nečekaně skončila a Android o tom neřekl.",
            "プレイ中にゲームが予期せず終了しました。Androidから理由は報告されませんでした。",
            "플레이 중 게임이 예기치 않게 종료되었으며 Android는 이유를 보고하지 않았습니다.",
            "游戏在游玩期间意外退出，Android 未报告原因。",
            "遊戲在遊玩期間意外結束，Android 未回報原因。",
            "เกมปิดลงโดยไม่คาดคิดระหว่างเล่น และ Android ไม่ได้รายงานสาเหตุ",
            "Spillet endte uventet under spillet, og Android rapporterte ikke hvorfor.",
            "O jogo terminou inesperadamente durante o jogo, e o Android não relatou o porquê.",
            "A játék játék közben váratlanul bezárult. Az Android nem közölte az okát."),

        /**
         * Appended to UNEXPECTED_CAUSE only on API levels below 30.
         */
        LEGACY_CAUSE(
            "Android 10 and older do not keep this reason.",
            "Android 10 и более ранние версии не сохраняют причину.",
            "Android 10 und ältere Versionen speichern diesen Grund nicht.",
            "Android 10 i starsze wersje nie zapisują tej przyczyny.",
            "Android 10 et les versions antérieures ne conservent pas la raison de cet arrêt.",
            "Android 10 e versioni precedenti non registrano il motivo di questa chiusura.",
            "Android 10 y las versiones anteriores no guardan el motivo de este cierre.",
            "Android 10 och äldre sparar inte orsaken till att spelet stängdes.",
            "Android 10 ja sitä vanhemmat versiot eivät tallenna sulkemisen syytä.",
            "Android 10 en oudere versies registreren de reden voor deze afsluiting niet.",
            "Android 10 og ældre versioner registrerer ikke årsagen til denne lukning.",
            "O Android 10 e as versões anteriores não registram o motivo desse encerramento.",
            "Android 10 a starší verze důvod tohoto ukončení neukládají.",
            "Android 10以前では、終了した理由が記録されません。",
            "Android 10 및 이전 버전은 종료 원인을 저장하지 않습니다.",
            "Android 10 及更早版本不会记录这次退出的原因。",
            "Android 10 及更早版本不會記錄本次結束的原因。",
            "Android 10 และรุ่นเก่ากว่าไม่บันทึกสาเหตุที่เกมปิดลง",
            "Android 10 og eldre lagrer ikke årsaken til at spillet ble lukket.",
            "O Android 10 e as versões anteriores não registam o motivo deste encerramento.",
            "Az Android 10 és a korábbi verziók nem rögzítik a bezárás okát."),

        /**
         * %1$s is the renderer's display name and %2$s one of the reason sentences from
         * TEST_SWITCH to DRIVER_OTHER. The English reason sentences start in lower case and end
         * with their own full stop to fit here.
         */
        RENDERER_CAUSE(
            "%1$s could not start on this device: %2$s",
            "Не удалось запустить %1$s на этом устройстве: %2$s",
            "%1$s konnte auf diesem Gerät nicht starten: %2$s",
            "Nie udało się uruchomić renderera %1$s na tym urządzeniu: %2$s",
            "Impossible de démarrer %1$s sur cet appareil : %2$s",
            "Impossibile avviare %1$s su questo dispositivo: %2$s",
            "No se pudo iniciar %1$s en este dispositivo: %2$s",
            "Det gick inte att starta %1$s på den här enheten: %2$s",
            "Kohdetta %1$s ei voitu käynnistää tällä laitteella: %2$s",
            "%1$s kon niet worden gestart op dit apparaat: %2$s",
            "%1$s kunne ikke starte på denne enhed: %2$s",
            "Não foi possível iniciar %1$s neste dispositivo: %2$s",
            "Na tomto zařízení se nepodařilo spustit %1$s: %2$s",
            "この端末では%1$sを起動できませんでした：%2$s",
            "이 기기에서 %1$s을(를) 시작할 수 없습니다: %2$s",
            "无法在此设备上启动 %1$s：%2$s",
            "無法在這部裝置上啟動 %1$s：%2$s",
            "ไม่สามารถเริ่ม %1$s บนอุปกรณ์นี้ได้: %2$s",
            "Kunne ikke starte %1$s på denne enheten: %2$s",
            "Não foi possível iniciar %1$s neste dispositivo: %2$s",
            "A(z) %1$s nem indítható ezen az eszközön: %2$s"),

        /**
         * One %s, which takes the renderer's display name.
         */
        LOST_CAUSE(
            "While the game ran with %s, the graphics driver stopped responding and the GPU was reset.",
            "Во время игры с %s видеодрайвер перестал отвечать, и графический процессор был сброшен.",
            "Beim Spielen mit %s hat der Grafiktreiber nicht mehr reagiert und die GPU wurde zurückgesetzt.",
            "Podczas gry z rendererem %s sterownik graficzny przestał odpowiadać, a układ graficzny został zresetowany.",
            "Le jeu utilisait %s lorsque le pilote graphique a cessé de répondre et que le GPU a été réinitialisé.",
            "Durante l’esecuzione del gioco con %s, il driver grafico ha smesso di rispondere e la GPU è stata reimpostata.",
            "Mientras el juego usaba %s, el controlador gráfico dejó de responder y se reinició la GPU.",
            "När spelet kördes med %s slutade grafikdrivrutinen svara och GPU:n återställdes.",
            "Grafiikka-ajuri lakkasi vastaamasta, kun peli käytti renderöijää %s, ja GPU nollattiin.",
            "Terwijl de game met %s draaide, reageerde het grafische stuurprogramma niet meer en werd de GPU gereset.",
            "Mens spillet kørte med %s, holdt grafikdriveren op med at svare, og GPU’en blev nulstillet.",
            "Enquanto o jogo usava %s, o driver gráfico parou de responder e a GPU foi reiniciada.",
            "Při použití vykreslování %s přestal ovladač grafiky reagovat a GPU se resetovalo.",
            "%sでゲームの実行中にグラフィックスドライバーが応答しなくなり、GPUがリセットされました。",
            "%s을(를) 사용해 게임을 실행하는 동안 그래픽 드라이버가 응답하지 않아 GPU가 재설정되었습니다.",
            "游戏使用 %s 运行时，图形驱动程序停止响应，GPU 已重置。",
            "遊戲使用 %s 執行時，圖形驅動程式停止回應，GPU 已重設。",
            "ขณะเล่นเกมด้วย %s ไดรเวอร์กราฟิกหยุดตอบสนองและ GPU ถูกรีเซ็ต",
            "Mens spillet kjørte med %s, sluttet grafikkdriveren å svare og GPU-en ble tilbakestilt.",
            "Enquanto o jogo usava %s, o controlador gráfico deixou de responder e o GPU foi reinicializado.",
            "A(z) %s használata közben a grafikus illesztőprogram nem válaszolt, ezért a GPU alaphelyzetbe állt."),

        /**
         * Chosen when the reason text contains "qa switch". The property named in the sentence is
         * only text and is not read anywhere in this class.
         */
        TEST_SWITCH(
            "a test switch (debug.s2.renderer_fail) simulated the failure.",
            "сбой вызван тестовым переключателем (debug.s2.renderer_fail).",
            "ein Testschalter (debug.s2.renderer_fail) hat den Fehler simuliert.",
            "przełącznik testowy (debug.s2.renderer_fail) zasymulował awarię.",
            "un paramètre de test (debug.s2.renderer_fail) a simulé la panne.",
            "un’opzione di test (debug.s2.renderer_fail) ha simulato il guasto.",
            "una opción de prueba (debug.s2.renderer_fail) simuló el fallo.",
            "en testinställning (debug.s2.renderer_fail) simulerade felet.",
            "testiasetus (debug.s2.renderer_fail) simuloi vian.",
            "een testinstelling (debug.s2.renderer_fail) heeft de fout gesimuleerd.",
            "en testindstilling (debug.s2.renderer_fail) simulerede fejlen.",
            "uma opção de teste (debug.s2.renderer_fail) simulou a falha.",
            "testovací nastavení (debug.s2.renderer_fail) simulovalo selhání.",
            "テスト設定（debug.s2.renderer_fail）で障害が再現されました。",
            "테스트 설정(debug.s2.renderer_fail)이 오류를 재현했습니다.",
            "测试开关（debug.s2.renderer_fail）模拟了此次故障。",
            "測試開關（debug.s2.renderer_fail）模擬了這次故障。",
            "การตั้งค่าทดสอบ (debug.s2.renderer_fail) ได้จำลองการขัดข้องนี้",
            "en testinnstilling (debug.s2.renderer_fail) simulerte feilen.",
            "uma opção de teste (debug.s2.renderer_fail) simulou a falha.",
            "Egy tesztbeállítás (debug.s2.renderer_fail) szimulálta a hibát."),

        /**
         * Chosen for "opengl es 3.1" or "eglcreatecontext".
         */
        GLES_VERSION(
            "the graphics driver does not offer OpenGL ES 3.1, which this renderer needs.",
            "видеодрайвер не поддерживает OpenGL ES 3.1, а он нужен этому рендереру.",
            "der Grafiktreiber unterstützt das erforderliche OpenGL ES 3.1 nicht.",
            "sterownik graficzny nie obsługuje OpenGL ES 3.1, którego wymaga ten renderer.",
            "ce moteur de rendu requiert OpenGL ES 3.1, qui n’est pas pris en charge par le pilote graphique.",
            "il motore di rendering richiede OpenGL ES 3.1, che il driver grafico non supporta.",
            "el controlador gráfico no admite OpenGL ES 3.1, que requiere este motor de renderizado.",
            "grafikdrivrutinen stöder inte OpenGL ES 3.1, som den här renderaren behöver.",
            "grafiikka-ajuri ei tue OpenGL ES 3.1:tä, jonka tämä renderöijä vaatii.",
            "het grafische stuurprogramma ondersteunt OpenGL ES 3.1 niet, terwijl deze renderer het nodig heeft.",
            "grafikdriveren understøtter ikke OpenGL ES 3.1, som denne renderingsmotor kræver.",
            "o driver gráfico não oferece suporte ao OpenGL ES 3.1, exigido por este renderizador.",
            "ovladač grafiky nepodporuje OpenGL ES 3.1, které toto vykreslování vyžaduje.",
            "このレンダラーに必要なOpenGL ES 3.1にグラフィックスドライバーが対応していません。",
            "그래픽 드라이버가 이 렌더러에 필요한 OpenGL ES 3.1을 지원하지 않습니다.",
            "图形驱动程序不支持此渲染器所需的 OpenGL ES 3.1。",
            "圖形驅動程式不支援此算繪引擎所需的 OpenGL ES 3.1。",
            "ไดรเวอร์กราฟิกไม่รองรับ OpenGL ES 3.1 ซึ่งตัวเรนเดอร์นี้ต้องใช้",
            "grafikkdriveren støtter ikke OpenGL ES 3.1, som denne gjengiveren krever.",
            "o controlador gráfico não suporta o OpenGL ES 3.1, necessário para este motor de renderização.",
            "a grafikus illesztőprogram nem támogatja a renderelőhöz szükséges OpenGL ES 3.1-et."),

        /**
         * Chosen for EGL display, initialize or config calls and for "window config".
         */
        GLES_SETUP(
            "the graphics driver refused to set up OpenGL ES.",
            "видеодрайвер отказался инициализировать OpenGL ES.",
            "der Grafiktreiber konnte OpenGL ES nicht initialisieren.",
            "sterownik graficzny odmówił zainicjowania OpenGL ES.",
            "le pilote graphique a refusé d’initialiser OpenGL ES.",
            "il driver grafico non ha inizializzato OpenGL ES.",
            "el controlador gráfico se negó a inicializar OpenGL ES.",
            "grafikdrivrutinen kunde inte initiera OpenGL ES.",
            "grafiikka-ajuri ei alustanut OpenGL ES:ää.",
            "het grafische stuurprogramma weigerde OpenGL ES te initialiseren.",
            "grafikdriveren kunne ikke initialisere OpenGL ES.",
            "o driver gráfico se recusou a inicializar o OpenGL ES.",
            "ovladač grafiky odmítl inicializovat OpenGL ES.",
            "グラフィックスドライバーがOpenGL ESの初期化を拒否しました。",
            "그래픽 드라이버가 OpenGL ES 초기화를 거부했습니다.",
            "图形驱动程序拒绝初始化 OpenGL ES。",
            "圖形驅動程式拒絕初始化 OpenGL ES。",
            "ไดรเวอร์กราฟิกปฏิเสธการเริ่มต้น OpenGL ES",
            "grafikkdriveren kunne ikke initialisere OpenGL ES.",
            "o controlador gráfico recusou-se a inicializar o OpenGL ES.",
            "a grafikus illesztőprogram nem inicializálta az OpenGL ES-t."),

        /**
         * Chosen for surface, swapchain, eglmakecurrent and window texts; renderer() adds
         * WINDOW_ADVICE for it.
         */
        WINDOW(
            "the driver refused to draw into the game's window.",
            "драйвер отказался выводить изображение в окно игры.",
            "der Treiber konnte kein Bild im Spielfenster anzeigen.",
            "sterownik odmówił wyświetlenia obrazu w oknie gry.",
            "le pilote a refusé d’afficher le jeu dans sa fenêtre.",
            "il driver si è rifiutato di disegnare nella finestra di gioco.",
            "el controlador se negó a dibujar en la ventana del juego.",
            "drivrutinen vägrade rita i spelfönstret.",
            "ajuri kieltäytyi piirtämästä peli-ikkunaan.",
            "het stuurprogramma weigerde in het gamevenster te tekenen.",
            "driveren nægtede at tegne i spilvinduet.",
            "o driver se recusou a desenhar na janela do jogo.",
            "ovladač odmítl vykreslovat do okna hry.",
            "ドライバーがゲームのウィンドウへの描画を拒否しました。",
            "드라이버가 게임 창에 그리기를 거부했습니다.",
            "驱动程序拒绝在游戏窗口中绘制。",
            "驅動程式拒絕在遊戲視窗中繪圖。",
            "ไดรเวอร์ปฏิเสธการวาดภาพในหน้าต่างเกม",
            "driveren nektet å tegne i spillvinduet.",
            "o controlador recusou-se a desenhar na janela do jogo.",
            "az illesztőprogram nem tudott rajzolni a játék ablakába."),

        /**
         * Chosen for loader and instance problems: library, vkcreateinstance, a 1.0 instance,
         * missing functions, unavailable, or libvulkan.so.
         */
        VULKAN_LOAD(
            "the Vulkan driver could not be loaded or lacks functions the game needs.",
            "драйвер Vulkan не загрузился или в нём нет функций, нужных игре.",
            "der Vulkan-Treiber konnte nicht geladen werden oder ihm fehlen Funktionen, die das Spiel braucht.",
            "nie udało się wczytać sterownika Vulkan lub brakuje w nim funkcji potrzebnych grze.",
            "le pilote Vulkan n’a pas pu être chargé ou ne fournit pas certaines fonctions requises par le jeu.",
            "impossibile caricare il driver Vulkan oppure mancano funzioni necessarie per il gioco.",
            "no se pudo cargar el controlador Vulkan o le faltan funciones necesarias para el juego.",
            "Vulkan-drivrutinen kunde inte läsas in eller saknar funktioner som spelet behöver.",
            "Vulkan-ajuria ei voitu ladata tai siitä puuttuu pelin tarvitsemia toimintoja.",
            "het Vulkan-stuurprogramma kon niet worden geladen of mist functies die de game nodig heeft.",
            "Vulkan-driveren kunne ikke indlæses eller mangler funktioner, som spillet kræver.",
            "não foi possível carregar o driver Vulkan ou faltam funções necessárias para o jogo.",
            "ovladač Vulkan nelze načíst nebo postrádá funkce, které hra potřebuje.",
            "Vulkanドライバーを読み込めなかったか、ゲームに必要な機能がありません。",
            "Vulkan 드라이버를 불러올 수 없거나 게임에 필요한 기능이 없습니다.",
            "无法加载 Vulkan 驱动程序，或驱动程序缺少游戏所需功能。",
            "無法載入 Vulkan 驅動程式，或驅動程式缺少遊戲所需功能。",
            "ไม่สามารถโหลดไดรเวอร์ Vulkan หรือไดรเวอร์ไม่มีฟังก์ชันที่เกมต้องใช้",
            "Vulkan-driveren kunne ikke lastes inn eller mangler funksjoner spillet trenger.",
            "não foi possível carregar o controlador Vulkan ou faltam funções necessárias para o jogo.",
            "a Vulkan-illesztőprogram nem tölthető be, vagy hiányoznak a játékhoz szükséges funkciók."),

        /**
         * Chosen for GPU identity words, including the turnip and panvk names and the rewritten
         * panvk mismatch.
         */
        VULKAN_GPU(
            "the chosen Vulkan driver does not support this GPU.",
            "выбранный драйвер Vulkan не поддерживает этот графический процессор.",
            "der gewählte Vulkan-Treiber unterstützt diese GPU nicht.",
            "wybrany sterownik Vulkan nie obsługuje tego układu graficznego.",
            "le pilote Vulkan sélectionné ne prend pas en charge ce GPU.",
            "il driver Vulkan selezionato non supporta questa GPU.",
            "el controlador Vulkan seleccionado no admite esta GPU.",
            "den valda Vulkan-drivrutinen stöder inte den här grafikprocessorn.",
            "valittu Vulkan-ajuri ei tue tätä grafiikkasuoritinta.",
            "het gekozen Vulkan-stuurprogramma ondersteunt deze GPU niet.",
            "den valgte Vulkan-driver understøtter ikke denne GPU.",
            "o driver Vulkan escolhido não oferece suporte a esta GPU.",
            "zvolený ovladač Vulkan nepodporuje tento grafický procesor.",
            "選択したVulkanドライバーはこのGPUに対応していません。",
            "선택한 Vulkan 드라이버가 이 GPU를 지원하지 않습니다.",
            "所选 Vulkan 驱动程序不支持此 GPU。",
            "選取的 Vulkan 驅動程式不支援此 GPU。",
            "ไดรเวอร์ Vulkan ที่เลือกไม่รองรับ GPU นี้",
            "den valgte Vulkan-driveren støtter ikke denne GPU-en.",
            "o controlador Vulkan selecionado não suporta este GPU.",
            "a kiválasztott Vulkan-illesztőprogram nem támogatja ezt a GPU-t."),

        /**
         * Chosen for vkcreatedevice and queue texts.
         */
        VULKAN_DEVICE(
            "the Vulkan driver refused to create a device for the game.",
            "драйвер Vulkan отказался создать устройство для игры.",
            "der Vulkan-Treiber konnte kein Grafikgerät für das Spiel erstellen.",
            "sterownik Vulkan odmówił utworzenia urządzenia graficznego dla gry.",
            "le pilote Vulkan a refusé de créer un périphérique pour le jeu.",
            "il driver Vulkan ha rifiutato di creare un dispositivo per il gioco.",
            "el controlador Vulkan se negó a crear un dispositivo para el juego.",
            "Vulkan-drivrutinen vägrade att skapa en enhet för spelet.",
            "Vulkan-ajuri kieltäytyi luomasta laitetta pelille.",
            "het Vulkan-stuurprogramma weigerde een apparaat voor de game aan te maken.",
            "Vulkan-driveren nægtede at oprette en enhed til spillet.",
            "o driver Vulkan se recusou a criar um dispositivo para o jogo.",
            "ovladač Vulkan odmítl vytvořit zařízení pro hru.",
            "Vulkanドライバーがゲーム用デバイスの作成を拒否しました。",
            "Vulkan 드라이버가 게임용 장치 생성을 거부했습니다.",
            "Vulkan 驱动程序拒绝为游戏创建设备。",
            "Vulkan 驅動程式拒絕為遊戲建立裝置。",
            "ไดรเวอร์ Vulkan ปฏิเสธการสร้างอุปกรณ์ให้เกม",
            "Vulkan-driveren nektet å opprette en enhet for spillet.",
            "o controlador Vulkan recusou-se a criar um dispositivo para o jogo.",
            "a Vulkan-illesztőprogram nem hozott létre eszközt a játékhoz."),

        /**
         * Chosen for memory, ring buffer, out_of, buffer allocation or placeholder texture texts.
         */
        VIDEO_MEMORY(
            "there was not enough graphics memory.",
            "не хватило видеопамяти.",
            "es war nicht genug Grafikspeicher verfügbar.",
            "zabrakło pamięci graficznej.",
            "Il n'y avait pas assez de mémoire graphique.",
            "Non c'era abbastanza memoria grafica.",
            "No había suficiente memoria gráfica.",
            "Det fanns inte tillräckligt med grafikminne.",
            "Ei ollut tarpeeksi graafista muistia.",
            "Er was niet genoeg grafische geheugen.",
            "Der var ikke nok grafisk hukommelse.",
            "Não havia memória gráfica suficiente.",
            "Neměla dostatek grafické paměti.",
            "グラフィックメモリが不足していました",
            "그래픽 메모리가 충분하지 않았습니다.",
            "没有足够的图形内存.",
            "沒有足夠的圖形記憶體.",
            "มันไม่มีความจําจอพอ",
            "Det var ikke nok grafisk minne.",
            "Não havia memória gráfica suficiente.",
            "Nem volt elég grafikus memória."),

        /**
         * Fallback reason; renderer() pairs it with the report advice.
         */
        DRIVER_OTHER(
            "the graphics driver reported an error.",
            "видеодрайвер сообщил об ошибке.",
            "der Grafiktreiber hat einen Fehler gemeldet.",
            "sterownik graficzny zgłosił błąd.",
            "le pilote graphique a signalé une erreur.",
            "il driver grafico ha segnalato un errore.",
            "el controlador gráfico indicó un error.",
            "grafikdrivrutinen rapporterade ett fel.",
            "grafiikka-ajuri ilmoitti virheestä.",
            "het grafische stuurprogramma meldde een fout.",
            "grafikdriveren rapporterede en fejl.",
            "o driver gráfico relatou um erro.",
            "ovladač grafiky ohlásil chybu.",
            "グラフィックスドライバーからエラーが報告されました。",
            "그래픽 드라이버가 오류를 보고했습니다.",
            "图形驱动程序报告了错误。",
            "圖形驅動程式回報了錯誤。",
            "ไดรเวอร์กราฟิกรายงานข้อผิดพลาด",
            "grafikkdriveren rapporterte en feil.",
            "o controlador gráfico comunicou um erro.",
            "a grafikus illesztőprogram hibát jelzett."),

        /**
         * Advice asking for a copied report. The button name quoted in each language matches the
         * COPY entry.
         */
        REPORT(
            "If it happens again, press “Copy report” and send the text to the port's developer.",
            "Если это повторится, нажмите «Скопировать отчёт» и отправьте текст разработчику порта.",
            "Wenn es wieder passiert, wähle „Bericht kopieren“ und sende den Text an den Entwickler der Portierung.",
            "Jeśli to się powtórzy, wybierz „Kopiuj raport” i wyślij tekst twórcy portu.",
            "Si le problème se reproduit, appuyez sur « Copier le rapport » et envoyez le texte au développeur du port.",
            "Se succede di nuovo, premi «Copia rapporto» e invia il testo allo sviluppatore del port.",
            "Si vuelve a ocurrir, pulsa «Copiar informe» y envía el texto al desarrollador del port.",
            "Om det händer igen trycker du på ”Kopiera rapport” och skickar texten till portningens utvecklare.",
            "Jos ongelma toistuu, valitse ”Kopioi raportti” ja lähetä teksti porttauksen kehittäjälle.",
            "Klik bij herhaling op ‘Rapport kopiëren’en stuur de tekst naar de ontwikkelaar van de port.",
            "Hvis det sker igen, skal du vælge »Kopiér rapport« og sende teksten til porteringens udvikler.",
            "Se acontecer novamente, toque em “Copiar relatório” e envie o texto ao desenvolvedor do port.",
            "Pokud se to stane znovu, zvolte „Kopírovat hlášení“ a odešlete text vývojáři portu.",
            "再発した場合は「レポートをコピー」を押し、コピーされたテキストを移植版の開発者に送ってください。",
            "문제가 다시 발생하면 ‘보고서 복사’를 눌러 포트 개발자에게 텍스트를 보내 주세요.",
            "如果问题再次出现，请点击“复制报告”，然后将文本发送给移植版的开发者。",
            "如果問題再次發生，請點選「複製報告」，再將文字傳送給移植版的開發者。",
            "หากเกิดขึ้นอีก ให้แตะ “คัดลอกรายงาน” แล้วส่งข้อความให้นักพัฒนาพอร์ต",
            "Hvis det skjer igjen, velger du «Kopier rapport» og sender teksten til utvikleren av porteringen.",
            "Se voltar a acontecer, toque em «Copiar relatório» e envie o texto ao programador da adaptação.",
            "Ha újra előfordul, válaszd a „Jelentés másolása” lehetőséget, és küldd el a szöveget a port fejlesztőjének."),

        /**
         * Neutral description of the copy button, used by unexpected() instead of REPORT.
         */
        REPORT_PLAIN(
            "“Copy report” copies the details for the port's developer.",
            "Кнопка «Скопировать отчёт» копирует подробности для разработчика порта.",
            "„Bericht kopieren“ kopiert die Details für den Entwickler der Portierung.",
            "„Kopiuj raport” kopiuje szczegóły dla twórcy portu.",
            "« Copier le rapport » copie les détails à transmettre au développeur du port.",
            "«Copia rapporto» copia i dettagli da inviare allo sviluppatore del port.",
            "«Copiar informe» copia los detalles para el desarrollador del port.",
            "”Kopiera rapport” kopierar detaljerna till portningens utvecklare.",
            "”Kopioi raportti” kopioi tiedot porttauksen kehittäjälle.",
            "‘Rapport kopiëren’kopieert de details voor de ontwikkelaar van de port.",
            "»Kopiér rapport« kopierer oplysningerne til porteringens udvikler.",
            "“Copiar relatório” copia os detalhes para o desenvolvedor do port.",
            "„Kopírovat hlášení“ zkopíruje podrobnosti pro vývojáře portu.",
            "「レポートをコピー」で、移植版の開発者に送る詳細情報をコピーできます。",
            "‘보고서 복사’를 누르면 포트 개발자에게 보낼 세부 정보가 복사됩니다.",
            "点击“复制报告”可复制详细信息，以便发送给移植版的开发者。",
            "點選「複製報告」可複製詳細資訊，以便傳送給移植版的開發者。",
            "“คัดลอกรายงาน” จะคัดลอกรายละเอียดเพื่อส่งให้นักพัฒนาพอร์ต",
            "«Kopier rapport» kopierer opplysningene til utvikleren av porteringen.",
            "«Copiar relatório» copia os detalhes para o programador da adaptação.",
            "A „Jelentés másolása” a port fejlesztőjének szánt részleteket másolja."),

        /**
         * The only advice for memory explanations.
         */
        MEMORY_ADVICE(
            "Close other apps or restart the device, then lower the render scale or the texture quality in the game's options.",
            "Закройте другие приложения или перезагрузите устройство, затем уменьшите масштаб рендера или качество текстур в настройках игры.",
            "Schließe andere Apps oder starte das Gerät neu. Verringere danach in den Spieloptionen die Renderauflösung oder die Texturqualität.",
            "Zamknij inne aplikacje lub uruchom urządzenie ponownie, a potem zmniejsz skalę renderowania lub jakość tekstur w opcjach gry.",
            "Fermez d'autres applications ou redémarrez l'appareil, puis abaissez l'échelle de rendu ou la qualité de texture dans les options du jeu.",
            "Chiudere altre app o riavviare il dispositivo, quindi abbassare la scala di rendering o la qualità della texture nelle opzioni del gioco.",
            "Cierra otras aplicaciones o reinicie el dispositivo, luego baja la escala de renderización o la calidad de la textura en las opciones del juego.",
            "Stäng andra appar eller starta om enheten, sen sänk skalan eller texturkvaliteten i spelets alternativ.",
            "Sulje muut sovellukset tai käynnistä laite uudelleen, ja laske sitten pelin vaihtoehdoissa esitysasteen tai tekstuurin laatu.",
            "Sluit andere apps of start het apparaat opnieuw en verlaag de renderscale of de textuurkwaliteit in de game.",
            "Luk andre apps eller genstart enheden, og sænk derefter renderskalaen eller teksturkvaliteten i spilets muligheder.",
            "Feche outros aplicativos ou reinicie o dispositivo, depois abaixe a escala de renderização ou a qualidade da textura nas opções do jogo.",
            "Zavři další aplikace nebo restartuj zařízení, pak sniž měřítko zobrazení nebo kvalitu textury v možnostich hry.",
            "他のアプリを閉じるか デバイスを再起動する 後にゲームのオプションのレンダリングスケールやテクスチャの質を下げます",
            "다른 앱을 닫거나 장치를 다시 시작해서 게임의 옵션의 렌더 스케일이나 텍스처 품질을 낮추십시오.",
            "关闭其他应用或重启设备，然后在游戏选项中降低渲染比例或纹理质量。",
            "請關閉其他應用程式或重新啟動裝置，再到遊戲選項降低算繪比例或材質品質。",
            "ปิดแอปอื่นหรือรีสตาร์ตอุปกรณ์ แล้วลดสเกลการเรนเดอร์หรือคุณภาพพื้นผิวในตัวเลือกเกม",
            "Sluk andre apper eller starte enheten på nytt, og senk deretter renderskalaen eller teksturkvaliteten i spillets alternativer.",
            "Feche outras aplicações ou reinicie o dispositivo. Depois reduza a escala de renderização ou a qualidade das texturas nas opções do jogo.",
            "Zárja be más alkalmazásokat, vagy indítsa újra a készüléket, majd csökkentse a renderezés méretét vagy a játék minőségét."),

        /**
         * Advice for ANR explanations, placed before the report request.
         */
        ANR_ADVICE(
            "On slow storage this can happen while the game loads. Keep the screen on and do not switch apps during loading.",
            "На медленной памяти так бывает во время загрузки. Не выключайте экран и не переключайтесь на другие приложения, пока игра загружается.",
            "Bei langsamem Speicher kann das beim Laden passieren. Lass den Bildschirm an und wechsle beim Laden nicht zu anderen Apps.",
            "Przy wolnym nośniku może się to zdarzyć podczas wczytywania. Zostaw ekran włączony i nie przełączaj aplikacji w trakcie wczytywania.",
            "Avec un stockage lent, cela peut se produire pendant le chargement du jeu. Laissez l’écran allumé et ne changez pas d’application pendant le chargement.",
            "Su un’unità di archiviazione lenta può accadere durante il caricamento del gioco. Lascia lo schermo acceso e non passare a un’altra app durante il caricamento.",
            "Con un almacenamiento lento, esto puede ocurrir al cargar el juego. Mantén la pantalla encendida y evita cambiar de aplicación durante la carga.",
            "Med långsam lagring kan detta hända när spelet laddas. Låt skärmen vara på och byt inte app under laddningen.",
            "Hidas tallennustila voi aiheuttaa tämän pelin latautuessa. Pidä näyttö päällä äläkä vaihda sovellusta latauksen aikana.",
            "Bij trage opslag kan dit gebeuren terwijl de game laadt. Houd het scherm aan en wissel tijdens het laden niet van app.",
            "På en enhed med langsom lagring kan det ske, mens spillet indlæses. Hold skærmen tændt, og skift ikke app under indlæsningen.",
            "Isso pode ocorrer durante o carregamento em um dispositivo com armazenamento lento. Mantenha a tela ligada e evite trocar de aplicativo enquanto o jogo carrega.",
            "U pomalého úložiště se to může stát při načítání hry. Nechte obrazovku zapnutou a při načítání nepřepínejte aplikace.",
            "ストレージが遅い場合はゲームの読み込み中に起こることがあります。読み込みが終わるまで画面をオンにしたまま、他のアプリに切り替えないでください。",
            "저장장치가 느리면 게임을 불러오는 중에 이 문제가 발생할 수 있습니다. 불러오기가 끝날 때까지 화면을 켜 두고 다른 앱으로 전환하지 마세요.",
            "存储速度较慢时，游戏加载期间可能会出现此问题。请在加载时保持屏幕开启，避免切换应用。",
            "儲存裝置速度較慢時，遊戲載入期間可能會發生此情況。載入時請讓螢幕保持開啟，並避免切換應用程式。",
            "หากพื้นที่จัดเก็บข้อมูลทำงานช้า ปัญหานี้อาจเกิดขึ้นขณะโหลดเกม เปิดหน้าจอไว้และอย่าสลับแอประหว่างโหลด",
            "Med treg lagring kan dette skje mens spillet lastes inn. Hold skjermen på, og unngå å bytte app under innlasting.",
            "Isto pode acontecer ao carregar o jogo a partir de armazenamento lento. Mantenha o ecrã ligado e evite mudar de aplicação durante o carregamento.",
            "Lassú tárhely esetén ez játékbetöltés közben fordulhat elő. Hagyd bekapcsolva a kijelzőt, és betöltés közben ne válts másik alkalmazásra."),

        /**
         * The only advice for heavy-load explanations.
         */
        RESOURCES_ADVICE(
            "Keep the game open in the foreground while it loads.",
            "Не сворачивайте игру, пока она загружается.",
            "Lass das Spiel beim Laden im Vordergrund.",
            "Podczas wczytywania pozostaw grę na pierwszym planie.",
            "Gardez le jeu au premier plan pendant son chargement.",
            "Tieni il gioco in primo piano durante il caricamento.",
            "Mantén el juego abierto en primer plano durante la carga.",
            "Låt spelet vara öppet i förgrunden medan det laddas.",
            "Pidä peli etualalla latauksen ajan.",
            "Houd de game op de voorgrond terwijl deze laadt.",
            "Lad spillet være åbent i forgrunden, mens det indlæses.",
            "Mantenha o jogo aberto em primeiro plano enquanto ele carrega.",
            "Během načítání nechte hru otevřenou v popředí.",
            "読み込み中はゲームを前面で表示したままにしてください。",
            "게임을 불러오는 동안 게임 화면을 앞에 띄워 두세요.",
            "加载期间请让游戏保持在前台。",
            "載入期間請讓遊戲保持在前景。",
            "เปิดเกมไว้เบื้องหน้าระหว่างโหลด",
            "La spillet være åpent i forgrunnen mens det lastes inn.",
            "Mantenha o jogo aberto em primeiro plano durante o carregamento.",
            "Betöltés közben hagyd a játékot megnyitva az előtérben."),

        /**
         * First advice line for every renderer explanation.
         */
        RENDERER_ADVICE(
            "Choose another renderer in the list below.",
            "Выберите другой рендерер в списке ниже.",
            "Wähle einen anderen Renderer aus der Liste unten.",
            "Wybierz inny renderer z listy poniżej.",
            "Choisissez un autre moteur de rendu dans la liste ci-dessous.",
            "Scegli un altro motore di rendering dall’elenco qui sotto.",
            "Elige otro motor de renderizado en la lista de abajo.",
            "Välj en annan renderare i listan nedan.",
            "Valitse toinen renderöijä alla olevasta luettelosta.",
            "Kies een andere renderer uit de lijst hieronder.",
            "Vælg en anden renderingsmotor på listen nedenfor.",
            "Escolha outro renderizador na lista abaixo.",
            "Ze seznamu níže vyberte jiný způsob vykreslování.",
            "下の一覧から別のレンダラーを選んでください。",
            "아래 목록에서 다른 렌더러를 선택하세요.",
            "请在下方列表中选择另一款渲染器。",
            "請在下方清單中選取另一個算繪引擎。",
            "เลือกตัวเรนเดอร์อื่นในรายการด้านล่าง",
            "Velg en annen gjengiver i listen nedenfor.",
            "Escolha outro motor de renderização na lista abaixo.",
            "Válassz másik renderelőt az alábbi listából."),

        /**
         * Added only for WINDOW reasons.
         */
        WINDOW_ADVICE(
            "Try again: this can happen if the screen turned off or another app opened during the start.",
            "Попробуйте ещё раз: так бывает, если во время запуска выключился экран или открылось другое приложение.",
            "Versuch es erneut: Das kann passieren, wenn beim Start der Bildschirm ausgeht oder sich eine andere App öffnet.",
            "Spróbuj ponownie: może się tak zdarzyć, gdy podczas uruchamiania zgaśnie ekran lub otworzy się inna aplikacja.",
            "Essayez à nouveau: cela peut se produire si l'écran est éteint ou si une autre application est ouverte pendant le démarrage.",
            "Prova di nuovo: questo può accadere se lo schermo si spegne o se durante l'avvio viene aperta un'altra app.",
            "Intente de nuevo: esto puede ocurrir si la pantalla se apaga o se abre otra aplicación durante el inicio.",
            "Försök igen: detta kan hända om skärmen stängs av eller en annan app öppnas under start.",
            "Yritä uudestaan: tämä voi tapahtua, jos näyttö on sammutettu tai toinen sovellus avataan käynnistyksen aikana.",
            "Probeer het nog eens: dit kan gebeuren als het scherm is uitgeschakeld of een andere app tijdens het starten wordt geopend.",
            "Prøv igen: Dette kan ske, hvis skærmen er slukket eller en anden app åbnes under start.",
            "Tente novamente: isso pode acontecer se a tela estiver desligada ou se outro aplicativo estiver aberto durante o início.",
            "Zkuste to znovu: může se to stát, pokud se při spuštění vypne obrazovka nebo se otevře jiná aplikace.",
            "もう一度お試しください。起動中に画面が消えたり、別のアプリが開いたりすると、この問題が起きることがあります。",
            "다시 시도하세요. 시작 중에 화면이 꺼지거나 다른 앱이 열리면 이런 문제가 발생할 수 있습니다.",
            "请重试。如果启动时屏幕熄灭或打开了其他应用，可能会发生此问题。",
            "請重試。如果啟動時螢幕熄滅或開啟了其他應用程式，可能會發生此問題。",
            "ลองใหม่อีกครั้ง ปัญหานี้อาจเกิดขึ้นหากหน้าจอปิดหรือมีแอปอื่นเปิดขึ้นระหว่างเริ่มเกม",
            "Prøv igjen: dette kan skje hvis skjermen er slått av eller en annen app åpnes under start.",
            "Tente novamente: isso pode acontecer se a tela estiver desligada ou se outro aplicativo estiver aberto durante o início.",
            "Próbáld újra. Ez akkor fordulhat elő, ha indítás közben kikapcsolt a kijelző vagy megnyílt egy másik alkalmazás."),

        /**
         * Added only for the lost kind.
         */
        LOST_ADVICE(
            "Overheating, low memory or a driver bug can cause this.",
            "Причиной может быть перегрев, нехватка памяти или ошибка драйвера.",
            "Mögliche Ursachen sind Überhitzung, Speichermangel oder ein Treiberfehler.",
            "Przyczyną może być przegrzanie, brak pamięci lub błąd sterownika.",
            "Une surchauffe, un manque de mémoire ou un défaut du pilote peuvent provoquer ce problème.",
            "Il surriscaldamento, la memoria insufficiente o un errore del driver possono causare questo problema.",
            "El sobrecalentamiento, la falta de memoria o un error del controlador pueden causar este problema.",
            "Överhettning, minnesbrist eller ett drivrutinsfel kan orsaka detta.",
            "Tämän voivat aiheuttaa ylikuumeneminen, muistin loppuminen tai ajurivirhe.",
            "Oververhitting, onvoldoende geheugen of een fout in het stuurprogramma kan dit veroorzaken.",
            "Overophedning, hukommelsesmangel eller en driverfejl kan være årsagen.",
            "Superaquecimento, falta de memória ou um erro no driver podem causar isso.",
            "Příčinou může být přehřátí, nedostatek paměti nebo chyba ovladače.",
            "過熱、メモリ不足、ドライバーの不具合などが原因として考えられます。",
            "과열, 메모리 부족 또는 드라이버 오류가 원인일 수 있습니다.",
            "过热、内存不足或驱动程序错误都可能导致此问题。",
            "過熱、記憶體不足或驅動程式錯誤都可能導致此問題。",
            "ความร้อนสูง หน่วยความจำไม่พอ หรือข้อผิดพลาดของไดรเวอร์อาจทำให้เกิดปัญหานี้",
            "Overoppheting, for lite minne eller en driverfeil kan føre til dette.",
            "O sobreaquecimento, a falta de memória ou um erro no controlador podem causar este problema.",
            "Túlmelegedés, kevés szabad memória vagy illesztőprogram-hiba okozhatja ezt."),

        /**
         * Added only for SIGBUS native crashes, before REPORT.
         */
        BUS_ADVICE(
            "Check that the game files were not moved or deleted and that the storage is not full.",
            "Проверьте, что файлы игры не перемещены и не удалены, а память устройства не заполнена.",
            "Prüfe, ob alle Spieldateien noch am selben Ort sind und das Gerät noch freien Speicherplatz hat.",
            "Sprawdź, czy pliki gry są na swoim miejscu i czy na urządzeniu jest wolne miejsce.",
            "Vérifiez que les fichiers de jeu n'ont pas été déplacés ou supprimés et que le stockage n'est pas plein.",
            "Verificare che i file di gioco non siano stati spostati o cancellati e che la memoria non sia piena.",
            "Compruebe si los archivos del juego no se han movido o eliminado y si el almacenamiento no está lleno.",
            "Kontrollera att spelfilerna inte har flyttats eller raderats och att lagringen inte är full.",
            "Tarkista, ettei pelitiedostoja ole siirretty tai poistettu ja että tallennus ei ole täynnä.",
            "Controleer of de spelbestanden niet zijn verplaatst of verwijderd en of de opslagruimte niet vol is.",
            "Tjek, at spilfilerne ikke er flyttet eller slettet, og at lagringen ikke er fuld.",
            "Verifique se os arquivos do jogo não foram movidos ou excluídos e se o armazenamento não está cheio.",
            "Zkontrolujte, že soubory hry nebyly přemístěny nebo odstraněny a že úložiště není plná.",
            "ゲームファイルが移動または削除されていないか、ストレージに空きがあるか確認してください。",
            "게임 파일이 이동되거나 삭제되지 않았는지, 저장 공간이 충분한지 확인하세요.",
            "请检查游戏文件是否被移动或删除，以及存储空间是否充足。",
            "請檢查遊戲檔案是否遭到移動或刪除，以及儲存空間是否充足。",
            "ตรวจสอบว่าไฟล์เกมไม่ได้ถูกย้ายหรือลบ และมีพื้นที่จัดเก็บข้อมูลเพียงพอ",
            "Sjekk at spillfilene ikke ble flyttet eller slettet og at lagringen ikke er full.",
            "Verifique se os ficheiros do jogo continuam no mesmo local e se há espaço livre no armazenamento.",
            "Ellenőrizd, hogy a játékfájlok a helyükön vannak-e, és van-e szabad tárhely."),

        /**
         * Advice for unexplained stops, followed by REPORT_PLAIN.
         */
        UNKNOWN_ADVICE(
            "If it happens again, choose another renderer in the list below.",
            "Если это повторится, выберите другой рендерер в списке ниже.",
            "Wenn es wieder passiert, wähle einen anderen Renderer aus der Liste unten.",
            "Jeśli to się powtórzy, wybierz inny renderer z listy poniżej.",
            "Si le problème se reproduit, choisissez un autre moteur de rendu dans la liste ci-dessous.",
            "Se succede di nuovo, scegli un altro motore di rendering dall’elenco qui sotto.",
            "Si vuelve a ocurrir, elige otro motor de renderizado en la lista de abajo.",
            "Om det händer igen väljer du en annan renderare i listan nedan.",
            "Jos ongelma toistuu, valitse toinen renderöijä alla olevasta luettelosta.",
            "Kies bij herhaling een andere renderer uit de lijst hieronder.",
            "Hvis det sker igen, skal du vælge en anden renderingsmotor på listen nedenfor.",
            "Se acontecer novamente, escolha outro renderizador na lista abaixo.",
            "Pokud se to stane znovu, vyberte ze seznamu níže jiný způsob vykreslování.",
            "再発した場合は、下の一覧から別のレンダラーを選んでください。",
            "문제가 다시 발생하면 아래 목록에서 다른 렌더러를 선택하세요.",
            "如果问题再次出现，请在下方列表中选择另一款渲染器。",
            "如果問題再次發生，請在下方清單中選取另一個算繪引擎。",
            "หากเกิดขึ้นอีก ให้เลือกตัวเรนเดอร์อื่นในรายการด้านล่าง",
            "Hvis det skjer igjen, velger du en annen gjengiver i listen nedenfor.",
            "Se voltar a acontecer, escolha outro motor de renderização na lista abaixo.",
            "Ha újra előfordul, válassz másik renderelőt az alábbi listából."),

        /**
         * Heading above the advice bullets, shown only when there is advice.
         */
        ADVICE(
            "What you can do:",
            "Что можно сделать:",
            "Was du tun kannst:",
            "Co możesz zrobić:",
            "Ce que vous pouvez faire:",
            "Cosa puoi fare:",
            "Lo que puedes hacer:",
            "Vad du kan göra:",
            "Mitä voit tehdä:",
            "Wat je kunt doen:",
            "Hvad du kan gøre:",
            "O que você pode fazer:",
            "Co můžete udělat:",
            "対処方法",
            "해결 방법",
            "可尝试的操作：",
            "可嘗試的操作：",
            "สิ่งที่ทำได้:",
            "Hva du kan gjøre:",
            "O que você pode fazer:",
            "Amit megpróbálhatsz:"),

        /**
         * Heading for the details in both the dialog and report().
         */
        DETAILS(
            "Technical details",
            "Технические подробности",
            "Technische Details",
            "Szczegóły techniczne",
            "Détails techniques",
            "Dettagli tecnici",
            "Detalles técnicos",
            "Tekniska uppgifter",
            "Tekniset tiedot",
            "Technische gegevens",
            "Tekniske oplysninger",
            "Detalhes técnicos",
            "Technické podrobnosti",
            "技術的な詳細",
            "기술 세부 사항",
            "技术细节",
            "技术细节",
            "รายละเอียดทางเทคนิค",
            "Tekniske detaljer",
            "Detalhes técnicos",
            "Technikai részletek"),

        /**
         * Label of the neutral dialog button.
         */
        COPY(
            "Copy report",
            "Скопировать отчёт",
            "Bericht kopieren",
            "Kopiuj raport",
            "Copier le rapport",
            "Copia rapporto",
            "Copiar informe",
            "Kopiera rapport",
            "Kopioi raportti",
            "Rapport kopiëren",
            "Kopiér rapport",
            "Copiar relatório",
            "Kopírovat hlášení",
            "レポートをコピー",
            "보고서 복사",
            "复制报告",
            "複製報告",
            "คัดลอกรายงาน",
            "Kopier rapport",
            "Copiar relatório",
            "Jelentés másolása"),

        /**
         * Toast text after a successful copy.
         */
        COPIED(
            "Copied",
            "Скопировано",
            "Kopiert",
            "Skopiowano",
            "Copié",
            "Copiato",
            "Copiado",
            "Kopierat",
            "Kopioitu",
            "Gekopieerd",
            "Kopieret",
            "Copiado",
            "Zkopírováno",
            "コピーしました",
            "복사됨",
            "已复制",
            "已複製",
            "คัดลอกแล้ว",
            "Kopiert",
            "Copiado",
            "Másolva"),

        /**
         * Returned by start().
         */
        START(
            "Start",
            "Запустить",
            "Starten",
            "Uruchom",
            "Démarrer",
            "Avvia",
            "Iniciar",
            "Starta",
            "Käynnistä",
            "Starten",
            "Start",
            "Iniciar",
            "Spustit",
            "起動",
            "시작",
            "启动",
            "啟動",
            "เริ่มเกม",
            "Start",
            "Iniciar",
            "Indítás"),

        /**
         * Heading that launcherCard() puts before the short cause.
         */
        LAST_LAUNCHER(
            "Last launcher failure",
            "Последний сбой лаунчера",
            "Letzter Launcher-Fehler",
            "Ostatnia awaria programu uruchamiającego",
            "Dernière panne du lanceur",
            "Ultimo errore del programma di avvio",
            "Último fallo del iniciador",
            "Senaste felet i startprogrammet",
            "Käynnistimen viimeisin virhe",
            "Laatste fout in de launcher",
            "Seneste fejl i startprogrammet",
            "Última falha do inicializador",
            "Poslední chyba spouštěče",
            "前回のランチャーエラー",
            "최근 런처 오류",
            "上次启动器故障",
            "上次啟動器故障",
            "ข้อผิดพลาดล่าสุดของตัวเปิดเกม",
            "Siste feil i startprogrammet",
            "Última falha do iniciador",
            "Az indítóprogram legutóbbi hibája"),

        /**
         * Short cause for launcher crashes, shown after LAST_LAUNCHER.
         */
        LAUNCHER_SHORT(
            "error in the launcher",
            "ошибка лаунчера",
            "Fehler im Launcher",
            "błąd programu uruchamiającego",
            "erreur du lanceur",
            "errore nel programma di avvio",
            "error del iniciador",
            "fel i startprogrammet",
            "käynnistimen virhe",
            "fout in de launcher",
            "fejl i startprogrammet",
            "erro no inicializador",
            "chyba spouštěče",
            "ランチャーエラー",
            "런처 오류",
            "启动器错误",
            "啟動器錯誤",
            "ข้อผิดพลาดของตัวเปิดเกม",
            "feil i startprogrammet",
            "erro no iniciador",
            "hiba az indítóprogramban"),

        /**
         * Short cause for Java crashes.
         */
        JAVA_SHORT(
            "error in the port",
            "ошибка порта",
            "Fehler in der Portierung",
            "błąd portu",
            "erreur du port",
            "errore del port",
            "error del port",
            "fel i portningen",
            "porttausvirhe",
            "fout in de port",
            "fejl i porteringen",
            "erro no port",
            "chyba v portu",
            "移植版のエラー",
            "포트 오류",
            "移植版错误",
            "移植版錯誤",
            "ข้อผิดพลาดของพอร์ต",
            "feil i porteringen",
            "erro na adaptação",
            "hiba a portban"),

        /**
         * Short cause for native crashes; nativeCrash appends the signal label in parentheses when
         * there is one.
         */
        NATIVE_SHORT(
            "engine crash",
            "сбой движка",
            "Absturz der Spiel-Engine",
            "awaria silnika",
            "plantage du moteur",
            "arresto anomalo del motore",
            "fallo del motor",
            "spelmotorn kraschade",
            "pelimoottori kaatui",
            "game-engine gecrasht",
            "spilmotoren gik ned",
            "falha no motor do jogo",
            "pád herního enginu",
            "エンジンのクラッシュ",
            "엔진 비정상 종료",
            "引擎崩溃",
            "引擎當機",
            "เอนจินเกมขัดข้อง",
            "spillmotoren krasjet",
            "falha no motor do jogo",
            "a játékmotor összeomlott"),

        /**
         * Short cause for memory explanations.
         */
        MEMORY_SHORT(
            "not enough memory",
            "не хватило памяти",
            "zu wenig Arbeitsspeicher",
            "za mało pamięci",
            "pas assez de mémoire",
            "non abbastanza memoria",
            "No hay suficiente memoria.",
            "Inte tillräckligt med minne",
            "ei riittävästi muistia",
            "niet genoeg geheugen",
            "ikke nok hukommelse",
            "Não há memória suficiente",
            "nedostatečná paměť",
            "記憶力不足",
            "기억력이 부족하다",
            "没有足够的记忆",
            "記憶力不足",
            "ความจำไม่พอ",
            "ikke nok minne",
            "Não há memória suficiente",
            "Nincs elég memória."),

        /**
         * Short cause for ANR explanations.
         */
        ANR_SHORT(
            "not responding",
            "игра не отвечала",
            "Spiel reagierte nicht",
            "gra nie odpowiadała",
            "ne répondait plus",
            "non rispondeva",
            "no respondía",
            "svarade inte",
            "ei vastannut",
            "reageerde niet",
            "svarede ikke",
            "não respondia",
            "hra nereagovala",
            "応答なし",
            "응답 없음",
            "无响应",
            "沒有回應",
            "ไม่ตอบสนอง",
            "svarte ikke",
            "não respondia",
            "nem válaszolt"),

        /**
         * Short cause for heavy-load explanations.
         */
        RESOURCES_SHORT(
            "heavy load",
            "большая нагрузка",
            "hohe Auslastung",
            "duże obciążenie",
            "charge trop élevée",
            "carico eccessivo",
            "carga elevada",
            "hög belastning",
            "suuri kuormitus",
            "hoge belasting",
            "høj belastning",
            "carga excessiva",
            "vysoká zátěž",
            "高負荷",
            "높은 부하",
            "负载过高",
            "負載過高",
            "ภาระสูง",
            "høy belastning",
            "carga excessiva",
            "nagy terhelés"),

        /**
         * Short cause for unexplained stops.
         */
        UNEXPECTED_SHORT(
            "reason unknown",
            "причина неизвестна",
            "Ursache unbekannt",
            "nieznana przyczyna",
            "raison inconnue",
            "ragione sconosciuta",
            "razón desconocida",
            "Anledningen okänd",
            "Syynä ei tiedetä",
            "reden onbekend",
            "grund ukendt",
            "Razão desconhecida",
            "důvod neznámý",
            "原因不明",
            "이유는 알려지지 않았습니다.",
            "原因未知",
            "原因未知",
            "เหตุผลไม่ทราบ",
            "grunn ukjent",
            "Razão desconhecida",
            "az ok nem ismert"),

        /**
         * Short cause for refusals before the first frame.
         */
        REFUSED_SHORT(
            "could not start",
            "игра не запустилась",
            "Start fehlgeschlagen",
            "gra się nie uruchomiła",
            "n'a pas pu commencer",
            "non poteva iniziare",
            "no pudo comenzar",
            "kunde inte starta",
            "ei voinut aloittaa",
            "kon niet beginnen",
            "kunne ikke starte",
            "Não pôde começar",
            "nemohl začít",
            "起動できませんでした",
            "시작할 수 없었어요",
            "无法启动",
            "沒有開始",
            "ไม่สามารถเริ่ม",
            "kunne ikke starte",
            "Não pôde começar",
            "Nem lehetett elkezdeni."),

        /**
         * Short cause for refusals after the first frame.
         */
        STOPPED_SHORT(
            "game stopped",
            "игра остановилась",
            "Spiel beendet",
            "gra została zatrzymana",
            "jeu arrêté",
            "Il gioco si è fermato",
            "el juego se detuvo",
            "Spelet stoppades",
            "pelaaminen pysähtyi",
            "spel gestopt",
            "spil stoppet",
            "jogo parou",
            "Hra se zastavila",
            "ゲーム停止",
            "게임 중단",
            "游戏停止",
            "遊戲停止",
            "เกมหยุด",
            "Spillet stoppet",
            "jogo parou",
            "A játék megállt"),

        /**
         * Short cause for renderer failures other than lost.
         */
        RENDERER_SHORT(
            "renderer did not start",
            "рендерер не запустился",
            "Renderer konnte nicht starten",
            "renderer się nie uruchomił",
            "le rendu n'a pas démarré",
            "il renderer non è stato avviato",
            "el renderizado no se inició",
            "Renderer inte startat",
            "ei käynnistetty",
            "de renderer is niet gestart",
            "renderer ikke startet",
            "o renderizado não foi iniciado",
            "renderer nezačal",
            "レンダラーを起動できなかった",
            "렌더러 시작 실패",
            "渲染器未能启动",
            "算繪引擎未能啟動",
            "ตัวเรนเดอร์ไม่เริ่มทำงาน",
            "Renderer ikke startet",
            "o motor de renderização não arrancou",
            "a renderer nem indult"),

        /**
         * Short cause for renderer failures of kind lost.
         */
        LOST_SHORT(
            "graphics driver stopped responding",
            "видеодрайвер перестал отвечать",
            "Grafiktreiber reagierte nicht mehr",
            "sterownik graficzny przestał odpowiadać",
            "le pilote graphique a cessé de répondre",
            "il driver grafico ha smesso di rispondere",
            "el controlador gráfico dejó de responder",
            "grafikdrivrutinen slutade svara",
            "grafiikka-ajuri lakkasi vastaamasta",
            "het grafische stuurprogramma reageerde niet meer",
            "grafikdriveren holdt op med at svare",
            "o driver gráfico parou de responder",
            "ovladač grafiky přestal reagovat",
            "グラフィックスドライバーが応答しなくなりました",
            "그래픽 드라이버가 응답하지 않습니다",
            "图形驱动程序停止响应",
            "圖形驅動程式停止回應",
            "ไดรเวอร์กราฟิกหยุดตอบสนอง",
            "grafikkdriveren sluttet å svare",
            "o controlador gráfico deixou de responder",
            "a grafikus illesztőprogram nem válaszolt");

        /**
         * Named copies of each column; lookups go through words instead.
         */
        private final String english;
        private final String russian;
        private final String german;
        private final String polish;
        private final String french;
        private final String italian;
        private final String spanish;
        private final String swedish;
        private final String finnish;
        private final String dutch;
        private final String danish;
        private final String brazilian;
        private final String czech;
        private final String japanese;
        private final String korean;
        private final String chineseCn;
        private final String chineseTw;
        private final String thai;
        private final String norwegian;
        private final String portuguese;
        private final String hungarian;
        /**
         * Translations in constructor order. Texts.column must return an index into this order,
         * from 0 for english to 20 for hungarian.
         */
        private final String[] words;

        /**
         * Every constant must pass exactly 21 strings in the fixed language order; an argument in
         * the wrong position shows one language's text under another.
         */
        Text(String english, String russian, String german, String polish, String french, String italian,
                String spanish, String swedish, String finnish, String dutch, String danish, String brazilian,
                String czech, String japanese, String korean, String chineseCn, String chineseTw, String thai,
                String norwegian, String portuguese, String hungarian) {
            this.english = english;
            this.russian = russian;
            this.german = german;
            this.polish = polish;
            this.french = french;
            this.italian = italian;
            this.spanish = spanish;
            this.swedish = swedish;
            this.finnish = finnish;
            this.dutch = dutch;
            this.danish = danish;
            this.brazilian = brazilian;
            this.czech = czech;
            this.japanese = japanese;
            this.korean = korean;
            this.chineseCn = chineseCn;
            this.chineseTw = chineseTw;
            this.thai = thai;
            this.norwegian = norwegian;
            this.portuguese = portuguese;
            this.hungarian = hungarian;
            this.words = new String[] {english, russian, german, polish, french, italian, spanish, swedish,
                    finnish, dutch, danish, brazilian, czech, japanese, korean, chineseCn, chineseTw, thai,
                    norwegian, portuguese, hungarian};
        }

        String get(Context context, Object... args) {
            // Without arguments the text is returned as stored, so a literal % is harmless. With
            // arguments it goes through String.format with Locale.ROOT, where a literal percent
            // sign must be written %% and surplus arguments are ignored.
            String word = words[Texts.column(context)];
            return args.length == 0 ? word : String.format(Locale.ROOT, word, args);
        }
    }

    /**
     * Copy of the fields of one ApplicationExitInfo record that game() needs; it is created only
     * through find().
     */
    private static final class Exit {
        final int reason;
        /**
         * For REASON_SIGNALED this is the signal number, for a self exit the exit code; game() and
         * normal() read it that way.
         */
        final int status;
        /**
         * Process importance at exit; normal() uses it for reasons that have no fixed verdict.
         */
        final int importance;
        final long time;
        /**
         * Memory at exit in KiB; 0 when Android did not record it, in which case addDetails leaves
         * the line out.
         */
        final long pss;
        final long rss;
        final String description;
        /**
         * Not final because it is set only for native crashes on API 31 and later, and stays null
         * if reading the trace fails.
         */
        Tombstone tombstone;

        private Exit(ApplicationExitInfo info) {
            reason = info.getReason();
            status = info.getStatus();
            importance = info.getImportance();
            time = info.getTimestamp();
            pss = info.getPss();
            rss = info.getRss();
            description = info.getDescription();
            if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The trace stream is closed by try-with-resources. Read or parse failures are
                // logged and leave tombstone null, so a bad trace never stops the Exit from being
                // built.
                try (InputStream traceInputStream = info.getTraceInputStream()) {
                    tombstone = Tombstone.read(traceInputStream);
                } catch (IOException | RuntimeException error) {
                    Log.w("Launcher", "tombstone", error);
                }
            }
        }

        /**
         * Looks at up to 16 exit records of this package for pid and returns the first whose time
         * is at or after since and whose process name matches, or null. A pid of 0 asks Android
         * for records of any pid, leaving time and name to decide. Query failures are logged and
         * give null.
         */
        static Exit find(Context context, long since, int pid, String processName) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            try {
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

        /**
         * Decides whether Android's record explains the stop as ordinary: a self exit with status
         * 0, a user or package action, or a background process. Crashes, ANRs and initialization
         * failures never count as normal.
         */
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
                // Example: a low-memory kill at IMPORTANCE_FOREGROUND (100) is not normal and is
                // reported; the same kill at IMPORTANCE_CACHED (400) is normal and gives null.
                // IMPORTANCE_TOP_SLEEPING (325) is reported even though it is above
                // IMPORTANCE_SERVICE (300).
                default:
                    // Background processes count as a normal exit, except a sleeping top process.
                    return importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE
                        && importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING;
            }
        }

        /**
         * Adds Android's facts under "Android ..." keys. Zero memory values are left out, and a
         * parsed tombstone adds its own lines last.
         */
        void addDetails(StringBuilder builder) {
            addTime(builder, "Android exit time", time);
            add(builder, "Android reason code", reason);
            add(builder, "Android exit status", status);
            add(builder, "Android importance", importance);
            add(builder, "Android description", description);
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
