/*
 * Draws a translucent panel of device and frame statistics over the game, with an optional
 * frame-time bar graph on top. create reads the chosen HudField rows as a bit set, and start posts
 * a Runnable that calls refresh every 500 ms until stop. refresh pulls frame times into the shared
 * times array through the frameTimes callback and builds one text line per selected field into
 * lines. It then invalidates the view, so onDraw paints the graph from times and the lines below
 * it. The renderer, fps limit and GPU string callbacks are read again on each refresh.
 */
package org.elranix.port.launcher;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

/**
 * The performance overlay: the HudField rows chosen for the fps_counter mode, each with its value,
 * refreshed twice a second while started. The frame rows come from the engine's frame times.
 */
public final class FpsOverlay extends View {
    private static final long PERIOD_MS = 500;

    /**
     * Bit set of HudField rows; HudField.in tests a field against it.
     */
    private final int rows;
    /**
     * Index into each HudField.title array, chosen once from the context by Texts.column.
     */
    private final int column;
    private final ToLongFunction<int[]> frameTimes;
    private final Supplier<String> renderer;
    private final DoubleSupplier fpsLimit;
    private final Supplier<String> gpuStrings;
    /**
     * Holds up to 120 frame times in microseconds; after a refresh only the first frames entries
     * are valid.
     */
    private final int[] times = new int[120];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<String> lines = new ArrayList<>();
    /**
     * Count of valid entries in times, clamped to 0..120 in refresh.
     */
    private int frames;
    /**
     * Guards the tick loop: stop clears it, so a tick already queued returns without posting
     * itself again.
     */
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Checking running here ends the loop even for a tick that removeCallbacks in stop did
            // not remove.
            if (!running) return;
            refresh();
            postDelayed(this, PERIOD_MS);
        }
    };

    private FpsOverlay(Context context, int rows, ToLongFunction<int[]> frameTimes, Supplier<String> renderer,
            DoubleSupplier fpsLimit, Supplier<String> gpuStrings) {
        super(context);
        this.rows = rows;
        this.column = Texts.column(context);
        this.frameTimes = frameTimes;
        this.renderer = renderer;
        this.fpsLimit = fpsLimit;
        this.gpuStrings = gpuStrings;
        // 12 sp, so the text follows the user's font size setting.
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
        // A plain View skips onDraw by default; this turns drawing on.
        setWillNotDraw(false);
    }

    /** The overlay for a mode ("1" or "2"), or null when the mode shows no row. */
    public static FpsOverlay create(Context context, String mode, ToLongFunction<int[]> frameTimes,
            Supplier<String> renderer, DoubleSupplier fpsLimit, Supplier<String> gpuStrings) {
        // Mode "0" means off without reading any rows; any other mode with no rows chosen also
        // yields null.
        int rows = "0".equals(mode) ? 0 : HudField.read(context, mode);
        return rows == 0 ? null : new FpsOverlay(context, rows, frameTimes, renderer, fpsLimit, gpuStrings);
    }

    public void start() {
        // A second start would post a second tick and double the refresh rate, so it returns
        // early.
        if (running) return;
        running = true;
        post(tick);
    }

    public void stop() {
        running = false;
        removeCallbacks(tick);
    }

    /** Reads every value again; the frame times are in microseconds, newest last. */
    void refresh() {
        // The callback fills times and returns how many entries it wrote; the result is clamped,
        // so 200 becomes 120 and -1 becomes 0.
        frames = (int) Math.max(0, Math.min(times.length, frameTimes.applyAsLong(times)));
        // String.valueOf turns a null result into "null"; the GPU row joins the first two lines
        // and the DRIVER row uses the third.
        String[] gpu = String.valueOf(gpuStrings.get()).split("\n");
        // The sticky battery broadcast, read once a refresh for the battery and power rows.
        Intent battery = HudField.BATTERY.in(rows) || HudField.POWER.in(rows)
                ? getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)) : null;
        lines.clear();
        for (HudField field : HudField.values()) {
            // GRAPH has no text line; onDraw draws it as bars instead.
            if (field.in(rows) && field != HudField.GRAPH) {
                lines.add(field.title[column] + ": " + value(field, gpu, battery));
            }
        }
        invalidate();
    }

    private String value(HudField field, String[] gpu, Intent battery) {
        switch (field) {
            case RANGE: {
                // With no frames, min would stay at Integer.MAX_VALUE, so a dash is shown instead.
                if (frames == 0) return "–";
                int min = Integer.MAX_VALUE, max = 0;
                long sum = 0;
                for (int i = 0; i < frames; i++) {
                    min = Math.min(min, times[i]);
                    max = Math.max(max, times[i]);
                    sum += times[i];
                }
                // Shows min and max in milliseconds and the mean rate; frames of 16000 and 17000
                // µs give 16.0 / 17.0 and 2 × 1e6 / 33000, about 61 FPS.
                return String.format(Locale.ROOT, "%.1f / %.1f (%.0f FPS)", min / 1000.0, max / 1000.0,
                        sum == 0 ? 0 : frames * 1e6 / sum);
            }
            case CPU:
                // Build.SOC_MODEL exists from API 31; older systems fall back to the hardware
                // name.
                return Build.VERSION.SDK_INT >= 31 ? Build.SOC_MODEL : Build.HARDWARE;
            case CLOCK: {
                StringBuilder clocks = new StringBuilder();
                // Walks cpu0, cpu1 and on until a folder is missing; a core whose frequency file
                // reads empty is skipped.
                for (int cpu = 0; new File("/sys/devices/system/cpu/cpu" + cpu).isDirectory(); cpu++) {
                    String khz = read("/sys/devices/system/cpu/cpu" + cpu + "/cpufreq/scaling_cur_freq");
                    if (khz.isEmpty()) continue;
                    if (clocks.length() > 0) clocks.append(' ');
                    // scaling_cur_freq is in kHz, so 1804800 becomes 1804 MHz.
                    clocks.append(Long.parseLong(khz) / 1000);
                }
                return clocks.length() == 0 ? "–" : clocks + " MHz";
            }
            case LOAD:
                // Core count, then the raw /proc/loadavg line; when that file cannot be read only
                // the count and the × remain.
                return Runtime.getRuntime().availableProcessors() + " × " + read("/proc/loadavg");
            case CPU_TEMP:
                return temperature("cpu");
            case GPU:
                return gpu.length > 1 ? gpu[0] + " " + gpu[1] : gpu[0];
            case DRIVER:
                return gpu.length > 2 ? gpu[2] : "–";
            case API:
                return renderer.get();
            case GPU_TEMP:
                return temperature("gpu");
            case RAM: {
                ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
                getContext().getSystemService(ActivityManager.class).getMemoryInfo(memory);
                // Used memory is total minus available, and >> 20 turns bytes into MiB.
                return String.format(Locale.ROOT, "%d / %d MiB", (memory.totalMem - memory.availMem) >> 20,
                        memory.totalMem >> 20);
            }
            case THERMAL:
                // Shows the raw status number that PowerManager reports.
                return Integer.toString(getContext().getSystemService(PowerManager.class).getCurrentThermalStatus());
            case BATTERY: {
                // Without the sticky battery intent the level is -1 and the row shows a dash.
                int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int tenths = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                // The temperature extra is in tenths of a degree, so 312 shows as 31.2 °C.
                return level < 0 ? "–" : String.format(Locale.ROOT, "%d%%, %.1f °C", level, tenths / 10.0);
            }
            case POWER: {
                long microAmps = getContext().getSystemService(BatteryManager.class)
                        .getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
                int milliVolts = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                // Watts from current in µA and voltage in mV: 500000 µA at 4000 mV gives 0.5 × 4 =
                // 2.00; the absolute value drops the sign of the current.
                return String.format(Locale.ROOT, "%.2f", Math.abs(microAmps) / 1e6 * milliVolts / 1000.0);
            }
            case SCREEN: {
                // A limit of zero or less shows as a dash.
                double limit = fpsLimit.getAsDouble();
                // Size comes from the root view, and the refresh rate reads 0 while the view is
                // not attached to a display.
                return String.format(Locale.ROOT, "%dx%d, %.0f Hz, %s", getRootView().getWidth(),
                        getRootView().getHeight(), getDisplay() == null ? 0f : getDisplay().getRefreshRate(),
                        limit > 0 ? String.format(Locale.ROOT, "%.0f FPS", limit) : "–");
            }
            default:
                return "";
        }
    }

    /** The first thermal zone whose type names the part, in °C. */
    private static String temperature(String part) {
        // Scans thermal_zone0, 1 and on, and returns the first zone whose type contains the part,
        // so a type "cpu-0-0" matches "cpu"; a matching zone with an empty temp file is passed
        // over.
        for (int zone = 0; new File("/sys/class/thermal/thermal_zone" + zone).isDirectory(); zone++) {
            if (read("/sys/class/thermal/thermal_zone" + zone + "/type").toLowerCase(Locale.ROOT).contains(part)) {
                String milli = read("/sys/class/thermal/thermal_zone" + zone + "/temp");
                // temp is in millidegrees, so 45000 gives 45.0 °C.
                if (!milli.isEmpty()) return String.format(Locale.ROOT, "%.1f °C", Long.parseLong(milli) / 1000.0);
            }
        }
        return "–";
    }

    /**
     * Any read failure, such as a missing or protected file, gives "", which callers treat as no
     * value.
     */
    private static String read(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).trim();
        } catch (java.io.IOException | RuntimeException e) {
            return "";
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Line height is 1.3 times the text size, and the first baseline sits one line down.
        float line = paint.getTextSize() * 1.3f;
        float y = line;
        if (HudField.GRAPH.in(rows) && frames > 0) {
            // One bar a frame, 50 ms at full height: a steady 60 FPS stands at a third.
            paint.setColor(0x80000000);
            // The backing strip is 3 px wide per frame and three lines tall.
            canvas.drawRect(0, 0, frames * 3, line * 3, paint);
            paint.setColor(Color.GREEN);
            for (int i = 0; i < frames; i++) {
                // Bars are 2 px wide with a 1 px gap, and a frame slower than 50 ms is capped at
                // full height instead of rising past the strip.
                float height = Math.min(1f, times[i] / 50_000f) * line * 3;
                canvas.drawRect(i * 3, line * 3 - height, i * 3 + 2, line * 3, paint);
            }
            // When the graph is drawn, the text lines start below it.
            y += line * 3;
        }
        for (String text : lines) {
            paint.setColor(0x80000000);
            // Each line gets its own dark box, sized to its measured width plus 4 px of padding on
            // each side.
            canvas.drawRect(0, y - line + 4, paint.measureText(text) + 8, y + 4, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(text, 4, y, paint);
            y += line;
        }
    }
}
