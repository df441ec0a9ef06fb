package org.elranix.port.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * A renderer that failed to start or lost its device, as the game process wrote it down before
 * going back to the launcher.
 */
final class RendererFailure {
    final long pid;
    /** "start" or "lost". */
    final String kind;
    final String renderer;
    final long time;
    /** Milliseconds from the first frame to the failure; -1 when no frame was shown. */
    final long sincePresent;
    final String reason;
    /** Whether the failure came before the first frame or within the spec's window after it. */
    final boolean inRules;
    /** Whether the user already answered the launcher's offer for this failure. */
    final boolean answered;

    private RendererFailure(Properties data, boolean inRules, boolean answered) {
        pid = State.getLong(data, "pid", 0);
        kind = data.getProperty("kind", "");
        renderer = data.getProperty("renderer", "");
        time = State.getLong(data, "time", 0);
        sincePresent = State.getLong(data, "sincePresent", -1);
        reason = data.getProperty("reason", "");
        this.inRules = inRules;
        this.answered = answered;
    }

    static File file(File folder, String distribution) {
        return new File(folder, "renderer-" + distribution + ".properties");
    }

    static void write(File file, int pid, String kind, String renderer, long time, long sincePresent,
            String reason) throws IOException {
        Properties data = new Properties();
        data.setProperty("pid", Integer.toString(pid));
        data.setProperty("kind", kind);
        data.setProperty("renderer", renderer != null ? renderer : "");
        data.setProperty("time", Long.toString(time));
        data.setProperty("sincePresent", Long.toString(sincePresent));
        data.setProperty("reason", line(reason, 1000));
        try (FileOutputStream out = new FileOutputStream(file)) {
            data.store(out, null);
        }
    }

    /**
     * The failure written by the launch this record describes, or null: the file must come from
     * the same build's launch, its process and not before its start.
     */
    static RendererFailure last(File folder, String distribution, Properties launch, String build,
            boolean presented, long windowMs) {
        File file = file(folder, distribution);
        if (!file.isFile() || !build.equals(launch.getProperty("build"))) return null;
        Properties data = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            data.load(in);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
        long pid = State.getLong(launch, "pid", 0);
        if (pid > 0 && State.getLong(data, "pid", 0) != pid
                || State.getLong(data, "time", 0) < State.getLong(launch, "time", 0)) {
            return null;
        }
        long since = State.getLong(data, "sincePresent", -1);
        boolean inRules = !presented || since < 0 || since <= windowMs;
        return new RendererFailure(data, inRules,
                data.getProperty("time", "").equals(launch.getProperty("rendererAnswered")));
    }

    /** The value on one line of at most max characters; null reads as "". */
    static String line(String value, int max) {
        if (value == null) return "";
        String flat = value.replace('\r', ' ').replace('\n', ' ').trim();
        return flat.length() > max ? flat.substring(0, max) : flat;
    }
}
