/*
 * Implements the launcher's texture backend on a native converter that scans a game directory for
 * textures, converts them into a cache in format 1 or 2, or removes that cache. The library is
 * loaded on first use. Scan, convert and remove all share one static lock, so only one native
 * operation runs at a time, while cancel and progress stay outside it and can reach a running
 * conversion. The overloads fill in defaults and lead into one scan method and into run, which
 * maps native results to 0, 1 or 2 and keeps the last error text for message().
 */
package org.elranix.port;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.elranix.port.launcher.TextureBackend;

// Texture cache backend built on the native s2texconv converter. Without the
// library every operation fails with its name as the message.
public final class TextureCache implements TextureBackend {
    /**
     * Static, so operations from every instance are serialized against the one native library.
     */
    private static final Object operation = new Object();

    /**
     * Null until the first load attempt, then records the outcome so a failed load is not retried.
     */
    private static Boolean loaded;

    /**
     * Written by the thread running an operation and read from other threads through progress()
     * and message().
     */
    private volatile boolean running;
    private volatile String message = "";

    // Format 2 is only offered in a 64-bit process.
    @Override
    public boolean canEncode(int format) {
        // && binds tighter than ||, so format 1 is always accepted and format 2 needs a 64-bit
        // process.
        return format == 1 || format == 2 && android.os.Process.is64Bit();
    }

    @Override
    public boolean selective() {
        return true;
    }

    /**
     * Maps DXT names to mask bits: DXT1 to bit 1, DXT2 and DXT3 to bit 3, DXT4 and DXT5 to bit 5;
     * other names are ignored. ["DXT1", "DXT5"] gives 2 | 32 = 34, and null gives 0.
     */
    static int sourceBits(List<String> formats) {
        if (formats == null) {
            return 0;
        }
        int bits = 0;
        for (String format : formats) {
            if ("DXT1".equals(format)) {
                bits |= 1 << 1;
            } else if ("DXT3".equals(format) || "DXT2".equals(format)) {
                bits |= 1 << 3;
            } else if ("DXT5".equals(format) || "DXT4".equals(format)) {
                bits |= 1 << 5;
            }
        }
        return bits;
    }

    /**
     * Inverse of sourceBits that names each pair as DXT3 or DXT5, so 34 gives [DXT1, DXT5] and a
     * DXT2 request reads back as DXT3.
     */
    static List<String> sourceNames(long bits) {
        List<String> formats = new ArrayList<>();
        if ((bits & (1L << 1)) != 0L) {
            formats.add("DXT1");
        }
        if ((bits & (1L << 3)) != 0L) {
            formats.add("DXT3");
        }
        if ((bits & (1L << 5)) != 0L) {
            formats.add("DXT5");
        }
        return formats;
    }

    // Loads the converter lazily and remembers whether it loaded.
    static synchronized boolean available() {
        // Catching Throwable also covers the UnsatisfiedLinkError thrown when the library is
        // absent.
        if (loaded == null) {
            try {
                System.loadLibrary("s2texconv");
                loaded = true;
            } catch (Throwable t) {
                Log.w("Sims2", "textures: no converter: " + t);
                loaded = false;
            }
        }
        return loaded;
    }

    // The native scan returns {textures, bytes, converted format,
    // converted textures, converted bytes, ...}; index 6, when present, holds
    // the converted source formats.
    @Override
    public Scan scan(File dir) {
        // No destination and priority -1; the directory also serves as its own cache location.
        return scan(dir, null, -1);
    }

    @Override
    public Scan scan(File dir, File destination, int sourcePriority) {
        return scan(dir, dir, destination, sourcePriority);
    }

    /**
     * Gives the cache location to use; a cache already in the destination, or a destination equal
     * to the directory, keeps the destination.
     */
    private File existingCache(File directory, File destination) {
        if (!destination.equals(directory)
                && !new File(destination, "port_textures/textures.s2tc").isFile()
                && new File(directory, "port_textures/textures.s2tc").isFile()) {
            // The destination has no cache yet; keep using the directory's own.
            return directory;
        }
        return destination;
    }

    @Override
    public Scan scan(File directory, File cacheDir, File destination,
                     int sourcePriority) {
        Scan out = new Scan();
        // sampled is set even when the scan fails.
        out.sampled = true;
        if (!available()) {
            out.failure = "libs2texconv.so";
            return out;
        }
        // Native calls are serialized with conversion and removal.
        long[] result;
        synchronized (operation) {
            File cache = existingCache(directory, cacheDir);
            result = nativeScan(directory.getAbsolutePath(), cache.getAbsolutePath(),
                    destination == null ? null : destination.getAbsolutePath(),
                    sourcePriority);
            // The message is read inside the lock, so it belongs to this call.
            if (result == null || result.length < 6) {
                out.failure = nativeMessage();
            }
        }
        if (result == null || result.length < 6) {
            return out;
        }
        out.textures = result[0];
        out.bytes = result[1];
        // Any format code other than 1 or 2 is reported as no conversion.
        int conversionFormat = (int) result[2];
        if (conversionFormat == 2) {
            out.converted = 2;
        } else if (conversionFormat == 1) {
            out.converted = 1;
        } else {
            out.converted = 0;
        }
        out.convertedTextures = result[3];
        out.convertedBytes = result[4];
        // Source formats are decoded only when something was converted and the native result is
        // long enough to carry them.
        if (out.converted != 0 && result.length >= 7) {
            out.convertedFormats = sourceNames(result[6]);
        }
        return out;
    }

    // Returns 0 when complete, 2 when cancelled and 1 on failure. The format
    // is 1 or 2; progress() reports the converter's counters while running.
    @Override
    public int convert(File dir, int format, int quality) {
        return convert(dir, format, quality, null, -1);
    }

    @Override
    public int convert(File dir, int format, int quality, File destination,
                       int sourcePriority) {
        return convert(dir, dir, format, quality, destination, sourcePriority);
    }

    @Override
    public int convert(File dir, File destination, int format, int quality,
                       File sourceDestination, int sourcePriority) {
        return convert(dir, destination, format, quality, sourceDestination,
                sourcePriority, null);
    }

    /**
     * The shorter overloads arrive here with null source formats, which means no format filter.
     */
    @Override
    public int convert(File dir, File destination, int format, int quality,
                       File sourceDestination, int sourcePriority,
                       List<String> sourceFormats) {
        if (format != 1 && format != 2) {
            message = "Unknown texture format";
            return 1;
        }
        // A non-null list, even an empty one, must name at least one DXT format.
        int sourceBits = sourceBits(sourceFormats);
        if (sourceFormats != null && sourceBits == 0) {
            // An empty mask would select every format in the converter.
            message = "No DXT format among " + sourceFormats;
            return 1;
        }
        // A filtered conversion adds to the cache that already exists, while an unfiltered one
        // writes to the destination as given.
        return run(dir, sourceBits != 0 ? existingCache(dir, destination)
                : destination, format, quality, sourceDestination,
                sourcePriority, sourceBits);
    }

    // Removes the texture cache created by convert().
    @Override
    public int undo(File dir) {
        return undo(dir, dir);
    }

    @Override
    public int undo(File dir, File destination) {
        // Format 0 selects removal in run.
        return run(dir, destination, 0, 0, null, -1, 0);
    }

    // Format 0 removes the cache; any other format converts into it. The
    // native result 0 means complete and 1 means cancelled.
    private int run(File dir, File destination, int format, int quality,
                    File sourceDestination, int sourcePriority,
                    int sourceBits) {
        // Cleared first so message() reports only this call's error.
        message = "";
        if (!available()) {
            message = "libs2texconv.so";
            return 1;
        }
        int result;
        synchronized (operation) {
            // running is true only while the native call is in flight, which is what progress()
            // checks.
            running = true;
            try {
                if (format == 0) {
                    File cache = existingCache(dir, destination);
                    result = nativeRemove(cache.getAbsolutePath());
                } else {
                    // Quality is raised to at least 1, so 0 or a negative value becomes 1.
                    result = nativeConvert(dir.getAbsolutePath(),
                            destination.getAbsolutePath(), format, Math.max(1, quality),
                            sourceDestination == null ? null
                                    : sourceDestination.getAbsolutePath(),
                            sourcePriority, sourceBits);
                }
                if (result != 0 && result != 1) {
                    message = nativeMessage();
                }
            } finally {
                running = false;
            }
        }
        // A native 1 (cancelled) becomes 2 and any other nonzero code becomes 1, so a native 3
        // returns 1 with the converter's message.
        if (result == 1) {
            return 2;
        }
        return result == 0 ? 0 : 1;
    }

    // Asks a running conversion to stop. Safe to call when idle.
    @Override
    public void cancel() {
        // available() may load the library here; without it there is nothing to cancel.
        if (available()) {
            nativeCancel();
        }
    }

    @Override
    public long[] progress() {
        // Outside an operation, or with fewer than five values, no progress is reported.
        if (!running || !available()) {
            return null;
        }
        // Report the native progress without its leading element.
        long[] progress = nativeProgress();
        if (progress == null || progress.length < 5) {
            return null;
        }
        // Keeps elements 1 to 4, so {a, b, c, d, e} becomes {b, c, d, e}.
        return new long[] {progress[1], progress[2], progress[3], progress[4]};
    }

    @Override
    public String message() {
        return message;
    }

    /**
     * scan passes its resolved cache as destination and its own destination as previewRoot, with
     * sourcePriority as previewPriority; convert passes sourceDestination and sourcePriority the
     * same way.
     */
    private static native long[] nativeScan(String dir, String destination,
            String previewRoot, int previewPriority);
    private static native int nativeConvert(String dir, String destination,
            int format, int quality, String previewRoot, int previewPriority,
            int sourceBits);
    private static native int nativeRemove(String dir);
    private static native void nativeCancel();
    private static native long[] nativeProgress();
    private static native String nativeMessage();
}
