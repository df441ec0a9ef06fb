package org.elranix.port.launcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * The game activity's link to the launcher: resolves which distribution is running, prepares the
 * environment the native port reads, records launch progress and failures, and returns to the
 * launcher when the game ends.
 */
public final class Launch {

    public static final String EXTRA_SKIP_INTRO = "skipIntro";
    public static final String EXTRA_RENDERER = "renderer";

    /** Intent extra naming the distribution to launch or show. */
    public static final String EXTRA_DISTRIBUTION = "launcher.distribution";

    /** Intent extra asking the launcher to play the named distribution right away. */
    public static final String EXTRA_PLAY = "launcher.play";

    private static volatile boolean migrated;
    private static volatile String monitoredDistribution;
    private static volatile long presentedAt;

    /** The choice keys {@link #adopt} may carry over. */
    private static final Pattern ADOPTABLE =
            Pattern.compile("(part|option|intro|renderer)\\.[a-z0-9_.]+|last");

    private final Activity activity;
    private final Spec spec;
    private final Spec.Distribution distribution;

    private boolean reached;
    // Set when an archive part could not be offered to the port; see #archiveProblem.
    private boolean archiveUnavailable;

    private Launch(Activity activity, Spec spec, Spec.Distribution distribution) {
        this.activity = activity;
        this.spec = spec;
        this.distribution = distribution;
    }

    /** Sets up the launch for a port activity and exports its environment. */
    public static Launch attach(Activity activity) {
        Spec spec = Spec.get(activity);
        migrate(activity, PortHooks.of(activity));
        Spec.Distribution distribution = distributionOf(activity, spec);

        Launch launch = new Launch(activity, spec, distribution);
        // monitor() runs before the environment is exported, so the launch record is current when
        // the native port starts reading it.
        monitor(activity.getApplicationContext(), distribution, launch.renderer());
        launch.environment();

        return launch;
    }

    /** Which distribution this is: by intent extra, else by activity class, else the first one. */
    private static Spec.Distribution distributionOf(Activity activity, Spec spec) {
        // The intent extra wins. An unknown name falls through to matching by activity class.
        String name = activity.getIntent() != null
                ? activity.getIntent().getStringExtra(EXTRA_DISTRIBUTION) : null;
        Spec.Distribution found = name != null ? spec.distribution(name) : null;
        if (found == null) {
            String self = activity.getClass().getName();
            for (Spec.Distribution d : spec.distributions) {
                if (d.activity.equals(self)) {
                    found = d;
                    break;
                }
            }
        }
        // Falls back to the first distribution, so the spec must list at least one.
        return found != null ? found : spec.distributions.get(0); // safe default
    }

    /**
     * Records this process in the launch record and installs, once per process, an uncaught
     * exception handler that records Java crashes of the game.
     */
    private static synchronized void monitor(Context context, Spec.Distribution distribution,
            String renderer) {
        String id = distribution.id;
        File state = State.folder(context);
        String pid = Integer.toString(android.os.Process.myPid());
        String build = build(context);

        // A new build or a different process starts a fresh launch record.
        Properties launch = State.read(context, State.launch(id));
        // A launch record with no pid counts as this process, so the record written by start()
        // before the game process exists is kept. Only a different build stamp or a pid from
        // another process resets it.
        if (!build.equals(launch.getProperty("build"))
                || !pid.equals(launch.getProperty("pid", pid))) {
            recordStart(state, id, build, renderer);
        }

        boolean first = monitoredDistribution == null;
        monitoredDistribution = id;
        if (first) {
            Thread.UncaughtExceptionHandler outer = Thread.getDefaultUncaughtExceptionHandler();
            // The handler is installed once per process. Later attach() calls only move
            // monitoredDistribution, so a crash is recorded under the distribution attached last.
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                try {
                    // The distribution monitored at the time of the crash.
                    Failure.recordGameCrash(context, monitoredDistribution, error, presentedAt != 0);
                } finally {
                    if (outer != null) {
                        outer.uncaughtException(thread, error);
                    }
                }
            });
        }

        String process = process(context, distribution);
        State.update(state, State.launch(id), prefs -> {
            prefs.setProperty("pid", pid);
            if (process != null) {
                prefs.setProperty("process", process);
            }
        });
    }

    /** Stores the renderer actually used by the running process and exports it. */
    public void recordRenderer(String resolved) {
        State.put(activity, State.launch(distribution.id), "renderer", resolved);
        set("PORT_RENDERER", resolved);
    }

    public String distribution() {
        return distribution.id;
    }

    /** A message when an archive part could not be mounted for this launch, otherwise null. */
    public String archiveProblem() {
        return archiveUnavailable ? Texts.t(activity, 251) : null;
    }

    public String language() {
        return language(activity);
    }

    public static String language(Context context) {
        return Texts.language(context);
    }

    /** The language chosen by the user, or null for automatic. */
    public String chosenLanguage() {
        // An empty stored value means the language is chosen automatically.
        String chosen = State.read(activity, "choices").getProperty("language", "");
        return chosen.isEmpty() ? null : chosen;
    }

    public String renderer() {
        return activity.getIntent().getStringExtra(EXTRA_RENDERER);
    }

    /** Whether the chosen mode reads a texture cache in formats this device does not support. */
    public boolean mightNeedTextureConversion() {
        // Without a renderer extra, the spec's default mode is used.
        String key = renderer() != null ? renderer() : spec.defaultMode;
        Spec.Mode mode = spec.mode(key);
        // Boolean.FALSE.equals keeps an unknown (null) answer from TextureFormats.supports from
        // counting as needing conversion.
        return mode != null && distribution.readsCache(mode)
                && Boolean.FALSE.equals(TextureFormats.supports(
                        textureCaps(activity, mode, Gpu.get(activity)), spec.formats(distribution)));
    }

    /**
     * Whether a QA build was started with the "qa_no_bc" extra, asking it to behave as a device
     * without BC texture support.
     */
    public static boolean qaNoBc(Context context) {
        return context instanceof Activity
                && qaBuild(context)
                && (((Activity) context).getIntent() != null)
                && ((Activity) context).getIntent().getBooleanExtra("qa_no_bc", false);
    }

    /** Debuggable builds and builds whose version name contains "-dev". */
    private static boolean qaBuild(Context context) {
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null && versionName.contains("-dev");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The texture formats available to the mode, with the low 16 bits cleared under qaNoBc. */
    static Long textureCaps(Context context, Spec.Mode mode, Gpu gpu) {
        if (mode == null) {
            return null;
        }
        Long caps = mode.vulkanKind()
                ? TextureFormats.vulkan(Probe.report(context), mode.driverKey())
                : (gpu != null ? gpu.formats : null);
        // Only the low 16 bits are cleared. For example, caps 0x30007 become 0x30000 under qaNoBc,
        // and a null caps value stays null.
        return caps != null && qaNoBc(context) ? Long.valueOf(caps & ~0xFFFFL) : caps;
    }

    /** The folder an install of this distribution puts the part in. */
    public File folder(String part) {
        Spec.Part p = distribution.part(part);
        return p == null ? null : Install.folder(activity, spec, distribution, p);
    }

    /** The folder for a given part, by distribution and part name. */
    public static File folder(Context context, String distribution, String part) {
        Spec spec = Spec.get(context);
        Spec.Distribution d = spec.distribution(distribution);
        Spec.Part p = d != null ? d.part(part) : null;
        return p != null ? Install.folder(context, spec, d, p) : null;
    }

    /** A launch option's stored value, or its default when nothing was chosen. */
    public String option(String key) {
        return option(activity, key);
    }

    public static String option(Context context, String key) {
        for (Spec.Option option : Spec.get(context).options) {
            if (option.key.equals(key)) {
                return option(context, option);
            }
        }
        return null;
    }

    static String option(Context context, Spec.Option option) {
        // On a 32-bit process an arm64-only option is always "0", even when the user stored "1".
        if (option.arm64Only && !android.os.Process.is64Bit()) {
            return "0";
        }
        String chose = State.get(context, "choices", "option." + option.key, null);
        if (chose != null) {
            return chose;
        }
        // A threshold of zero or less means the option has a fixed default and memory is not
        // consulted.
        if (option.defaultMinRamGiB <= 0) {
            return option.value;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Without an ActivityManager, totalMem stays 0, so any positive threshold yields "0".
        if (manager != null) {
            manager.getMemoryInfo(info);
        }
        return memoryDefault(option, info.totalMem);
    }

    /** The automatic answer for a memory-defaulted option on a device with this much memory. */
    static String memoryDefault(Spec.Option option, long totalMemory) {
        // 1L << 30 keeps the byte count out of int arithmetic. For example, a threshold of 6 is
        // 6442450944 bytes, so a device reporting 5.6 GiB gets "0".
        return totalMemory >= option.defaultMinRamGiB * (1L << 30) ? "1" : "0";
    }

    public boolean skipIntro() {
        return "1".equals(State.get(activity, "choices", "intro." + distribution.id,
                distribution.introDefault ? "1" : "0"));
    }

    /** Exports the environment variables the native port reads. */
    private void environment() {
        set("S2_QA_NO_BC", qaNoBc(activity) ? "1" : "0");
        set("PORT_CRASH_JOURNAL", crashFile(State.folder(activity), distribution.id).getAbsolutePath());
        set("PORT_RENDERER_FAILURE",
                RendererFailure.file(State.folder(activity), distribution.id).getAbsolutePath());
        set("PORT_DISTRIBUTION", distribution.id);
        set("PORT_VERSION_NAME", Updates.installedName(activity));
        set("PORT_VERSION_CODE", Long.toString(Updates.installedCode(activity)));
        set("PORT_LANGUAGE", Texts.language(activity));
        String renderer = renderer();
        if (renderer != null) {
            set("PORT_RENDERER", renderer);
        }
        // PORT_SKIP_INTRO is exported only for distributions that have an intro.
        if (distribution.intro) {
            set("PORT_SKIP_INTRO", skipIntro() ? "1" : "0");
        }
        for (Spec.Part part : distribution.parts) {
            File folder = Install.folder(activity, spec, distribution, part);
            set("PORT_PART_" + part.id.toUpperCase(Locale.ROOT), folder.getAbsolutePath());
            // Archive-backed parts get the index path and an open descriptor; otherwise both stay empty.
            String archive = Install.mount(activity, distribution, part);
            String slot = part.id.toUpperCase(Locale.ROOT);
            set("PORT_MOUNT_" + slot, "");
            set("PORT_MOUNT_FD_" + slot, "");
            if (!archive.isEmpty()) {
                File index = Install.archiveIndex(activity, distribution, part);
                try (ParcelFileDescriptor descriptor = Install.openArchive(activity, archive)) {
                    // A missing index or a descriptor that cannot seek leaves both mount variables
                    // empty and flags the launch through archiveProblem(). The try block still
                    // closes the descriptor.
                    if (!index.isFile() || !Storage.seekable(descriptor)) {
                        archiveUnavailable = true;
                        continue;
                    }
                    set("PORT_MOUNT_" + slot, index.getAbsolutePath());
                    // Detached so the descriptor stays open for the port after this block.
                    set("PORT_MOUNT_FD_" + slot, Integer.toString(descriptor.detachFd()));
                } catch (IOException | RuntimeException e) {
                    archiveUnavailable = true;
                    Log.w("Launcher", "archive " + archive + ": " + e);
                }
            }
        }
        for (Spec.Option option : spec.options(distribution.id)) {
            set("PORT_OPTION_" + option.key.toUpperCase(Locale.ROOT), option(option.key));
        }
        if (spec.separateTextureCache) {
            // The first part is taken as the data folder, so a distribution with a separate
            // texture cache must have at least one part.
            File data = folder(distribution.parts.get(0).id);
            set("PORT_TEXTURE_CACHE_ROOT",
                    Install.textureCacheRoot(activity, spec, distribution, data).getAbsolutePath());
        }
        File turnip = VulkanDriver.TURNIP.chosen(activity);
        set("PORT_TURNIP_DRIVER", turnip != null ? turnip.getAbsolutePath() : "");
        File panvk = VulkanDriver.PANVK.chosen(activity);
        set("PORT_PANVK_DRIVER", panvk != null ? panvk.getAbsolutePath() : "");
        Updates.Info update = Updates.available(activity);
        if (update != null) {
            set("PORT_UPDATE_VERSION", update.versionName);
            set("PORT_UPDATE_PAGE", update.page);
        }
    }

    private static void set(String name, String value) {
        try {
            // Existing values are overwritten and null is exported as an empty string. A failed
            // setenv is only logged, and the launch goes on.
            Os.setenv(name, value != null ? value : "", true);
        } catch (ErrnoException e) {
            Log.w("Launcher", "setenv " + name + ": " + e);
        }
    }

    /**
     * The game has presented its first frame: marks the launch as reached and shows an update
     * notice once per available version.
     */
    public void firstFrame(FrameLayout root) {
        // reached guards this instance only. presentedAt is static, so it keeps the first frame of
        // the whole process, and rendererFailed measures onset from that frame.
        if (reached) {
            return;
        }
        reached = true;

        if (presentedAt == 0) {
            presentedAt = SystemClock.elapsedRealtime();
        }

        String time = Long.toString(System.currentTimeMillis());
        State.update(activity, State.launch(distribution.id), prefs -> {
            prefs.setProperty("reached", "1");
            // The first reach time is kept, and refusal() compares failedTime against it.
            if (!prefs.containsKey("reachedTime")) {
                prefs.setProperty("reachedTime", time);
            }
        });

        Updates.Info update = Updates.available(activity);
        if (update == null || root == null) {
            return;
        }
        // The notice is tied to the version code and stored before the banner is shown, so each
        // available version is announced only once, even across launches.
        if (State.get(activity, "update", "noticed", "")
                .equals(Long.toString(update.versionCode))) {
            return;
        }
        State.put(activity, "update", "noticed", Long.toString(update.versionCode));
        banner(root, Texts.fmt(activity, 97, update.versionName));
    }

    private void banner(FrameLayout root, String text) {
        float density = activity.getResources().getDisplayMetrics().density;
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(0xFFFFFFFF);
        view.setTextSize(15);
        int padding = Math.round(12 * density);
        view.setPadding(padding * 2, padding, padding * 2, padding);
        GradientDrawable card = new GradientDrawable();
        card.setColor(0xD0141820);
        card.setCornerRadius(14 * density);
        card.setStroke(Math.round(density), 0x60FFFFFF);
        view.setBackground(card);

        FrameLayout.LayoutParams where = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        where.topMargin = Math.round(24 * density);
        root.addView(view, where);
        view.setOnClickListener(v -> root.removeView(view));

        // The banner goes away after 7 seconds unless a tap removed it earlier.
        new Handler(Looper.getMainLooper())
                .postDelayed(() -> root.removeView(view), 7000);
    }

    /** Records that this launch failed, with a message. */
    public void failed(String message) {
        recordFailure(State.folder(activity), distribution.id, message);
    }

    /** Records that this launch failed because of storage. */
    public void storageFailed(String message) {
        recordFailure(State.folder(activity), distribution.id, message, true);
    }

    /**
     * Records a renderer failure, returns to the launcher and kills the process. Usable before a
     * Launch exists.
     */
    public static void rendererFailed(Activity activity, String message, boolean during) {
        Spec.Distribution distribution = distributionOf(activity, Spec.get(activity));
        File folder = State.folder(activity);

        Properties launch = State.read(folder, State.launch(distribution.id));
        // Recorded renderer first, then the intent extra, then the environment.
        String renderer = launch.getProperty("renderer");
        if (renderer == null && activity.getIntent() != null) {
            renderer = activity.getIntent().getStringExtra(EXTRA_RENDERER);
        }
        if (renderer == null) {
            renderer = Os.getenv("PORT_RENDERER");
        }

        // presentedAt is read once so the check and the subtraction use the same value.
        long frameAt = presentedAt;
        // Onset is -1 when no frame was presented. For example, a frame at 120000 ms and a failure
        // at 123500 ms give 3500.
        long onset = frameAt > 0
                ? Math.max(0, SystemClock.elapsedRealtime() - frameAt) : -1;

        String when = during ? "lost" : "start";
        Log.e("Launcher", "renderer failure (" + when + ", " + renderer + ", "
                + onset + " ms after the first frame): " + message);
        try {
            RendererFailure.write(RendererFailure.file(folder, distribution.id),
                    android.os.Process.myPid(), when, renderer, System.currentTimeMillis(),
                    onset, message);
        } catch (IOException e) {
            Log.w("Launcher", "renderer failure record: " + e);
        }

        // The launcher is started before this activity finishes and the process is killed, so the
        // user lands in the launcher and not on the home screen.
        openLauncher(activity, distribution.id);
        activity.finish();

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void rendererFailed(String message, boolean during) {
        rendererFailed(activity, message, during);
    }

    /** Clears the previous failure before a new attempt. */
    public void starting() {
        State.update(activity, State.launch(distribution.id), prefs -> {
            prefs.remove("failed");
            prefs.remove("failedTime");
            prefs.remove("storageFailure");
        });
    }

    static void recordFailure(File folder, String distribution, String message) {
        recordFailure(folder, distribution, message, false);
    }

    private static void recordFailure(File folder, String distribution, String message,
            boolean storage) {
        // A null or blank message is stored as "?". Newlines become spaces so the stored message
        // reads as one line.
        if (message == null || message.trim().isEmpty()) {
            message = "?";
        }
        String flat = message.trim().replace('\n', ' ');
        State.update(folder, State.launch(distribution), prefs -> {
            prefs.setProperty("failed", flat);
            prefs.setProperty("failedTime", Long.toString(System.currentTimeMillis()));
            if (storage) {
                prefs.setProperty("storageFailure", "1");
            } else {
                prefs.remove("storageFailure");
            }
        });
    }

    /**
     * Records the exit code; on a clean exit returns to the launcher and ends the process.
     *
     * @param code the game's exit code, zero for a normal exit
     */
    public void exited(int code) {
        State.put(activity, State.launch(distribution.id), "exit", Integer.toString(code));
        // A non-zero exit is only recorded, and the activity and process stay as they are.
        if (code != 0) {
            return;
        }
        openLauncher(activity, distribution.id);
        activity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Records the exit code; on a clean exit opens the launcher, playing the named distribution
     * when one is given.
     */
    public void exiting(int code, String distroName) {
        State.put(activity, State.launch(distribution.id), "exit",
                Integer.toString(code));
        // Unlike exited(), this neither finishes the activity nor kills the process.
        if (code == 0) {
            openLauncher(activity, distroName != null ? distroName : distribution.id,
                    distroName != null);
        }
    }

    public static void openLauncher(Activity from, String distributionName) {
        openLauncher(from, distributionName, false);
    }

    public static void openLauncher(Activity from, String distributionName, boolean play) {
        // NEW_TASK together with CLEAR_TASK replaces whatever task the launcher was in, so the
        // launcher opens fresh.
        from.startActivity(new Intent(from, LauncherActivity.class)
                .putExtra("launcher.show", true)
                .putExtra(EXTRA_DISTRIBUTION, distributionName)
                .putExtra(EXTRA_PLAY, play)
                .putExtra("qa_no_bc", qaNoBc(from))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /** The distributions that are installed and ready to play. */
    public static List<String> ready(Context context) {
        Spec spec = Spec.get(context);
        List<String> ready = new ArrayList<>();
        for (Spec.Distribution distribution : spec.distributions) {
            if (present(context, distribution) && Install.ready(context, spec, distribution)) {
                ready.add(distribution.id);
            }
        }
        return ready;
    }

    /**
     * Stores the given choices where none is stored yet.
     *
     * @return the keys actually set
     */
    public static List<String> adopt(Context context, Map<String, String> votes) {
        return adopt(State.folder(context), votes);
    }

    static List<String> adopt(File folder, Map<String, String> votes) {
        List<String> adopted = new ArrayList<>();
        if (votes == null || votes.isEmpty()) {
            return adopted;
        }
        State.update(folder, "choices", prefs -> {
            for (Map.Entry<String, String> vote : votes.entrySet()) {
                String name = vote.getKey();
                String choice = vote.getValue();
                // Keys must match ADOPTABLE as a whole. For example, "option.fps" and "last" are
                // adopted, while "language" and "last.x" are skipped.
                if (name == null || choice == null || !ADOPTABLE.matcher(name).matches()) {
                    continue;
                }
                // A choice already stored is never overwritten.
                if (!prefs.containsKey(name)) {
                    prefs.setProperty(name, choice);
                    adopted.add(name);
                }
            }
        });
        return adopted;
    }

    /** Runs the hooks' migration once per process, when storage access allows it. */
    static synchronized void migrate(Context context, PortHooks hooks) {
        // Other tasks are trimmed on every call, even after migration has run.
        keepCurrentTask(context);
        if (migrated) {
            return;
        }
        // Without all-files access, migrated stays false, so a later call retries.
        if (Spec.get(context).allFilesAccess && !Storage.allFiles(context)) {
            return;
        }
        try {
            hooks.migrate(context);
        } catch (RuntimeException e) {
            Log.w("Launcher", "hooks migrate: " + e, e);
        }
        // migrated is set even when the hooks threw, so a failing migration is not retried in this
        // process.
        migrated = true;
    }

    static boolean migrationPending() {
        return !migrated;
    }

    /** Removes the app's other tasks, keeping the one of this activity. */
    private static void keepCurrentTask(Context context) {
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.AppTask task : manager.getAppTasks()) {
            try {
                // Every app task except the current activity's is removed.
                if (task.getTaskInfo().persistentId != activity.getTaskId()) {
                    task.finishAndRemoveTask();
                }
            } catch (IllegalArgumentException e) {
                // A task can vanish between listing and finishing, which throws
                // IllegalArgumentException.
                Log.w("Launcher", "recent task already removed", e);
            }
        }
    }

    /** The installed build's stamp: version code and last update time. */
    static String build(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode()
                    : info.versionCode;
            // The stamp has the form "412:" followed by the last update time in milliseconds, so
            // reinstalling the same version code still counts as a new build. An unknown package
            // yields "".
            return code + ":" + info.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Whether the distribution's activity is installed. */
    static boolean present(Context context, Spec.Distribution distribution) {
        try {
            context.getPackageManager()
                    .getActivityInfo(new ComponentName(context.getPackageName(), distribution.activity), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    static String refusal(Context context, Spec.Distribution distribution) {
        return refusal(State.read(context, State.launch(distribution.id)), build(context));
    }

    /**
     * The recorded failure of this build, unless a frame was reached after it; null when there
     * is none or the record belongs to another build.
     */
    static String refusal(Properties launch, String build) {
        // A record written by another build never refuses a launch.
        if (!build.equals(launch.getProperty("build"))) {
            return null;
        }
        // A failure recorded before the first reached frame is ignored. With reachedTime 2000,
        // failedTime 1000 gives null while failedTime 3000 is reported. Without failedTime the
        // default 0 always counts as earlier.
        if ("1".equals(launch.getProperty("reached")) && State.getLong(launch, "failedTime", 0L)
                < State.getLong(launch, "reachedTime", Long.MAX_VALUE)) {
            return null;
        }
        String failed = launch.getProperty("failed", "");
        return failed.isEmpty() ? null : failed;
    }

    /** Starts a fresh launch record and removes the previous crash and renderer failure files. */
    static void recordStart(File folder, String distribution, String build, String renderer) {
        // The old crash and renderer failure files are deleted first, so markers from a previous
        // run are not attributed to this one.
        crashFile(folder, distribution).delete();
        RendererFailure.file(folder, distribution).delete();
        State.update(folder, State.launch(distribution), prefs -> {
            prefs.clear();
            prefs.setProperty("build", build);
            prefs.setProperty("started", "1");
            prefs.setProperty("time", Long.toString(System.currentTimeMillis()));
            if (renderer != null) {
                prefs.setProperty("renderer", renderer);
            }
        });
    }

    static File crashFile(File folder, String distribution) {
        return new File(folder, "fatal-" + distribution + ".bin");
    }

    /** The fatal signal recorded by the given process, or 0. */
    static int fatalSignal(File folder, String distribution, long pid, long since) {
        return crashMarker(folder, distribution, pid, since, 0);
    }

    /**
     * Reads a marker from the crash file: one byte followed by the little-endian pid, at the
     * given offset. Returns 0 when the file is older than {@code since} or written by another
     * process.
     */
    private static int crashMarker(File folder, String distribution, long pid, long since, int offset) {
        File marker = crashFile(folder, distribution);
        // Each marker needs offset + 5 bytes: one value byte and a 4-byte pid. The frame marker at
        // offset 5 therefore needs a 10-byte file. A file modified before since is ignored.
        if (pid <= 0L || marker.length() < offset + 5 || marker.lastModified() < since) {
            return 0;
        }
        try (RandomAccessFile in = new RandomAccessFile(marker, "r")) {
            in.seek(offset);
            int value = in.readUnsignedByte();
            // RandomAccessFile reads big-endian, so the bytes are reversed. For example, the bytes
            // 39 30 00 00 give pid 12345.
            int writer = Integer.reverseBytes(in.readInt());
            // pid is compared as a long, so a recorded pid outside int range never matches.
            return writer == pid ? value : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    static boolean reachedFrame(Context context, Spec.Distribution distribution, Properties launch) {
        return reachedFrame(context, distribution.id, launch);
    }

    static boolean reachedFrame(Context context, String distribution, Properties launch) {
        // The frame counts as reached when the record says so, or when the crash file holds a 1 at
        // offset 5 from the recorded pid, written no earlier than the record's start time.
        return "1".equals(launch.getProperty("reached")) || crashMarker(State.folder(context), distribution,
                State.getLong(launch, "pid", 0L), State.getLong(launch, "time", 0L), 5) == 1;
    }

    /** Starts the distribution's game activity. */
    static void start(Activity activity, Spec.Distribution distribution, String renderer,
                      PortHooks hooks) {
        if (!present(activity, distribution)) {
            throw new ActivityNotFoundException(distribution.activity);
        }
        // The record is reset here without a pid, so the game process's monitor() keeps it along
        // with the renderer stored in it.
        recordStart(State.folder(activity), distribution.id, build(activity), renderer);
        State.put(activity, "choices", "last", distribution.id);

        Intent intent = new Intent().setClassName(activity.getPackageName(), distribution.activity)
                .putExtra(EXTRA_DISTRIBUTION, distribution.id);
        if (renderer != null && !renderer.isEmpty()) {
            intent.putExtra(EXTRA_RENDERER, renderer);
        }
        if (distribution.intro) {
            // The stored intro choice is sent as a boolean extra. distribution.introDefault
            // applies when nothing is stored.
            intent.putExtra(EXTRA_SKIP_INTRO,
                    "1".equals(State.get(activity, "choices", "intro." + distribution.id,
                            distribution.introDefault ? "1" : "0")));
        }
        if (qaNoBc(activity)) {
            intent.putExtra("qa_no_bc", true);
        }
        hooks.prepare(activity, distribution.id, intent);
        activity.startActivity(intent);
    }

    /** Whether the distribution's game is still running in one of the app's tasks. */
    static boolean running(Context context, Spec.Distribution distribution) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            // A known process that is not alive means not running, whatever the tasks say.
            String process = process(context, distribution);
            // A known process that is not running overrides any task still listed, for example
            // after the process was killed.
            if (process != null && !alive(manager, process)) {
                return false;
            }
            for (ActivityManager.AppTask task : manager.getAppTasks()) {
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                // A task matches when the game activity is at its base or its top.
                if ((info.baseActivity != null
                                && distribution.activity.equals(info.baseActivity.getClassName()))
                        || (info.topActivity != null
                                && distribution.activity.equals(info.topActivity.getClassName()))) {
                    return true;
                }
            }
        } catch (RuntimeException e) {
            Log.w("Launcher", "tasks: " + e);
        }
        return false;
    }

    /** The process name of the distribution's activity, or null when it isn't installed. */
    static String process(Context context, Spec.Distribution distribution) {
        try {
            android.content.pm.ActivityInfo info = context.getPackageManager().getActivityInfo(
                    new ComponentName(context.getPackageName(), distribution.activity), 0);
            return info.processName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    static boolean alive(ActivityManager manager, String process) {
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                if (process.equals(p.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Brings the distribution's task to the front instead of starting a second game. */
    static void resume(Activity activity, Spec.Distribution distribution) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.AppTask task : manager.getAppTasks()) {
            ActivityManager.RecentTaskInfo info = task.getTaskInfo();
            if ((info.baseActivity != null && distribution.activity.equals(info.baseActivity.getClassName()))
                    || (info.topActivity != null && distribution.activity.equals(info.topActivity.getClassName()))) {
                task.moveToFront();
                // When the matching task is this activity's own, finishing this activity reveals
                // the game below it.
                if (info.persistentId == activity.getTaskId()) {
                    activity.finish();
                }
                return;
            }
        }
    }
}
