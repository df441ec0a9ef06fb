package org.elranix.port.launcher;

import android.app.ActivityManager;
import android.app.AlertDialog;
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
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/// Explanations for failures, with technical detail kept below them.
final class Failure extends IOException {

    /**
     * One failure ready for display. The key identifies the failure for the "already shown"
     * record, and renderer is set only for renderer failures.
     */
    static final class Explanation {
        final String title;
        final String cause;
        /// Shown on the launcher card.
        final String shortCause;
        final String[] advice;
        final String details;
        final String key;
        final RendererFailure renderer;

        Explanation(String title, String cause, String shortCause,
                String[] advice, String details, String key,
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

    /// True only when a running process has both the given pid and process name.
    private static boolean stillRunning(Context context, long pid, String process) {
        if (pid <= 0 || process == null) return false;
        ActivityManager activities = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            List<ActivityManager.RunningAppProcessInfo> running = activities.getRunningAppProcesses();
            if (running != null) for (ActivityManager.RunningAppProcessInfo candidate : running) {
                // Both the pid and the name must match, because a pid can be reused by an
                // unrelated process.
                if (candidate.pid == pid && process.equals(candidate.processName)) return true;
            }
        } catch (RuntimeException e) {
            Log.w("Launcher", "running processes", e);
        }
        return false;
    }

    private static Explanation javaCrash(Context context, boolean play, StringBuilder details, String key) {
        return explain(context, Text.GAME_TITLE, Text.JAVA_SHORT,
                Text.JAVA_CAUSE.get(context, phase(context, play)), details, key, null, Text.REPORT);
    }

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
            // An unlisted positive signal gets generic wording with its number. Zero or less means
            // no signal is known, so it adds no name, no "Signal" detail line and no parentheses
            // in the short cause.
            cause = signal > 0 ? Text.SIGNAL : Text.NATIVE_UNSPECIFIED;
            signalName = signal > 0 ? Text.SIGNAL.get(context, signal) : "";
        }
        if (signal > 0) add(details, "Signal", signal);
        String shortCause = Text.NATIVE_SHORT.get(context)
                + (signalName.isEmpty() ? "" : " (" + signalName + ")");
        return new Explanation(Text.GAME_TITLE.get(context),
                Text.NATIVE_CAUSE.get(context, phase(context, play), cause.get(context, signal)),
                shortCause,
                advice(context, signal == OsConstants.SIGBUS
                        ? new Text[] { Text.BUS_ADVICE, Text.REPORT } : new Text[] { Text.REPORT }),
                details.toString(), key, null);
    }

    private static String phase(Context context, boolean play) {
        return (play ? Text.DURING_PLAY : Text.DURING_START).get(context);
    }

    private static Explanation memory(Context context, StringBuilder details, String key, long footprint) {
        // The footprint is divided by 1024 and rounded, but never shown below 1. For example, 300
        // gives 1 and 1536 gives 2. A footprint of zero or less uses the generic memory wording.
        String cause = footprint > 0
                ? Text.MEMORY_ESTIMATE.get(context, Math.max(1L, Math.round(footprint / 1024.0)))
                : Text.MEMORY_CAUSE.get(context);
        return explain(context, Text.MEMORY_TITLE, Text.MEMORY_SHORT, cause,
                details, key, null, Text.MEMORY_ADVICE);
    }

    private static Explanation anr(Context context, StringBuilder details, String key) {
        return explain(context, Text.ANR_TITLE, Text.ANR_SHORT, Text.ANR_CAUSE.get(context),
                details, key, null, Text.ANR_ADVICE, Text.REPORT);
    }

    private static Explanation resources(Context context, StringBuilder details, String key) {
        return explain(context, Text.RESOURCES_TITLE, Text.RESOURCES_SHORT,
                Text.RESOURCES_CAUSE.get(context), details, key, null, Text.RESOURCES_ADVICE);
    }

    private static Explanation unexpected(Context context, StringBuilder details, String key, boolean play) {
        String cause = (play ? Text.UNEXPECTED_PLAY : Text.UNEXPECTED_CAUSE).get(context);
        // The legacy sentence is added only for start-up failures below API 30.
        if (!play && Build.VERSION.SDK_INT < 30) cause += " " + Text.LEGACY_CAUSE.get(context);
        return explain(context, Text.UNEXPECTED_TITLE, Text.UNEXPECTED_SHORT,
                cause, details, key, null, Text.UNKNOWN_ADVICE, Text.REPORT_PLAIN);
    }

    private static Explanation renderer(Context context, Spec spec, RendererFailure failure,
            StringBuilder details, String key) {
        Spec.Mode mode = spec.mode(failure.renderer);
        // Falls back to the raw renderer id when the spec has no matching mode. An empty name is
        // shown as "?".
        String rendererName = mode != null ? Texts.of(context, mode.title) : failure.renderer;
        if (rendererName.isEmpty()) rendererName = "?";
        addTime(details, "Renderer failure", failure.time);
        add(details, "Failed renderer", failure.renderer);
        add(details, "Renderer failure kind", failure.kind);
        // Negative values are left out, while zero is still recorded.
        if (failure.sincePresent >= 0) add(details, "Since first frame (ms)", failure.sincePresent);
        add(details, "Raw reason", failure.reason);
        // A "lost" renderer is explained before the reason is parsed, so its reason text does not
        // affect the wording.
        if ("lost".equals(failure.kind)) {
            return explain(context, Text.LOST_TITLE, Text.LOST_SHORT,
                    Text.LOST_CAUSE.get(context, rendererName), details, key, failure,
                    Text.RENDERER_ADVICE, Text.LOST_ADVICE, Text.REPORT);
        }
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
        // first regex drops a leading "... vulkan driver (x):" prefix, so words before it cannot
        // match a keyword below. The panvk rewrite removes the word "library", so that message
        // reaches VULKAN_GPU through "panvk" and "identity" instead of VULKAN_LOAD.
        String value = reason.toLowerCase(Locale.ROOT)
                .replaceFirst("^[^:]*\\bvulkan driver(?: \\([^)]*\\))?(?:\\s*:\\s*|\\s+)", "")
                .replace("the panvk library is not the one in use", "panvk identity mismatch");
        // Checks run top to bottom and the first match wins, so order matters. For example,
        // "window config" must be tested before the plain "window" in the WINDOW rule.
        if (has(value, "qa switch")) return Text.TEST_SWITCH;
        if (has(value, "opengl es 3.1", "eglcreatecontext")) return Text.GLES_VERSION;
        if (has(value, "eglgetdisplay", "eglinitialize", "eglchooseconfig", "window config")) return Text.GLES_SETUP;
        if (has(value, "surface", "swapchain", "eglmakecurrent", "window")) return Text.WINDOW;
        if (has(value, "library", "vkcreateinstance", "1.0 instance", "function", "unavailable", "libvulkan.so")) return Text.VULKAN_LOAD;
        if (has(value, "no gpu", "identity", "turnip", "panvk", "not a qualcomm gpu", "not an arm gpu")) return Text.VULKAN_GPU;
        if (has(value, "vkcreatedevice", "queue")) return Text.VULKAN_DEVICE;
        // Memory words are tested last among the specific cases, so a message that also names a
        // surface or the loader is sorted by that earlier rule.
        if (has(value, "memory", "ring buffer", "out_of", "uniform, staging and stream buffers", "placeholder textures")) return Text.VIDEO_MEMORY;
        return Text.DRIVER_OTHER;
    }

    private static boolean has(String value, String... parts) {
        for (String part : parts) if (value.contains(part)) return true;
        return false;
    }

    private static Explanation explain(Context context, Text title, Text shortCause,
            String cause, StringBuilder details, String key, RendererFailure renderer, Text... advice) {
        return new Explanation(title.get(context), cause, shortCause.get(context), advice(context, advice), details.toString(), key, renderer);
    }

    private static String[] advice(Context context, Text[] keys) {
        String[] texts = new String[keys.length];
        for (int i = 0; i < keys.length; i++) texts[i] = keys[i].get(context);
        return texts;
    }

    private static void readVersion(Context context, Properties details) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            details.setProperty("version", RendererFailure.line(info.versionName, 100));
            // getLongVersionCode exists from API 28. Older releases only have the int field.
            details.setProperty("versionCode", Long.toString(Build.VERSION.SDK_INT >= 28
                    ? info.getLongVersionCode() : info.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("Launcher", "failure version", e);
        }
    }

    private static void addVersion(StringBuilder details, Properties failure) {
        add(details, "Version", failure.getProperty("version"));
        add(details, "Version code", failure.getProperty("versionCode"));
    }

    private static void addTime(StringBuilder details, String key, long time) {
        // A time of zero or less counts as absent.
        if (time > 0) add(details, key, DateFormat.getDateTimeInstance().format(new Date(time)));
    }

    private static void add(StringBuilder details, String key, Object value) {
        // Null or empty values add no line. Newlines go only between entries, so there is never a
        // leading or trailing one.
        if (value == null || value.toString().isEmpty()) return;
        if (details.length() != 0) details.append('\n');
        details.append(key).append(": ").append(value);
    }

    static String launcherCard(Context context, Explanation failure) {
        return Text.LAST_LAUNCHER.get(context) + " \u00b7 " + failure.shortCause;
    }

    /// Keys carrying a ":qa:" marker get their own slot, suffixed by the text after it.
    private static String seenSlot(String game, Explanation failure) {
        int marker = failure.key.indexOf(":qa:");
        // ":qa:" is four characters long. A key "x:qa:gpu" for game "g" uses slot "g.gpu", so
        // marked failures never overwrite the ordinary slot for the game.
        return marker >= 0 ? game + "." + failure.key.substring(marker + 4) : game;
    }

    static boolean unseen(Context context, String game, Explanation failure) {
        // A null failure is never unseen. Any other failure stays unseen until shown() stores this
        // exact key in its slot.
        return failure != null && !failure.key.equals(
                State.get(context, "failures-shown", seenSlot(game, failure), ""));
    }

    static void shown(Context context, String game, Explanation failure) {
        State.put(context, "failures-shown", seenSlot(game, failure), failure.key);
    }

    /// True for renderer failures covered by the rules and not yet answered.
    static boolean rendererOffer(Explanation failure) {
        return failure.renderer != null && failure.renderer.inRules && !failure.renderer.answered;
    }

    static AlertDialog.Builder dialog(Context context, Ui ui, Explanation failure, String consequence) {
        ScrollView scroll = new ScrollView(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(ui.dp(24), ui.dp(12), ui.dp(24), ui.dp(12));
        scroll.addView(content);
        content.addView(ui.label(failure.cause, 16, ui.text));
        if (failure.advice.length != 0) {
            addLabel(content, ui, Text.ADVICE.get(context), 14, ui.text);
            for (String advice : failure.advice) {
                content.addView(ui.label("\u2022 " + advice, 14, ui.text));
            }
        }
        if (consequence != null) addLabel(content, ui, consequence, 14, ui.text);
        addLabel(content, ui, Text.DETAILS.get(context), 14, ui.muted);
        TextView details = ui.label(failure.details, 12, ui.muted);
        // Selectable so that parts of the details can be copied by hand.
        details.setTextIsSelectable(true);
        content.addView(details);
        return ui.dialog().setTitle(failure.title)
                .setView(scroll)
                .setNeutralButton(Text.COPY.get(context), null);
    }

    private static void addLabel(LinearLayout content, Ui ui, String text, int size, int color) {
        TextView label = ui.label(text, size, color);
        label.setPadding(0, ui.dp(12), 0, ui.dp(2));
        content.addView(label);
    }

    static String start(Context context) {
        return Text.START.get(context);
    }

    static void bindCopy(AlertDialog dialog, Runnable task) {
        // getButton returns null until the dialog is shown, so call this after show(). Replacing
        // the listener also keeps the dialog open after a copy.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> task.run());
    }

    static void copied(Context context, boolean copied) {
        Toast.makeText(context, copied ? Text.COPIED.get(context)
                : Texts.t(context, 170), Toast.LENGTH_SHORT).show();
    }
}
