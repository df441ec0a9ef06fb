/*
 * Keeps a mirror of a live neighborhood directory, plus one earlier generation, under the
 * profile's Backups directory, and can restore either of them into the live location. mirror scans
 * both trees and copies only new or changed files, using partial copies that can be resumed.
 * Before it overwrites or deletes the mirror's old files, it moves them into the previous
 * generation, whose delta file lists every entry that generation held. A manifest records time,
 * file count and byte count; while a pending manifest file exists, the mirror counts as mid-update
 * and complete reports nothing. restore copies a verified generation into a staging tree and swaps
 * it in with atomic renames, and recoverRestore finishes or discards that swap after an
 * interruption.
 */
package org.elranix.port.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/** Maintains two verified stable neighborhood generations for recovery. */
public final class NeighborhoodBackup {
    /**
     * COMPLETE covers both a finished copy and a mirror that was already up to date; NO_SOURCE
     * means the live directory is missing; LOW_SPACE means nothing was changed because the planned
     * copy was too large.
     */
    public static enum Status { COMPLETE, NO_SOURCE, LOW_SPACE }
    /**
     * Byte counters owned by the caller: mirror adds to planned and copy adds to copied, and
     * neither is reset here, so one object reused across calls keeps accumulating.
     */
    public static final class Progress { public long copied, planned; }
    /**
     * Values parsed from a manifest file; previous records which generation the values came from
     * and is never written to disk.
     */
    public static final class Manifest { public final boolean previous; public final long time, files, bytes;
        private Manifest(long time, long files, long bytes, boolean previous) {
            this.previous = previous; this.time = time; this.files = files; this.bytes = bytes; }
        /**
         * restore uses this to check that the manifest it was given still equals a freshly re-read
         * one, so a generation that was rotated or rewritten in the meantime is refused.
         */
        private boolean matches(Manifest m) {
            return m != null && previous == m.previous && time == m.time && files == m.files
                && bytes == m.bytes; } }
    /**
     * Holds the open lock-file channel; releasing the channel also releases the OS file lock taken
     * in tryLock.
     */
    public static final class Guard implements AutoCloseable {
        private final FileChannel channel;
        private Guard(FileChannel channel) { this.channel = channel; }
        @Override public void close() throws IOException {
            synchronized (NeighborhoodBackup.class) {
                // Only the Guard currently recorded in held may release it, so closing a stale
                // Guard a second time does nothing.
                if (held != this) return;
                try { channel.close(); } finally { held = null; }
            }
        }
    }
    /**
     * Buffer size of 256 KiB, allocated once per mirror or restore and shared by all of its file
     * copies.
     */
    private static final int BUFFER_SIZE = 256 * 1024;
    /**
     * Sentinel deadline that turns off the timeout in checkTime; a thread interrupt is still
     * honoured.
     */
    private static final long NO_DEADLINE = Long.MAX_VALUE;
    /**
     * Shared by every instance and guarded by the class monitor, so one process holds at most one
     * Guard whatever the profile.
     */
    private static Guard held;
    /**
     * Fixed paths under the profile's Backups directory; pending exists only while the mirror is
     * being changed, part holds resumable copies, and replaced, staging and ready are the stages
     * of a restore.
     */
    private final Path profile, live, backups, mirror, previous, rotating, manifest, pending, part, replaced, staging, ready;
    /**
     * Delta of the previous generation while mirror runs, read by preserve; restore clears it so
     * preserve does nothing during a restore copy.
     */
    private Properties activeDelta;

    public NeighborhoodBackup(File profile) { this(profile, false); }
    /**
     * castaway chooses between the two fixed neighborhood locations under the profile's Documents
     * directory; every backup path lies beside it under Backups.
     */
    public NeighborhoodBackup(File profile, boolean castaway) {
        this.profile = profile.toPath();
        live = this.profile.resolve(castaway
            ? "Documents/Electronic Arts/The Sims Castaway Stories/Neighborhoods"
            : "Documents/EA Games/The Sims 2 Legacy/Neighborhoods");
        backups = this.profile.resolve("Backups");
        mirror = backups.resolve("Neighborhoods");
        previous = backups.resolve("Neighborhoods.previous");
        rotating = backups.resolve("Neighborhoods.rotating");
        manifest = backups.resolve("Neighborhoods.manifest");
        pending = backups.resolve("Neighborhoods.manifest.tmp");
        part = backups.resolve("Neighborhoods.copy");
        replaced = backups.resolve("Neighborhoods.replaced");
        staging = backups.resolve("Neighborhoods.restoring");
        ready = backups.resolve("Neighborhoods.restore-ready");
    }

    /**
     * Returns null instead of blocking, both when this process already holds a Guard and when
     * another process holds the file lock.
     */
    public static synchronized Guard tryLock(File profile) throws IOException {
        if (held != null) return null;
        FileChannel channel = FileChannel.open(
            new File(profile, "neighborhoods.lock").toPath(),
            StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            // On a failed lock attempt the channel is closed on every path, so no file handle is
            // left open.
            if (channel.tryLock() != null) return held = new Guard(channel);
        } catch (IOException | RuntimeException e) { channel.close(); throw e; }
        channel.close();
        return null;
    }

    public Manifest complete() { return complete(false); }

    /**
     * Lists zero, one or two generations, newest time first; a generation that fails its checks is
     * left out rather than reported as an error.
     */
    public List<Manifest> generations() {
        ArrayList<Manifest> generations = new ArrayList<Manifest>();
        Manifest current = complete(false), old = complete(true);
        if (current != null) generations.add(current);
        if (old != null) generations.add(old);
        generations.sort((left, right) -> Long.compare(right.time, left.time));
        return Collections.unmodifiableList(generations);
    }

    /**
     * Any unreadable, oversized or inconsistent manifest becomes null. A missing key makes
     * Long.parseLong throw NumberFormatException, which is an IllegalArgumentException, so it also
     * becomes null.
     */
    private Manifest complete(boolean previous) {
        Path generation = previous ? this.previous.resolve("Neighborhoods") : mirror;
        Path file = previous ? this.previous.resolve("manifest") : manifest;
        try {
            checkDirectories(generation);
            // For the current mirror, an existing pending file means a run stopped between moving
            // the manifest aside and writing the new one, so the mirror cannot be trusted.
            if (!isDirectory(generation) || (!previous && exists(pending))
                || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                || Files.size(file) > 1024) return null;
            Properties values = new Properties();
            try (FileInputStream input = new FileInputStream(file.toFile())) {
                values.load(input);
            }
            long time = Long.parseLong(values.getProperty("time"));
            long files = Long.parseLong(values.getProperty("files"));
            long bytes = Long.parseLong(values.getProperty("bytes"));
            if (time <= 0 || files < 0 || bytes < 0) return null;
            Manifest result = new Manifest(time, files, bytes, previous);
            // The previous generation counts as complete only if the files it points to, which may
            // still live in the mirror, add up to the counts in its manifest.
            if (previous) verifyGeneration(result, restoreSources(true));
            return result;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    private Path sessionMarker() { return backups.resolve("Neighborhoods.session.properties"); }

    /**
     * A recovery record that exists but is not a small regular file raises an error instead of
     * being ignored; the failure counts only if the record names this same profile after
     * canonicalization.
     */
    public boolean hasLoadFailure(File logDirectory) throws IOException {
        Path marker = new File(logDirectory, "neighborhood-recovery.properties").toPath();
        if (!exists(marker)) return false;
        if (!Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS)
            || Files.size(marker) > 8192) throw new IOException("Invalid neighborhood recovery record");
        Properties values = new Properties();
        try (FileInputStream input = new FileInputStream(marker.toFile())) { values.load(input); }
        String failedProfile = values.getProperty("profile");
        // Canonical paths make two different spellings of the same profile directory compare
        // equal.
        return failedProfile != null && new File(failedProfile).getCanonicalFile().equals(profile.toFile().getCanonicalFile());
    }

    /**
     * Returns null when backing up may go ahead, or a reason to hold it back. A missing session
     * marker means no session was ever begun; a marker that is malformed, oversized, not a regular
     * file or not "clean" all give the same unclean-session reason.
     */
    public String holdReason(boolean failed) throws IOException {
        if (failed) return "load failure recorded";
        checkDirectories(backups);
        Path path = sessionMarker();
        if (!exists(path)) return null;
        if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && Files.size(path) <= 1024) {
            Properties values = new Properties();
            try (FileInputStream input = new FileInputStream(path.toFile())) { values.load(input); }
            catch (IllegalArgumentException ignored) { return "previous session did not end cleanly"; }
            if ("clean".equals(values.getProperty("state"))) return null; }
        return "previous session did not end cleanly";
    }

    public void beginSession() throws IOException { writeSession("running"); }
    public void finishSession() throws IOException { writeSession("clean"); }

    /**
     * The marker is written to a temporary file, synced and then renamed over the old one, so a
     * reader sees either the old state or the new one and never a partly written file.
     */
    private void writeSession(String state) throws IOException {
        checkDirectories(backups);
        Files.createDirectories(backups);
        Path temp = backups.resolve("Neighborhoods.session.properties.tmp");
        if (exists(temp) && !Files.isRegularFile(temp, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("Invalid neighborhood session path");
        Properties values = new Properties();
        values.setProperty("state", state);
        try (FileOutputStream output = new FileOutputStream(temp.toFile())) {
            values.store(output, null);
            output.getFD().sync();
        }
        move(temp, sessionMarker());
    }

    /**
     * Work happens in a fixed order: plan deletions and copies, keep only the partial copies that
     * can still be resumed, return early if the mirror is current or space is short, rotate the
     * old mirror into previous, mark the manifest pending, delete, create directories, copy, and
     * finally write the manifest. Checks of the deadline and of interruption throw
     * InterruptedIOException at any step.
     */
    public Status mirror(long timeoutMillis, Progress progress, Runnable heartbeat) throws IOException {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        checkDirectories(backups);
        // A rotation left over from an interrupted run is discarded; previous is only ever
        // replaced by a finished rotating tree.
        deleteTree(rotating);
        checkDirectories(live);
        if (!isDirectory(live)) return Status.NO_SOURCE;
        checkDirectories(mirror);
        Map<Path, BasicFileAttributes> source = scan(live, deadline);
        Map<Path, BasicFileAttributes> destination = scan(mirror, deadline);
        ArrayList<Path> delete = new ArrayList<Path>(), copy = new ArrayList<Path>();
        long files = 0, bytes = 0;
        for (Map.Entry<Path, BasicFileAttributes> entry : destination.entrySet()) {
            checkTime(deadline);
            BasicFileAttributes match = source.get(entry.getKey());
            // Mirror entries that are gone from the source, that changed between file and
            // directory, or that are neither a regular file nor a directory are all removed.
            if (match == null || match.isDirectory() != entry.getValue().isDirectory()
                || !(entry.getValue().isDirectory() || entry.getValue().isRegularFile())) delete.add(entry.getKey());
        }
        for (Map.Entry<Path, BasicFileAttributes> entry : source.entrySet()) {
            checkTime(deadline);
            BasicFileAttributes attributes = entry.getValue();
            if (attributes.isDirectory()) continue;
            // The source may hold only directories and regular files; a link or special file
            // aborts the whole run.
            requireRegular(live.resolve(entry.getKey()), attributes);
            files++; bytes += attributes.size();
            BasicFileAttributes old = destination.get(entry.getKey());
            // A file is recopied when it is new in the source, or when its size or modification
            // time differs; its contents are not compared.
            if (old == null || !old.isRegularFile() || old.size() != attributes.size()
                || !old.lastModifiedTime().equals(attributes.lastModifiedTime())) {
                copy.add(entry.getKey());
                progress.planned += attributes.size();
            }
        }

        Map<Path, Boolean> keepPart = new LinkedHashMap<Path, Boolean>();
        for (Path relative : copy) {
            // Each parent name gets a ".dir" suffix inside part, so a directory can never collide
            // with a file's ".tmp" or ".tmp.src" name; for example a/b.pkg becomes
            // a.dir/b.pkg.tmp.
            Path directory = part; if (relative.getParent() != null) for (Path name : relative.getParent()) directory = directory.resolve(name + ".dir");
            Path temp = directory.resolve(relative.getFileName() + ".tmp");
            Path markerFile = temp.resolveSibling(temp.getFileName() + ".src");
            BasicFileAttributes attributes = source.get(relative);
            checkDirectories(temp.getParent());
            // A partial copy is resumed only while its marker still describes the source file.
            boolean keep = false;
            if (Files.isRegularFile(temp, LinkOption.NOFOLLOW_LINKS)
                && Files.isRegularFile(markerFile, LinkOption.NOFOLLOW_LINKS)
                && Files.size(markerFile) <= 1024) {
                Properties marker = new Properties();
                try (FileInputStream input = new FileInputStream(markerFile.toFile())) {
                    marker.load(input);
                    long current = Files.size(temp);
                    // The length key is written only when a copy is interrupted. After a crash the
                    // marker lacks it, keep stays false and the copy restarts from zero. Example:
                    // source 10 MB with the same mtime and a 4 MB temp whose length is 4 MB is
                    // resumed, and planned drops by 4 MB.
                    keep = Long.toString(attributes.size()).equals(marker.getProperty("size"))
                        && Long.toString(attributes.lastModifiedTime().toMillis()).equals(marker.getProperty("mtime"))
                        && current <= attributes.size()
                        && Long.toString(current).equals(marker.getProperty("length"));
                    if (keep) progress.planned -= current;
                } catch (IOException | IllegalArgumentException ignored) {
                    // An unreadable marker leaves the partial copy to be discarded.
                }
            }
            // The kept temp file, its marker and each ".dir" parent up to part are recorded, so
            // the sweep below spares exactly those paths.
            if (keep) {
                keepPart.put(temp, true);
                keepPart.put(markerFile, true);
                for (Path parent = temp.getParent(); !parent.equals(part);
                    parent = parent.getParent()) keepPart.put(parent, true);
            }
        }
        // scan lists each directory before its contents, so the reversed list deletes children
        // before their parents.
        ArrayList<Path> stalePart = new ArrayList<Path>(scan(part, deadline).keySet());
        Collections.reverse(stalePart);
        for (Path stale : stalePart) if (!keepPart.containsKey(part.resolve(stale)))
            Files.delete(part.resolve(stale));
        // With nothing kept the sweep leaves part empty and it is removed, which lets the
        // up-to-date test below see no partial copies.
        if (keepPart.isEmpty()) Files.deleteIfExists(part);
        // Free space is measured on Backups if it exists, otherwise on the profile directory,
        // since Backups will be created there.
        Path volume = isDirectory(backups) ? backups : profile;
        Manifest existing = complete();
        // Returning early here leaves the manifest time unchanged, so previous is not rotated
        // again and keeps the older generation. complete is null while pending exists, so an
        // interrupted run never takes this path.
        if (existing != null && existing.files == files && existing.bytes == bytes && copy.isEmpty()
            && delete.isEmpty() && !exists(part) && source.keySet().equals(destination.keySet())) return Status.COMPLETE;
        // Space is refused when the bytes still to copy exceed half the usable space; for example
        // 600 MB planned against 1000 MB free gives LOW_SPACE.
        if (progress.planned > volume.toFile().getUsableSpace() / 2) return Status.LOW_SPACE;

        Files.createDirectories(backups);
        // Rotation runs only from a complete mirror. After an interrupted run existing is null,
        // and the earlier delta is reused below, so that generation is not overwritten with a
        // half-updated mirror.
        if (existing != null) rotate(existing, destination, source, deadline);
        // Reading the delta after rotation means the new delta is used when a rotation just took
        // place, and the one left by an interrupted run otherwise.
        activeDelta = delta();
        if (activeDelta != null) {
            // Source paths the previous generation never held are marked as added, and the delta
            // is rewritten through a temporary file and an atomic rename.
            for (Path relative : source.keySet()) if (!activeDelta.containsKey("entry." + relative))
                activeDelta.setProperty("added." + relative, "true");
            store(previous.resolve("delta.tmp"), activeDelta);
            move(previous.resolve("delta.tmp"), previous.resolve("delta"));
        }
        // From here until writeManifest the pending file stands in for the manifest, so complete
        // reports no current generation while the mirror is being changed.
        if (exists(manifest)) move(manifest, pending);
        else if (!exists(pending)) Files.createFile(pending);
        Files.createDirectories(mirror);
        // destination is in scan order, parents first; reversing it deletes files before their
        // directories, so deleteIfExists finds each directory empty.
        Collections.reverse(delete);
        // preserve moves a file the previous generation still needs into its own tree first, so
        // the delete does not lose it.
        for (Path relative : delete) { checkTime(deadline); preserve(relative); Files.deleteIfExists(mirror.resolve(relative)); }
        for (Map.Entry<Path, BasicFileAttributes> entry : source.entrySet()) {
            checkTime(deadline);
            if (entry.getValue().isDirectory()) Files.createDirectories(mirror.resolve(entry.getKey()));
        }
        // The heartbeat runs once after the deletion and directory phase, and again for each
        // buffer copy writes.
        heartbeat.run();

        byte[] buffer = new byte[BUFFER_SIZE];
        Files.createDirectories(part);
        for (Path relative : copy) copy(live.resolve(relative), mirror.resolve(relative),
            source.get(relative), buffer, deadline, progress, heartbeat);
        // Every copy has finished by this point, so only empty ".dir" folders can remain under
        // part.
        deleteTree(part);
        checkTime(deadline);
        // The new manifest is written only after every copy and deletion has completed; an
        // exception before this point leaves the pending file in place.
        writeManifest(files, bytes);
        return Status.COMPLETE;
    }

    /**
     * The previous generation is built without copying file contents: rotating gets a delta
     * listing each mirror entry with its size, or D for a directory, plus a copy of the manifest,
     * and an empty Neighborhoods tree that preserve fills later.
     */
    private void rotate(Manifest current, Map<Path, BasicFileAttributes> oldFiles,
        Map<Path, BasicFileAttributes> newFiles, long deadline) throws IOException {
        // createDirectory fails if rotating already exists, but mirror deleted any leftover one at
        // its start.
        Files.createDirectory(rotating);
        Files.createDirectory(rotating.resolve("Neighborhoods"));
        Properties delta = new Properties();
        long files = 0, bytes = 0;
        for (Map.Entry<Path, BasicFileAttributes> entry : oldFiles.entrySet()) {
            checkTime(deadline);
            BasicFileAttributes attributes = entry.getValue();
            if (!attributes.isDirectory()) {
                requireRegular(mirror.resolve(entry.getKey()), attributes);
                files++; bytes += attributes.size(); }
            delta.setProperty("entry." + entry.getKey(), attributes.isDirectory() ? "D"
                : Long.toString(attributes.size()));
        }
        // The listed mirror must add up to its manifest, otherwise the generation being rotated
        // has drifted and rotation is refused before previous is touched.
        if (files != current.files || bytes != current.bytes) throw new IOException("Backup contents differ from its manifest");
        for (Path relative : newFiles.keySet()) if (!oldFiles.containsKey(relative))
            delta.setProperty("added." + relative, "true");
        store(rotating.resolve("delta"), delta);
        Properties savedManifest = new Properties();
        savedManifest.setProperty("time", Long.toString(current.time));
        savedManifest.setProperty("files", Long.toString(current.files));
        savedManifest.setProperty("bytes", Long.toString(current.bytes));
        store(rotating.resolve("manifest"), savedManifest);
        checkTime(deadline);
        // The old previous is deleted before the rename, because a rename cannot replace a
        // directory that is not empty.
        deleteTree(previous);
        move(rotating, previous);
    }

    /**
     * The data is synced to disk before the stream closes, so a rename that follows never exposes
     * an unsynced file.
     */
    private static void store(Path file, Properties values) throws IOException {
        try (FileOutputStream output = new FileOutputStream(file.toFile())) {
            values.store(output, null);
            output.getFD().sync();
        }
    }

    /**
     * Returns null when previous has no delta, which is how restoreSources and mirror detect a
     * previous generation without one.
     */
    private Properties delta() throws IOException {
        Path file = previous.resolve("delta");
        checkDirectories(previous);
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) return null;
        Properties values = new Properties();
        try (FileInputStream input = new FileInputStream(file.toFile())) { values.load(input); }
        return values;
    }

    /**
     * Delta keys come from a file on disk, so each path is rejected unless it is relative, not
     * empty, already normalized and free of a leading "..", which keeps it inside the tree it
     * resolves against.
     */
    private Path deltaPath(String raw) throws IOException {
        Path relative = mirror.getFileSystem().getPath(raw);
        if (relative.isAbsolute() || relative.getRoot() != null || relative.toString().isEmpty()
            || !relative.normalize().equals(relative) || relative.startsWith("..")) throw new IOException("Invalid delta path");
        return relative;
    }

    /**
     * Only regular files listed in the active delta are moved. A file already in the previous tree
     * is left alone, so a repeated run never overwrites the preserved older copy with newer mirror
     * contents.
     */
    private void preserve(Path relative) throws IOException {
        Properties values = activeDelta;
        if (values == null || !values.containsKey("entry." + relative)
            || "D".equals(values.getProperty("entry." + relative))) return;
        Path old = previous.resolve("Neighborhoods").resolve(relative);
        checkDirectories(old.getParent());
        // Once moved, the older file lives in previous, and the mirror path either gets the new
        // copy or is deleted by the caller.
        if (exists(old)) return;
        Path current = mirror.resolve(relative);
        if (!Files.isRegularFile(current, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("Missing previous-generation file: " + relative);
        Files.createDirectories(old.getParent());
        move(current, old);
    }

    /**
     * Maps each relative path to the file it should be copied from, or to null for a directory.
     * Without a delta, the generation's own tree is taken as a full copy.
     */
    private Map<Path, Path> restoreSources(boolean previous) throws IOException {
        Map<Path, Path> sources = new LinkedHashMap<Path, Path>();
        Properties delta = previous ? delta() : null;
        Path from = previous ? this.previous.resolve("Neighborhoods") : mirror;
        // The no-delta path covers the current mirror and a previous generation lacking a delta.
        if (delta == null) {
            for (Map.Entry<Path, BasicFileAttributes> entry : scan(from, NO_DEADLINE).entrySet()) {
                if (!entry.getValue().isDirectory()) requireRegular(from.resolve(entry.getKey()), entry.getValue());
                sources.put(entry.getKey(), entry.getValue().isDirectory() ? null : from.resolve(entry.getKey())); }
            return sources;
        }
        ArrayList<String> names = new ArrayList<String>(delta.stringPropertyNames());
        Collections.sort(names);
        for (String name : names) {
            if (!name.startsWith("entry.")) continue;
            Path relative = deltaPath(name.substring(6));
            if ("D".equals(delta.getProperty(name))) { sources.put(relative, null); continue; }
            Path match = from.resolve(relative);
            // A file that was never moved into previous is still unchanged in the mirror, so the
            // mirror copy is used; its size must still equal the size in the delta.
            if (!exists(match)) match = mirror.resolve(relative);
            checkDirectories(match.getParent());
            if (!Files.isRegularFile(match, LinkOption.NOFOLLOW_LINKS)
                || Files.size(match) != Long.parseLong(delta.getProperty(name)))
                throw new IOException("Previous generation is incomplete: " + relative);
            sources.put(relative, match);
        }
        return sources;
    }

    /**
     * Counts files and sums their current on-disk sizes; directories are skipped, because their
     * map value is null.
     */
    private static void verifyGeneration(Manifest expected, Map<Path, Path> sources) throws IOException {
        long files = 0, bytes = 0;
        for (Path source : sources.values()) if (source != null) { files++; bytes += Files.size(source); }
        if (files != expected.files || bytes != expected.bytes) throw new IOException("Backup contents differ from its manifest");
    }

    /** Preserve a fully prepared neighborhood tree from an interrupted restore. */
    public void recoverRestore() throws IOException {
        // A tree that was already fully staged is moved into place only if the live directory is
        // missing; otherwise it is discarded. Staging, partial copies and rotation leftovers are
        // deleted either way, which also drops any mirror copies that could have been resumed.
        if (!isDirectory(backups)) return;
        checkDirectories(backups);
        if (exists(ready)) {
            checkDirectories(ready);
            checkDirectories(live);
            if (!exists(live)) { Files.createDirectories(live.getParent()); move(ready, live); }
            else deleteTree(ready);
        }
        deleteTree(staging);
        deleteTree(part);
        deleteTree(rotating);
    }

    /** Restore one verified backup generation without overwriting the pre-restore state. */
    public void restore(Manifest selected) throws IOException {
        // activeDelta is cleared so that copy, and through it preserve, moves nothing out of the
        // mirror while restoring.
        Manifest current = null;
        activeDelta = null;
        // The generation is re-read from disk, which for previous also re-runs its file
        // verification.
        if (selected != null) current = complete(selected.previous);
        if (selected == null || !selected.matches(current))
            throw new IOException("Backup is incomplete or has changed");
        recoverRestore();
        checkDirectories(live);
        Map<Path, Path> sources = restoreSources(selected.previous);
        verifyGeneration(current, sources);
        // Free space is compared with the whole generation size, because every file is copied into
        // staging and nothing is resumed.
        if (current.bytes > backups.toFile().getUsableSpace())
            throw new IOException("Not enough free space to restore neighborhoods");
        Files.createDirectories(live.getParent());
        // createDirectory fails if staging already exists, but recoverRestore has just removed it.
        Files.createDirectory(staging);
        try {
            Progress progress = new Progress();
            byte[] buffer = new byte[BUFFER_SIZE];
            Files.createDirectory(part);
            for (Map.Entry<Path, Path> entry : sources.entrySet()) {
                Path output = staging.resolve(entry.getKey());
                if (entry.getValue() == null) { Files.createDirectories(output); continue; }
                Files.createDirectories(output.getParent());
                copy(entry.getValue(), output, Files.readAttributes(entry.getValue(),
                    BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS),
                    buffer, NO_DEADLINE, progress, () -> {});
            }
            // Files.delete succeeds only when part is empty, which holds once each copy has
            // removed its temp files and ".dir" folders.
            Files.delete(part);
            // Only one earlier live tree is kept: an older replaced copy is deleted before the
            // current live tree takes its place.
            if (exists(live)) deleteTree(replaced);
            move(staging, ready);
            // The order ready, then live aside, then ready into live means that at each crash
            // point recoverRestore can either finish the move or see live already in place.
            if (exists(live)) move(live, replaced);
            move(ready, live);
        } catch (IOException e) {
            try {
                // The replaced tree goes back only when the swap stopped after live was moved
                // aside but before ready arrived.
                if (exists(ready) && !exists(live) && exists(replaced)) move(replaced, live);
                if (exists(live)) deleteTree(ready);
                deleteTree(staging);
                deleteTree(part);
            } catch (IOException cleanup) { e.addSuppressed(cleanup); }
            throw e;
        }
    }

    /**
     * Copies into a temp file under part and renames it into output. An interrupted copy keeps its
     * temp file and records the length in the marker so a later mirror can resume it; any other
     * failure deletes both files.
     */
    private void copy(Path input, Path output, BasicFileAttributes attributes, byte[] buffer,
        long deadline, Progress progress, Runnable heartbeat) throws IOException {
        // Outputs outside the mirror belong to a restore, so their temp paths are built from
        // staging instead.
        Path relative = output.startsWith(mirror) ? mirror.relativize(output) : staging.relativize(output);
        Path directory = part; if (relative.getParent() != null) for (Path name : relative.getParent()) directory = directory.resolve(name + ".dir");
        Files.createDirectories(directory); Path temp = directory.resolve(relative.getFileName() + ".tmp");
        Path marker = temp.resolveSibling(temp.getFileName() + ".src");
        Properties identity = new Properties();
        identity.setProperty("size", Long.toString(attributes.size()));
        identity.setProperty("mtime", Long.toString(attributes.lastModifiedTime().toMillis()));
        try {
            // An existing temp file is treated as a verified prefix: mirror has already deleted
            // any temp file that cannot be resumed, and restore starts with an empty part.
            long offset = exists(temp) ? Files.size(temp) : 0;
            // The marker is rewritten without a length, so a crash during the copy leaves a marker
            // that mirror will not resume.
            store(marker, identity);
            try (FileInputStream in = new FileInputStream(input.toFile());
                FileOutputStream out = new FileOutputStream(temp.toFile(), true)) {
                try {
                    checkTime(deadline);
                    // Reading starts at the temp file's length while output appends, so a resumed
                    // 4 MB temp file gets only the remaining bytes.
                    in.getChannel().position(offset);
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        checkTime(deadline); out.write(buffer, 0, read);
                        progress.copied += read; heartbeat.run(); }
                    checkTime(deadline); Files.setLastModifiedTime(temp, attributes.lastModifiedTime());
                    out.flush(); out.getFD().sync();
                } catch (InterruptedIOException e) {
                    // The temp file is synced before its length is recorded, so the marker never
                    // claims more bytes than are on disk.
                    out.flush(); out.getFD().sync(); identity.setProperty("length", Long.toString(Files.size(temp)));
                    store(marker, identity); throw e;
                }
            }
            checkTime(deadline);
            // In the mirror, the older file is preserved into previous just before the new copy
            // replaces it.
            if (output.startsWith(mirror)) preserve(mirror.relativize(output));
            move(temp, output); Files.delete(marker);
            // Empty ".dir" parents are removed upward as far as part; the first folder that is not
            // empty ends the walk, since its ancestors are not empty either.
            Path parent = temp.getParent(); while (!parent.equals(part)) {
                try (DirectoryStream<Path> entries = Files.newDirectoryStream(parent)) {
                    if (entries.iterator().hasNext()) return;
                }
                Files.delete(parent); parent = parent.getParent();
            }
        } catch (InterruptedIOException e) { throw e;
        } catch (IOException e) { try { Files.deleteIfExists(temp); Files.deleteIfExists(marker); }
            catch (IOException cleanup) { e.addSuppressed(cleanup); } throw e; }
    }

    /**
     * The pending file is overwritten in place and then renamed over the manifest, so the manifest
     * either keeps its old state or is complete and new.
     */
    private void writeManifest(long files, long bytes) throws IOException {
        Properties values = new Properties();
        values.setProperty("time", Long.toString(System.currentTimeMillis()));
        values.setProperty("files", Long.toString(files)); values.setProperty("bytes", Long.toString(bytes));
        // The pending file must already exist from mirror, so a missing or replaced one aborts
        // instead of producing a manifest.
        if (!Files.isRegularFile(pending, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("Invalid manifest path");
        try (FileOutputStream output = new FileOutputStream(pending.toFile())) {
            values.store(output, null);
            output.getFD().sync();
        }
        move(pending, manifest);
    }

    /**
     * Returns paths relative to root in pre-order, parents before children, with the root itself
     * left out; links are not followed, so they appear as entries of their own. A missing root
     * gives an empty map.
     */
    private static Map<Path, BasicFileAttributes> scan(Path root, long deadline) throws IOException {
        final Map<Path, BasicFileAttributes> result = new LinkedHashMap<Path, BasicFileAttributes>();
        checkTime(deadline);
        if (!exists(root)) return result;
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            // Directories are recorded through visitFile, so they appear in the map alongside
            // files.
            @Override public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attributes)
                throws IOException { return directory.equals(root) ? FileVisitResult.CONTINUE : visitFile(directory, attributes); }
            @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                checkTime(deadline);
                result.put(root.relativize(file), attributes); return FileVisitResult.CONTINUE;
            }
        });
        return result;
    }

    /**
     * Deletes children before parents by reversing the pre-order scan; a missing root is not an
     * error.
     */
    private static void deleteTree(Path root) throws IOException {
        ArrayList<Path> paths = new ArrayList<Path>(scan(root, NO_DEADLINE).keySet());
        Collections.reverse(paths); for (Path relative : paths) Files.delete(root.resolve(relative));
        Files.deleteIfExists(root);
    }

    /**
     * Walks from path upward while still inside the profile and fails on any existing ancestor
     * that is not a real directory, such as a link or a file.
     */
    private void checkDirectories(Path path) throws IOException {
        for (; path.startsWith(profile); path = path.getParent())
            if (exists(path) && !isDirectory(path)) throw new IOException("Invalid directory: " + path);
    }
    /**
     * The deadline is compared by difference, the way System.nanoTime values are meant to be
     * compared; an interrupt cancels work even when the deadline is NO_DEADLINE.
     */
    private static void checkTime(long deadline) throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted() || deadline != NO_DEADLINE && System.nanoTime() - deadline >= 0)
            throw new InterruptedIOException("Neighborhood backup timed out or was cancelled");
    }
    private static void requireRegular(Path path, BasicFileAttributes attributes) throws IOException {
        if (!attributes.isRegularFile()) throw new IOException("Invalid save file: " + path);
    }
    /**
     * Links are not followed, so a link counts as existing but never as a directory.
     */
    private static boolean exists(Path path) { return Files.exists(path, LinkOption.NOFOLLOW_LINKS); }
    private static boolean isDirectory(Path path) { return Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS); }
    /**
     * Every rename is atomic and replaces an existing target; for directories this works only if
     * the target is absent or empty, which is why callers delete old trees first.
     */
    private static void move(Path source, Path target) throws IOException {
        Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }
}
