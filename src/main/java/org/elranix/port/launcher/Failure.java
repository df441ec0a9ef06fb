package org.elranix.port.launcher;

import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.system.OsConstants;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * As an IOException it can pass through I/O code paths unchanged; code holds one of the constants
 * below.
 */
final class Failure extends IOException {

    static final class Explanation {
        final String title;
        final String cause;
        final String shortCause;
        final String[] advice;
        final String details;
        final String key;
        final RendererFailure renderer;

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

        String report(Context context) {
            return title + "\n" + cause + "\n" + Text.DETAILS.get(context) + "\n" + details;
        }
    }

    static Explanation game(Context context, Spec spec, Spec.Distribution selected) {
        Properties data = State.read(context, State.launch(selected.id));
        String build = Launch.build(context);
        // A record from another build or a launch that never reached "started" is not explained,
        // so stale files from an earlier install stay silent.
        if (!build.equals(data.getProperty("build")) || !"1".equals(data.getProperty("started"))) {
            return null;
        }
        long time = State.getLong(data, "time", 0);
        long pid = State.getLong(data, "pid", 0);
        boolean presented = Launch.reachedFrame(context, selected, data);
        String process = data.getProperty("process", Launch.process(context, selected));
        String override = property("debug.port.qa_exit");
        boolean synthetic = "low_memory".equals(override)
                || "anr".equals(override)
                || "resources".equals(override)
                || "unknown".equals(override)
                ;
        // The report key ties one explanation to one launch; QA overrides add a suffix so a
        // synthetic report never shares a key with the real one.
        String reportKey = selected.id
                + ":" + build
                + ":" + time
                + ":" + pid
                + (synthetic ? ":qa:" + override : "");
        StringBuilder details = new StringBuilder();
        Properties version = new Properties();
        readVersion(context, version);
        addVersion(details, version);
        addTime(details, "Started", time);
        add(details, "Distribution", selected.id);
        add(details, "Renderer", data.getProperty("renderer"));
        add(details, "Process", process);
        if (pid > 0) {
            add(details, "PID", pid);
        }
        // A value stored by recordGameCrash wins over the frame check, since it was taken at the
        // moment of the Java failure.
        if (data.containsKey("javaPresented")) {
            presented = "1".equals(data.getProperty("javaPresented"));
        }
        add(details, "First frame presented", presented);
        if (synthetic) {
            add(details, "QA override", override);
            switch (override) {
                case "low_memory":
                    return memory(context, details, reportKey, 0);
                case "anr":
                    return anr(context, details, reportKey);
                case "resources":
                    return resources(context, details, reportKey);
                default:
                    return unexpected(context, details, reportKey, false);
            }
        }
        String status = data.getProperty("exit");
        // Exit status "0" is a clean exit and needs no explanation, even if other markers exist.
        if ("0".equals(status)) {
            return null;
        }
        // Renderer failures are checked before refusals and process exit reasons, so they take
        // precedence over both.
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
        String refusal = Launch.refusal(data, build);
        if (refusal != null) {
            addTime(details, "Refused", State.getLong(data, "failedTime", 0));
            add(details, "Reason", refusal);
            return explain(
                    context,
                    presented ? Text.GAME_TITLE : Text.REFUSED_TITLE,
                    presented ? Text.STOPPED_SHORT : Text.REFUSED_SHORT,
                    refusal,
                    details,
                    reportKey,
                    null);
        }
        String java = data.getProperty("javaCrash");
        int signal = Launch.fatalSignal(State.folder(context), selected.id, pid, time);
        // ApplicationExitInfo exists only from Android R, and matching needs a start time and
        // process name; otherwise exit stays null and the marker files decide.
        Exit exit = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && time > 0
                && process != null
                ? Exit.find(context, time, (int) pid, process)
                : null;
        if (exit != null && exit.normal()) {
            return null;
        }
        if (status != null) {
            add(details, "Game exit code", status);
        }
        if (java != null) {
            addTime(details, "Java failure", State.getLong(data, "javaTime", 0));
            add(details, "Exception", java);
            add(details, "Message", data.getProperty("javaMessage"));
            add(details, "Wrapped in", data.getProperty("javaWrapper"));
        }
        if (exit != null) {
            exit.addDetails(details);
            switch (exit.reason) {
                case ApplicationExitInfo.REASON_SIGNALED:
                    // A signal with no native marker but a recorded Java failure is the runtime
                    // ending the process after that exception.
                    if (signal == 0 && java != null) {
                        return javaCrash(context, presented, details, reportKey);
                    }
                    // A plain kill or terminate without a native marker is judged by the checks below.
                    if (signal == 0
                            && (exit.status == OsConstants.SIGKILL || exit.status == OsConstants.SIGTERM)) {
                        break;
                    }
                    // The native marker's signal is preferred over the status the system reports.
                    return nativeCrash(context, presented, signal == 0 ? exit.status : signal, details, reportKey);
                case ApplicationExitInfo.REASON_LOW_MEMORY:
                    // PSS is preferred; RSS is used only when PSS is zero or negative.
                    return memory(context, details, reportKey, exit.pss > 0 ? exit.pss : exit.rss);
                case ApplicationExitInfo.REASON_CRASH:
                    return javaCrash(context, presented, details, reportKey);
                case ApplicationExitInfo.REASON_CRASH_NATIVE:
                    return nativeCrash(context, presented,
                            exit.status > 0 && exit.status <= 64 ? exit.status : signal, details, reportKey);
                case ApplicationExitInfo.REASON_ANR:
                    return anr(context, details, reportKey);
                case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                    return resources(context, details, reportKey);
                default:
                    break;
            }
        }
        if (java != null) {
            return javaCrash(context, presented, details, reportKey);
        }
        if (signal != 0) {
            addTime(details, "Native marker modified", Launch.crashFile(State.folder(context), selected.id).lastModified());
            return nativeCrash(context, presented, signal, details, reportKey);
        }
        // With no PID and a start under a minute ago (60,000 ms), the game may still be starting,
        // so it is not yet judged to have failed.
        boolean quickFailure = pid <= 0 && System.currentTimeMillis() - time < 60_000;
        // Without a status or an exit record, a failure is reported only if no frame was shown and
        // the process is no longer running.
        if (status != null || exit != null || !presented && !quickFailure && !stillRunning(context, pid, process)) {
            return unexpected(context, details, reportKey, presented);
        }
        return null;
    }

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

    private static final String SEEN = "failures-shown";

    final int code;
    final String detail;
    final long required;
    final long available;

    /**
     * -1 for required and available means the sizes are unknown.
     */
    Failure(int code, String detail) {
        this(code, detail, -1, -1);
    }

    Failure(int code, String detail, long required, long available) {
        super("launcher failure " + code + (detail == null ? "" : ": " + detail));
        this.code = code;
        this.detail = detail;
        this.required = required;
        this.available = available;
    }

    /**
     * An existing Failure passes through unchanged. Other errors are classified by message text:
     * no-space becomes FULL without detail, permission or read-only becomes READ_ONLY, and
     * everything else becomes IO with the message or, if none, the exception's text.
     */
    static Failure of(Throwable cause) {
        if (cause instanceof Failure) {
            return (Failure) cause;
        }
        String message = cause.getMessage();
        if (message != null && (message.contains("ENOSPC") || message.contains("No space left"))) {
            return new Failure(FULL, null);
        }
        if (message != null && (message.contains("EACCES")
                || message.contains("EROFS")
                || message.contains("Permission denied"))) {
            return new Failure(READ_ONLY, message);
        }
        return new Failure(IO, message == null ? cause.toString() : message);
    }

    private static String property(String name) {
        try {
            // Any reflection or runtime failure yields an empty string, which matches no QA value.
            return (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class)
                    .invoke(null, name);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    static void qaLauncherCrash() {
        if ("launcher".equals(property("debug.port.qa_crash"))) {
            throw new RuntimeException("QA launcher crash");
        }
    }

    private static final String LAUNCHER_CRASH = "launcher-crash";
    private static final int MAX_CRASH_BYTES = 4096;
    private static boolean handlerInstalled;

    static synchronized void installLauncherHandler(Context context) {
        // Installing is done once per process; a second call would wrap the handler around itself.
        if (handlerInstalled) {
            return;
        }
        // The application context and version are captured now, so the handler does no setup while
        // the process is crashing.
        Context app = context.getApplicationContext();
        Properties version = new Properties();
        readVersion(app, version);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Object lock = new Object();
        // Only the first uncaught exception is recorded, even when several threads fail at once.
        boolean[] recorded = new boolean[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> {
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
                // The previous handler always runs afterwards, so the platform's normal crash
                // handling still ends the process.
                if (previous != null) {
                    previous.uncaughtException(thread, exception);
                }
            }
        });
        handlerInstalled = true;
    }

    private static void recordLauncherCrash(
            Context app,
            Properties version,
            Thread thread,
            Throwable exception) {
        State.update(app, LAUNCHER_CRASH, data -> {
            // Clearing first ensures no field from an earlier crash, such as "wrapper", survives
            // into this record.
            data.clear();
            data.putAll(version);
            data.setProperty("time", Long.toString(System.currentTimeMillis()));
            data.setProperty("pid", Integer.toString(android.os.Process.myPid()));
            data.setProperty("thread", RendererFailure.line(thread.getName(), 100));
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
            for (int position = 0; position < Math.min(stack.length, 15); position++) {
                if (position != 0) {
                    trace.append('\n');
                }
                trace.append(RendererFailure.line(stack[position].toString(), 200));
            }
            data.setProperty("stack", trace.toString());
            // Trim the stack first, then the message, until the stored record fits.
            while (storedSize(data) > MAX_CRASH_BYTES) {
                String key = data.getProperty("stack").isEmpty() ? "message" : "stack";
                String value = data.getProperty(key);
                if (value.isEmpty()) {
                    break;
                }
                int newline = value.lastIndexOf('\n');
                data.setProperty(key, value.substring(0, newline >= 0 ? newline : value.length() / 2));
            }
        });
    }

    private static Throwable rootCause(Throwable exception) {
        Throwable root = exception;
        // The walk stops after 16 causes or at a self-referencing cause, so a cyclic chain cannot
        // loop forever.
        for (int depth = 0; depth < 16
                && root.getCause() != null
                && root.getCause() != root; depth++) {
            root = root.getCause();
        }
        return root;
    }

    private static int storedSize(Properties data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            data.store(bytes, null);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        return bytes.size();
    }

    static void recordGameCrash(
            Context context,
            String id,
            Throwable exception,
            boolean presented) {
        Throwable cause = rootCause(exception);
        StackTraceElement[] stack = cause.getStackTrace();
        String place = stack.length == 0 ? "" : " at " + stack[0];
        // This merges into the existing launch record rather than replacing it, keeping "build",
        // "started" and the other launch fields that game() relies on.
        State.update(context, State.launch(id), data -> {
            data.setProperty("javaCrash", cause.getClass().getName() + place);
            data.setProperty("javaMessage", RendererFailure.line(cause.getMessage(), 512));
            if (cause != exception) {
                data.setProperty("javaWrapper", RendererFailure.line(
                        exception.getClass().getName() + ": " + exception.getMessage(),
                        300));
            }
            // The flag is set if the caller saw a frame or the record already shows one.
            data.setProperty("javaPresented",
                    presented || Launch.reachedFrame(context, id, data) ? "1" : "0");
            data.setProperty("javaTime", Long.toString(System.currentTimeMillis()));
        });
    }

    static Explanation launcher(Context context) {
        Properties data = State.read(context, LAUNCHER_CRASH);
        String time = data.getProperty("time", "");
        if (time.isEmpty() || !data.containsKey("exception")) {
            return null;
        }
        Properties version = new Properties();
        readVersion(context, version);
        // A crash recorded by a different versionCode is ignored, so an update does not show an
        // old launcher crash.
        if (!version.getProperty("versionCode", "").equals(data.getProperty("versionCode", ""))) {
            return null;
        }
        StringBuilder details = new StringBuilder();
        addVersion(details, data);
        addTime(details, "Time", State.getLong(data, "time", 0));
        add(details, "PID", data.getProperty("pid"));
        add(details, "Thread", data.getProperty("thread"));
        add(details, "Exception", data.getProperty("exception"));
        add(details, "Message", data.getProperty("message"));
        add(details, "Wrapped in", data.getProperty("wrapper"));
        add(details, "Stack", data.getProperty("stack"));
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
}
