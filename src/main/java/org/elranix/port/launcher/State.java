package org.elranix.port.launcher;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * Small Properties records in one folder of the app's files. The launcher, the game and the probe
 * run in different processes, so every read goes to the file and every change is written at once,
 * under a file lock, through a renamed temporary file.
 */
final class State {
    private State() {}

    static File folder(Context context) {
        File folder = new File(context.getFilesDir(), "state");
        folder.mkdirs();
        return folder;
    }

    /** The record of a distribution's launches. */
    static String launch(String id) {
        return "launch-" + id;
    }

    static Properties read(Context context, String name) {
        return read(folder(context), name);
    }

    /** The record as stored now; empty when it is missing or unreadable, never null. */
    static Properties read(File folder, String name) {
        Properties data = new Properties();
        File file = new File(folder, name + ".properties");
        if (file.isFile()) {
            try (FileInputStream in = new FileInputStream(file)) {
                data.load(in);
            } catch (IOException | IllegalArgumentException e) {
                Log.w("Launcher", "state " + name + ": " + e);
            }
        }
        return data;
    }

    static boolean update(Context context, String name, Consumer<Properties> change) {
        return update(folder(context), name, change);
    }

    /**
     * Reads, changes and writes the record under a lock; false when it could not be written. The
     * class monitor serializes this process's threads, the file lock the other processes.
     */
    static synchronized boolean update(File folder, String name, Consumer<Properties> change) {
        folder.mkdirs();
        File file = new File(folder, name + ".properties");
        File tmp = new File(folder, name + ".tmp");
        try (RandomAccessFile lockFile = new RandomAccessFile(new File(folder, name + ".lock"), "rw");
                FileLock ignored = lockFile.getChannel().lock()) {
            Properties data = read(folder, name);
            change.accept(data);
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                data.store(out, null);
                out.getFD().sync();
            }
            if (!tmp.renameTo(file)) throw new IOException("cannot replace " + file);
            return true;
        } catch (IOException e) {
            Log.w("Launcher", "state " + name + ": " + e);
            return false;
        }
    }

    static String get(Context context, String name, String key, String fallback) {
        return read(context, name).getProperty(key, fallback);
    }

    /** Stores one value; a null value removes the key. */
    static boolean put(Context context, String name, String key, String value) {
        return update(context, name, data -> {
            if (value == null) data.remove(key);
            else data.setProperty(key, value);
        });
    }

    static long getLong(Properties data, String key, long fallback) {
        try {
            return Long.parseLong(data.getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
