/*
 * Probes the Vulkan drivers in a process that can be thrown away and turns the output into a
 * key=value report kept in files in the state folder. start writes a STAGE file and starts the
 * service; check probes the stock driver and then, when the device and modes allow, a turnip and a
 * panvk driver. Before each stage it rewrites STAGE and saves results so far to PARTIAL, then
 * writes REPORT and ends the process. Each file begins with a key line made from the build
 * fingerprint, the app build, the chosen drivers and the mode requirements, and report, running
 * and reported ignore a file whose key differs. A STAGE file older than TIMEOUT_MS with no
 * matching report becomes a crash report naming that stage.
 */
package org.elranix.port.launcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks the Vulkan drivers what they can do. A driver may crash or hang the asking process, so the
 * asking happens in this service, which reports through files and then ends its own process.
 */
public final class Probe extends Service {
    static final String LIBRARY = "portprobe";

    /** The probe library's file name. */
    static final String FILE = "lib" + LIBRARY + ".so";

    static final String REPORT = "probe.txt",
            PARTIAL = "probe.part",
            STAGE = "probe.stage";
    /**
     * Vendor ids compared with a section's ".vendor" value, which vendor parses as hexadecimal.
     */
    static final int QUALCOMM = 0x5143, ARM = 0x13B5;

    // How long a stage may run before it counts as crashed.
    static final long TIMEOUT_MS = 15_000;

    /**
     * Returns report lines of key=value; the stock stage passes a null driver.
     */
    private static native String nativeProbe(String nativeDir, String driver, boolean panvk);

    /** Set once the probe thread has been started in this process. */
    private static boolean started;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Checked and set under the class lock, so repeated start commands in one process start at
        // most one probe thread.
        synchronized (Probe.class) {
            if (started) return START_NOT_STICKY;
            started = true;
        }
        // The probe runs off the main thread, since a driver may hang.
        new Thread(this::check, "vulkan-probe").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void check() {
        File state = State.folder(this);
        Spec spec = Spec.get(this);
        File turnipDriver = VulkanDriver.TURNIP.chosen(this);
        File panvkDriver = VulkanDriver.PANVK.chosen(this);
        // Built from the drivers read at this moment, so the report written below matches only
        // while the same drivers stay chosen.
        String key = key(this, spec, turnipDriver, panvkDriver);
        String library = getApplicationInfo().nativeLibraryDir;
        // If the process dies in the stock stage, report later turns this STAGE into a stock
        // crash.
        write(new File(state, STAGE), key + "\nstock\n");
        String stock;
        try {
            System.loadLibrary(LIBRARY);
            stock = nativeProbe(library, null, false);
        } catch (UnsatisfiedLinkError e) {
            // A library that fails to load becomes a stock error entry, and the later stages still
            // run.
            stock = "stock.status=error\nstock.error=" + line(e.getMessage()) + "\n";
        }
        Map<String, String> parsed = parse(stock);
        Spec.Mode turnip = turnipMode(spec);
        String custom = "turnip.status=skipped\n";
        // Turnip is probed when the stock vendor is Qualcomm, or Gpu says Qualcomm, and the turnip
        // mode passes canProbe; otherwise custom stays "turnip.status=skipped".
        if ((vendor(parsed, "stock") == QUALCOMM || Gpu.get(this).qualcomm())
                && canProbe(turnip, turnipDriver)) {
            // Keep the stock result in case the next stage never finishes.
            write(new File(state, PARTIAL), key + "\n" + stock);
            write(new File(state, STAGE), key + "\nturnip\n");
            custom = custom(turnip, turnipDriver, library);
        }
        Spec.Mode panvk = panvkMode(spec);
        // With no panvk mode the report carries no panvk line at all; with one, it says skipped
        // unless the stage runs.
        String panvkReport = panvk == null ? "" : "panvk.status=skipped\n";
        if (canProbe(panvk, panvkDriver) && mali(this, parsed)) {
            // PARTIAL now holds the stock and turnip results, so a hang in panvk loses neither.
            write(new File(state, PARTIAL), key + "\n" + stock + custom);
            write(new File(state, STAGE), key + "\npanvk\n");
            panvkReport = custom(panvk, panvkDriver, library);
        }
        // REPORT is written before STAGE and PARTIAL are deleted, so dying between these steps
        // still leaves a matching report, which report reads first.
        write(new File(state, REPORT), key + "\n" + stock + custom + panvkReport);
        new File(state, STAGE).delete();
        new File(state, PARTIAL).delete();
        Log.i("Launcher", "Vulkan check:\n" + stock + custom + panvkReport);
        stopSelf();
        // Ending the process also resets the static started flag, so the next start command runs a
        // new probe in a fresh process.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** Whether the mode exists, the SDK level allows it and its libraries are present. */
    private boolean canProbe(Spec.Mode mode, File driver) {
        // Compares with the libraries the build carries, leaving out the mode's carried driver
        // when an external one is chosen.
        return mode != null
                && Build.VERSION.SDK_INT >= mode.minSdk
                && Renderers.libraries(this).containsAll(requiredLibraries(mode, driver));
    }

    /** The chosen external driver for a turnip or panvk mode, else null. */
    static File external(Context context, Spec.Mode mode) {
        if ("turnip".equals(mode.kind)) return VulkanDriver.TURNIP.chosen(context);
        if ("panvk".equals(mode.kind)) return VulkanDriver.PANVK.chosen(context);
        return null;
    }

    /** An external driver replaces the carried one, so the carried one is not required. */
    static List<String> requiredLibraries(Spec.Mode mode, File driver) {
        // Example: libraries [libA.so, libdrv.so] with driver "libdrv.so" give [libA.so] when an
        // external driver is chosen, and the unchanged list when none is.
        if (driver == null) return mode.libraries;
        List<String> required = new ArrayList<>(mode.libraries);
        required.remove(mode.driver);
        return required;
    }

    private String custom(Spec.Mode mode, File driver, String library) {
        PortHooks hooks = PortHooks.of(this);
        File packed = null;
        try {
            // When the hook returns a folder it replaces the native library directory as the
            // probe's search path; null keeps the native directory.
            packed = hooks.checkLibraries(this, mode.id, requiredLibraries(mode, driver));
            return nativeProbe(
                    packed != null ? packed.getAbsolutePath() : library,
                    driver != null ? driver.getAbsolutePath() : mode.driver,
                    "panvk".equals(mode.kind));
        } catch (UnsatisfiedLinkError | IOException | RuntimeException e) {
            // Any failure becomes an error entry for the mode's kind, so check still writes a
            // complete report.
            return mode.kind + ".status=error\n" + mode.kind + ".error=" + line(e.getMessage()) + "\n";
        } finally {
            // Cleanup runs after success and failure alike, and its own exception is only logged
            // so it cannot replace the probe's result.
            try {
                hooks.checkedLibraries(this, mode.id, packed);
            } catch (RuntimeException e) {
                Log.w("Launcher", "driver probe cleanup", e);
            }
        }
    }

    private static String line(String value) {
        // Keeps a message on one report line; String.valueOf turns a null message into "null".
        return String.valueOf(value).replace('\n', ' ').replace('\r', ' ');
    }

    /** What a report must match to be believed. The chosen drivers are part of it. */
    static String key(Context context) {
        return key(
                context,
                Spec.get(context),
                VulkanDriver.TURNIP.chosen(context),
                VulkanDriver.PANVK.chosen(context));
    }

    private static String key(
            Context context, Spec spec, File turnipDriver, File panvkDriver) {
        // The panvk driver is part of the key only when the spec has a panvk mode.
        String panvk =
                panvkMode(spec) == null
                        ? ""
                        : "|panvk:" + VulkanDriver.identity(panvkDriver);
        // Every piece, including the fixed "formats:2", must match exactly, so a change to any of
        // them makes stored reports stale.
        return Build.FINGERPRINT
                + "|"
                + Launch.build(context)
                + "|"
                + VulkanDriver.identity(turnipDriver)
                + panvk
                + "|formats:2"
                + requirements(spec.modes);
    }

    /** The probe requirements of every mode that is version-probed. */
    static String requirements(List<Spec.Mode> modes) {
        StringBuilder requirements = new StringBuilder();
        for (Spec.Mode mode : modes) {
            if (!mode.versionProbe()) continue;
            // Example: a mode with id "gl 4" that needs BC and maintenance1 adds "|probe:gl_4="
            // plus Gpu.version(mode.vulkan) plus "+bc+maintenance1", then "+" and each required
            // extension.
            requirements.append("|probe:")
                    .append(mode.id.replaceAll("[^A-Za-z0-9_.-]", "_"))
                    .append('=')
                    .append(Gpu.version(mode.vulkan))
                    .append(mode.needsBC ? "+bc" : "");
            if (mode.maintenance1) requirements.append("+maintenance1");
            for (String extension : mode.vulkanRequires) requirements.append('+').append(extension);
        }
        return requirements.toString();
    }

    static boolean needed(Spec spec) {
        // A single mode of a Vulkan kind is enough to need the probe.
        for (Spec.Mode mode : spec.modes) if (mode.vulkanKind()) return true;
        return false;
    }

    /** Whether this build carries the probe library. */
    static boolean carried(Context context) {
        return Renderers.libraries(context).contains(FILE);
    }

    static Spec.Mode turnipMode(Spec spec) {
        for (Spec.Mode mode : spec.modes) {
            // Only the first turnip mode with a non-empty driver is used; later ones are ignored.
            if ("turnip".equals(mode.kind) && !mode.driver.isEmpty()) return mode;
        }
        return null;
    }

    static Spec.Mode panvkMode(Spec spec) {
        for (Spec.Mode mode : spec.modes) {
            if ("panvk".equals(mode.kind) && !mode.driver.isEmpty()) return mode;
        }
        return null;
    }

    /**
     * The parsed report, or null if there is none yet. A stage that has not finished within
     * {@link #TIMEOUT_MS} is recorded as a crash.
     */
    static Map<String, String> report(Context context) {
        File state = State.folder(context);
        String key = key(context);
        String report = read(new File(state, REPORT));
        // A matching report is returned before any leftover stage file is looked at.
        if (report != null && report.startsWith(key + "\n")) {
            return parse(report.substring(key.length() + 1));
        }
        File stage = new File(state, STAGE);
        String staged = read(stage);
        // Only a stage for the current key older than TIMEOUT_MS counts as crashed; a younger one
        // may still be running and gives null.
        if (staged != null
                && staged.startsWith(key + "\n")
                && age(stage) > TIMEOUT_MS) {
            String where = staged.substring(key.length() + 1).trim();
            String partial = read(new File(state, PARTIAL));
            // PARTIAL is used only if it carries the same key; otherwise the crash report starts
            // empty.
            String durable = partial != null && partial.startsWith(key + "\n")
                    ? partial.substring(key.length() + 1)
                    : "";
            // Stage "panvk" or "turnip" marks that driver crashed after the saved partial results;
            // any other stage, "stock" or "start" included, marks stock crashed and turnip
            // skipped. Example: stage "turnip" with PARTIAL holding the stock lines gives those
            // lines plus "turnip.status=crash".
            String timeout = durable
                    + ("panvk".equals(where)
                            ? "panvk.status=crash\n"
                            : "turnip".equals(where)
                                    ? "turnip.status=crash\n"
                                    : "stock.status=crash\nturnip.status=skipped\n");
            // The crash report is stored and the stage files removed, so later calls read it
            // directly.
            write(new File(state, REPORT), key + "\n" + timeout);
            stage.delete();
            new File(state, PARTIAL).delete();
            Log.w("Launcher", "Vulkan check: the " + where + " stage did not finish");
            return parse(timeout);
        }
        return null;
    }

    /** Whether a probe for the current key is unreported and still within its timeout. */
    static boolean running(Context context) {
        // running never converts a timeout: a stale stage gives false here and only report turns
        // it into a report.
        if (reported(context)) return false;
        File stage = new File(State.folder(context), STAGE);
        String staged = read(stage);
        return staged != null
                && staged.startsWith(key(context) + "\n")
                && age(stage) <= TIMEOUT_MS;
    }

    private static boolean reported(Context context) {
        String report = read(new File(State.folder(context), REPORT));
        return report != null && report.startsWith(key(context) + "\n");
    }

    static void start(Context context, Spec spec) {
        // Skipped when no mode needs Vulkan, the probe library is missing, a report for the
        // current key exists, which report may first create from a timed-out stage, or a probe is
        // still within its timeout.
        if (!needed(spec) || !carried(context) || report(context) != null || running(context)) return;
        // Written before the service starts, so a service that never runs becomes a stock crash
        // once the timeout passes.
        write(new File(State.folder(context), STAGE), key(context) + "\nstart\n");
        try {
            context.startService(new Intent(context, Probe.class));
        } catch (RuntimeException e) {
            Log.w("Launcher", "Vulkan check: " + e);
            // An IllegalStateException writes no report and the stage is deleted, so a later start
            // tries again; any other exception stores an error report, which blocks further starts
            // until the key changes.
            String report = startFailure(e);
            if (report != null) {
                write(new File(State.folder(context), REPORT), key(context) + "\n" + report);
            }
            new File(State.folder(context), STAGE).delete();
        }
    }

    /** The report for a failed start, or null for an IllegalStateException, which writes none. */
    static String startFailure(RuntimeException e) {
        if (e instanceof IllegalStateException) return null;
        return "stock.status=error\n"
                + "stock.error="
                + line(e.getMessage())
                + "\n"
                + "turnip.status=skipped\n";
    }

    /** Milliseconds between now and the file's last modification, in either direction. */
    private static long age(File file) {
        // The absolute value keeps a modification time in the future from reading as a negative
        // age.
        return Math.abs(System.currentTimeMillis() - file.lastModified());
    }

    static String read(File file) {
        // A missing file and a read error both give null, which callers treat as no file.
        if (!file.isFile()) return null;
        try {
            return new String(Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes and syncs a temporary file, then renames it over the target. */
    static void write(File file, String value) {
        // The temporary file sits next to the target; if writing fails, the target is left as it
        // was.
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(tmp)) {
            stream.write(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            stream.getFD().sync();
        } catch (IOException e) {
            Work.warn("Vulkan check: " + e, e);
            return;
        }
        if (!tmp.renameTo(file)) Work.warn("Vulkan check: cannot replace " + file, null);
    }

    /** Lines of key=value; lines without a key are skipped. */
    static Map<String, String> parse(String report) {
        Map<String, String> values = new HashMap<>();
        if (report == null) return values;
        for (String entry : report.split("\n")) {
            // Lines without "=" or starting with it are skipped, and a later duplicate key
            // overwrites an earlier one. Callers strip the key line first, since its probe
            // requirements can contain "=".
            int equals = entry.indexOf('=');
            if (equals > 0) values.put(entry.substring(0, equals).trim(), entry.substring(equals + 1).trim());
        }
        return values;
    }

    static int vendor(Map<String, String> report, String section) {
        try {
            // A missing or malformed value gives 0; "5143" parses as 0x5143, QUALCOMM.
            return Integer.parseInt(report.getOrDefault(section + ".vendor", ""), 16);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /** Whether the GPU is a Mali, from the stock probe's vendor or else from the GPU strings. */
    static boolean mali(Context context, Map<String, String> report) {
        int vendor = report == null ? 0 : vendor(report, "stock");
        // A nonzero stock vendor decides by itself; the GPU strings are used only when it is 0 or
        // the report is null.
        if (vendor != 0) return vendor == ARM;
        Gpu gpu = Gpu.get(context);
        String renderer = gpu.renderer.toLowerCase(java.util.Locale.ROOT);
        return "ARM".equalsIgnoreCase(gpu.vendor)
                || renderer.contains("mali")
                || renderer.contains("immortalis");
    }
}
