/*
 * Talks to the GitHub REST API from the device. releases() returns a repository's release list
 * through a JSON file cache plus a timestamp file. download() streams a binary into a file with
 * size limits, progress fields on a Work.Job and cancellation through a CancellationSignal. http()
 * and read() both buffer a bounded amount of text and decode it as UTF-8, and write() replaces a
 * cache file through a synced temporary file. Network calls use a 20 second connect and read
 * timeout and send the package name as User-Agent.
 */
package org.elranix.port.launcher;

import android.content.Context;
import android.os.CancellationSignal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONException;

/** Retrieves published releases from GitHub directly on the device. */
final class TurnipReleases {
    /**
     * 256 MiB, 268,435,456 bytes; TurnipDownload passes this as its download cap.
     */
    static final long MAX_BYTES = 256L * 1024L * 1024L;
    /**
     * Six hours, 21,600,000 ms: a cached release list younger than this is returned without a
     * request.
     */
    private static final long FRESH_MS = 6L * 60L * 60L * 1000L;
    private static final int TIMEOUT_MS = 20_000;
    /**
     * Owner/name pairs in the form releases() accepts.
     */
    static final String[] REPOSITORIES = {
            "driver-maker-one/turnip-builds",
            "driver-maker-two/Adreno-Tools-Drivers",
            "driver-maker-three/Turnip-Builds",
            "driver-maker-four/drivers",
            "driver-maker-five/AdrenoToolsDrivers",
            "driver-maker-six/mesa-unified",
            "driver-maker-seven/AdrenoToolsDrivers",
    };

    private TurnipReleases() {
    }

    /**
     * Returns up to ten releases of a repository, cached for six hours; the stale cache is used
     * when the request fails.
     */
    static JSONArray releases(Context context, String repository) throws IOException {
        // Only owner/name made of letters, digits, underscore, dot or hyphen passes, so "a/b" is
        // accepted and "a/b/c" or "../x" are not; the value then fits a URL path and a file name.
        if (repository == null || !repository.matches("[\\w.-]+/[\\w.-]+")) {
            throw new IOException("invalid repository");
        }
        // "owner/name" becomes "owner_name" for both cache files.
        String safe = repository.replace('/', '_');
        File cache = new File(State.folder(context), "github-" + safe + ".json");
        File stamp = new File(State.folder(context), "github-" + safe + ".stamp");
        // The stamp's modification time records the last fetch; abs() also treats a stamp dated
        // more than six hours in the future as stale.
        if (cache.isFile() && stamp.isFile()
                && Math.abs(System.currentTimeMillis() - stamp.lastModified()) < FRESH_MS) {
            try {
                return new JSONArray(read(cache, 2 * 1024 * 1024));
            } catch (JSONException | IOException ignored) {
                // An unreadable or unparsable cache is dropped and the network is tried.
                cache.delete();
                stamp.delete();
            }
        }
        try {
            // per_page=10 limits the reply to ten releases; the body is capped at 2 MiB.
            String text = http(context, "https://api.github.com/repos/" + repository
                    + "/releases?per_page=10", 2 * 1024 * 1024);
            // Parsing before writing keeps a non-JSON reply out of the cache.
            JSONArray releases = new JSONArray(text);
            write(cache, text);
            if (!stamp.exists() && !stamp.createNewFile() && !stamp.isFile()) {
                throw new IOException("cannot stamp " + repository);
            }
            // If the time cannot be set the stamp is deleted, so the next call fetches again
            // instead of trusting an old time.
            if (!stamp.setLastModified(System.currentTimeMillis())) {
                stamp.delete();
            }
            return releases;
        } catch (JSONException e) {
            // Invalid JSON from the server is reported as IOException without falling back to the
            // cache.
            throw new IOException("GitHub releases", e);
        } catch (IOException e) {
            // On a network or write failure, a cache of any age is returned if it parses;
            // otherwise the original error is rethrown.
            if (!cache.isFile()) {
                throw e;
            }
            try {
                return new JSONArray(read(cache, 2 * 1024 * 1024));
            } catch (JSONException ignored) {
                throw e;
            }
        }
    }

    /** Downloads {@code address} into {@code target}, failing above {@code limit} bytes or when cancelled. */
    static void download(Context context, String address, File target, long limit,
                         CancellationSignal cancellation, Work.Job job) throws IOException {
        if (cancellation != null) {
            // A signal already cancelled fails before any connection is opened.
            if (cancellation.isCanceled()) {
                throw new Failure(Failure.CANCELLED, null);
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        if (cancellation != null) {
            // On cancel the connection is disconnected on a new thread, so the cancel call does
            // not wait; a blocked read then fails with IOException, which the catch below reports
            // as cancelled.
            cancellation.setOnCancelListener(() -> new Thread(connection::disconnect,
                    "turnip-cancel").start());
        }
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", context.getPackageName());
            connection.setRequestProperty("Accept", "application/octet-stream");
            // Cancellation is checked again after the response arrives, since it may have happened
            // while waiting.
            int code = connection.getResponseCode();
            if (cancellation != null) {
                if (cancellation.isCanceled()) {
                    throw new Failure(Failure.CANCELLED, null);
                }
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            long length = connection.getContentLengthLong();
            if (job != null) {
                // An unknown length (-1) shows as total 0.
                job.total = length > 0 ? length : 0L;
            }
            // Rejects early by the declared length; the loop enforces the limit again when no
            // length is declared.
            if (length > limit) {
                throw new IOException("file is too large");
            }
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parent);
            }
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                long done = 0;
                int read;
                while ((read = input.read(buffer)) > 0) {
                    if (cancellation != null) {
                        if (cancellation.isCanceled()) {
                            throw new Failure(Failure.CANCELLED, null);
                        }
                    }
                    done += read;
                    // The check comes before the write, so the file never holds more than limit
                    // bytes.
                    if (done > limit) {
                        throw new IOException("file is too large");
                    }
                    output.write(buffer, 0, read);
                    if (job != null) {
                        job.done = done;
                    }
                }
                // Checked only when the length is known; a short body, say 900 of 1000 bytes, is
                // an error.
                if (length >= 0 && done != length) {
                    throw new IOException("incomplete download");
                }
            }
            if (cancellation != null) {
                if (cancellation.isCanceled()) {
                    throw new Failure(Failure.CANCELLED, null);
                }
            }
        } catch (IOException e) {
            // Any I/O error while the signal is cancelled is reported as cancellation instead.
            if (cancellation != null) {
                if (cancellation.isCanceled()) {
                    throw new Failure(Failure.CANCELLED, null);
                }
            }
            throw e;
        } finally {
            if (cancellation != null) {
                // The listener is removed so a later cancel does not act on this finished
                // connection.
                cancellation.setOnCancelListener(null);
            }
            connection.disconnect();
        }
    }

    /**
     * Returns a GET body as UTF-8, failing on any status other than 200 or on more than limit
     * bytes.
     */
    private static String http(Context context, String address, int limit) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", "application/vnd.github+json");
            connection.setRequestProperty("User-Agent", context.getPackageName());
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    // Checked before writing, so at most limit bytes are ever buffered.
                    if (output.size() + read > limit) {
                        throw new IOException("response is too large");
                    }
                    output.write(buffer, 0, read);
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Same bounded UTF-8 read for a local file, failing above limit bytes.
     */
    private static String read(File file, int limit) throws IOException {
        try (InputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) {
                if (output.size() + read > limit) {
                    throw new IOException(file.getName() + " is too large");
                }
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Replaces {@code target} with {@code text} through a synced temporary file. */
    private static void write(File target, String text) throws IOException {
        // The temporary file sits beside the target; the target is replaced only after all text is
        // written and synced, so a failed write leaves the old cache in place.
        File temporary = new File(target.getParentFile(), target.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        Files.move(temporary.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

}
