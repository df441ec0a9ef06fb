/*
 * Stages data from a TS2 Extender Legacy Collection ZIP kept in a game profile into a per-profile
 * cache directory, and reads the splash settings and image back from there. prepare checks the
 * archive with legacyZip, extracts the INI, the package files and the splash PNG under size caps,
 * and creates the game's Downloads folder. splash takes the directory prepare returned plus a
 * configuration directory whose INI, if present, wins over the staged one. zipIni reads the INI
 * straight from an archive. Entry lookups accept both slash and backslash paths.
 */
package org.elranix.port;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class ExtenderAssets {
    static final String ZIP_NAME = "TS2Extender.zip";
    static final String INI_NAME = "TS2Extender.ini";
    /**
     * Path of the INI inside the archive; entry() also tries it with backslashes.
     */
    private static final String ZIP_INI = "TSBin/TS2Extender.ini";
    /**
     * Copied from the archive's Documents/Downloads folder; each is capped at 2 MiB and must start
     * with the int 0x44425046.
     */
    private static final String[] PACKAGES = {
            "ld_dateStoodUpFix.package", "ld_timingFix.package",
            "ld_WallTopFix.package", "ld_TS2Extender_uniformFix.package"};

    private ExtenderAssets() {}

    /**
     * Returns null when the profile has no archive, so callers must treat null as no Extender.
     * Otherwise it returns the cache directory named after the profile, e.g. profile userdata
     * gives cacheDir/ts2extender-userdata. A bad entry throws IOException, possibly after earlier
     * files were already written.
     */
    static File prepare(Context context, File profile) throws IOException {
        File archive = new File(profile, ZIP_NAME);
        if (!archive.isFile()) return null;
        File directory = new File(context.getCacheDir(), "ts2extender-" + profile.getName());
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot stage TS2 Extender data");
        try (ZipFile zip = legacyZip(archive)) {
            // 64 << 10 is 65,536 bytes for the INI, 2 << 20 is 2,097,152 bytes per package and 8
            // << 20 is 8,388,608 bytes for the splash.
            extract(zip, ZIP_INI, new File(directory, INI_NAME), 64 << 10);
            for (String name : PACKAGES) {
                extract(zip, "Documents/Downloads/" + name, new File(directory, name), 2 << 20);
            }
            extract(zip, "TSBin/Splash/Legacy.png", new File(directory, "Splash.png"), 8 << 20);
        }
        Files.createDirectories(new File(profile, "Documents/EA Games/The Sims 2 Legacy/Downloads").toPath());
        return directory;
    }

    /**
     * Accepts the archive only if it holds both TSBin/TS2Extender.asi and the INI. It closes the
     * ZipFile before throwing, so callers own and close only a returned one.
     */
    static ZipFile legacyZip(File archive) throws IOException {
        ZipFile zip = new ZipFile(archive);
        if (entry(zip, "TSBin/TS2Extender.asi") == null || entry(zip, ZIP_INI) == null) {
            zip.close();
            throw new IOException("Expected a TS2 Extender Legacy Collection ZIP");
        }
        return zip;
    }

    /**
     * The declared size must be known and at most 65,536 bytes, which also makes the int cast
     * exact, and the stream must end exactly there: readFully fails on fewer bytes and the extra
     * read() rejects more.
     */
    static String zipIni(File archive) throws IOException {
        try (ZipFile zip = legacyZip(archive)) {
            ZipEntry entry = entry(zip, ZIP_INI);
            long size = entry.getSize();
            if (size < 0 || size > 64 << 10 || entry.isDirectory()) throw new IOException("Invalid TS2 Extender INI");
            byte[] data = new byte[(int) size];
            try (DataInputStream input = new DataInputStream(zip.getInputStream(entry))) {
                input.readFully(data);
                if (input.read() != -1) throw new IOException("Invalid TS2 Extender INI size");
            }
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns null when nothing was staged, when [Splash] Enabled is off, or when the PNG is
     * missing, undecodable or too large. An INI over 65,536 bytes is skipped and the defaults
     * apply: enabled, coverage 0.5.
     */
    static Splash splash(File directory, File configuration) throws IOException {
        if (directory == null) return null;
        File ini = new File(configuration, INI_NAME);
        if (!ini.isFile()) ini = new File(directory, INI_NAME);
        boolean enabled = true;
        float coverage = 0.5f;
        if (ini.isFile() && ini.length() <= 64 << 10) {
            boolean splash = false;
            for (String raw : Files.readAllLines(ini.toPath(), StandardCharsets.UTF_8)) {
                // Drops a leading byte-order mark or a ; or # comment tail, then trims, e.g.
                // Enabled = 0 ; off becomes Enabled = 0.
                String line = raw.replaceFirst("^[\\uFEFF]|[;#].*$", "").trim();
                // Any header resets the flag, so only keys under a case-insensitive [Splash] are
                // read.
                if (line.startsWith("[")) splash = "[Splash]".equalsIgnoreCase(line);
                else if (splash && line.contains("=")) {
                    // The limit of 2 keeps later = signs in the value, e.g. a=b=c gives key a and
                    // value b=c.
                    String[] pair = line.split("=", 2);
                    String key = pair[0].trim(), value = pair[1].trim();
                    if ("Enabled".equalsIgnoreCase(key)) {
                        // Other values leave the earlier setting; a later duplicate key overrides
                        // an earlier one.
                        if ("true".equalsIgnoreCase(value) || "1".equals(value)) enabled = true;
                        else if ("false".equalsIgnoreCase(value) || "0".equals(value)) enabled = false;
                    } else if ("VerticalCoverage".equalsIgnoreCase(key)) {
                        try {
                            float parsed = Float.parseFloat(value);
                            // Must lie in (0, 1]; 0 or 1.5 keep the previous value.
                            if (parsed > 0f && parsed <= 1f) coverage = parsed;
                        } catch (NumberFormatException ignored) {
                            // A malformed coverage value keeps the default.
                        }
                    }
                }
            }
        }
        if (!enabled) return null;
        String path = new File(directory, "Splash.png").getAbsolutePath();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This pass reads only the dimensions, so an oversized image is rejected before its pixels
        // are allocated.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // A failed decode leaves the width at -1. The long cast stops overflow: 4000 x 2000 =
        // 8,000,000 passes, 4000 x 2001 fails.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || bounds.outWidth * (long) bounds.outHeight > 8_000_000L) return null;
        Bitmap image = BitmapFactory.decodeFile(path);
        return image == null ? null : new Splash(image, coverage);
    }

    /**
     * A missing entry deletes target so a stale copy from earlier staging can't survive. The limit
     * is checked on the declared size and again on the bytes actually read.
     */
    private static void extract(ZipFile zip, String name, File target, int limit) throws IOException {
        ZipEntry entry = entry(zip, name);
        if (entry == null) {
            Files.deleteIfExists(target.toPath());
            return;
        }
        if (entry.isDirectory() || entry.getSize() < 0 || entry.getSize() > limit) {
            throw new IOException("Invalid TS2 Extender entry " + name);
        }
        long total = 0;
        byte[] buffer = new byte[8192];
        try (InputStream input = zip.getInputStream(entry);
             OutputStream output = Files.newOutputStream(target.toPath())) {
            int count;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                if (total > limit) throw new IOException("TS2 Extender entry exceeds size limit " + name);
                output.write(buffer, 0, count);
            }
        }
        // Any mismatch with the declared size fails, whether the stream ran short or long.
        if (total != entry.getSize()) throw new IOException("Truncated TS2 Extender entry " + name);
        if (target.getName().endsWith(".package")) {
            try (DataInputStream input = new DataInputStream(Files.newInputStream(target.toPath()))) {
                // readInt reads big-endian and throws EOFException on files under four bytes.
                if (input.readInt() != 0x44425046) throw new IOException("Invalid TS2 Extender package " + name);
            }
        }
    }

    private static ZipEntry entry(ZipFile zip, String name) {
        ZipEntry entry = zip.getEntry(name);
        // Falls back to the backslash form, e.g. TSBin\TS2Extender.ini, for archives that store
        // paths that way.
        return entry == null ? zip.getEntry(name.replace('/', '\\')) : entry;
    }

    /**
     * A decoded splash image with its vertical coverage fraction in (0, 1].
     */
    static final class Splash {
        final Bitmap image;
        final float coverage;

        Splash(Bitmap image, float coverage) {
            this.image = image;
            this.coverage = coverage;
        }
    }
}
