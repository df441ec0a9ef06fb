/*
 * Finds files under a root that match the selected categories' globs, then deletes them as a job.
 * scan walks the tree without entering symbolic links or special files, and skips TSData path
 * segments and .package files. It records each match's size, modification time and file key in a
 * Plan. Job.work rechecks every entry against that record and fails before deleting anything if
 * one differs. It then deletes the files and removes directories left empty.
 */
package org.elranix.port.launcher;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class Cleanup {

	static final class Entry {
		final File file;
		final long size, modified;
		/**
		 * May be null when the file system gives no key; the recheck then skips this test.
		 */
		final Object key;

		Entry(File file, BasicFileAttributes attributes) {
			this.file = file;
			size = attributes.size();
			modified = attributes.lastModifiedTime().toMillis();
			key = attributes.fileKey();
		}
	}

	static final class Plan {
		final File root;
		final List<Entry> files;
		final long bytes;

		Plan(File root, List<Entry> files) {
			this.root = root;
			// Read-only view; bytes, the sum of entry sizes, becomes the job's byte total.
			this.files = Collections.unmodifiableList(files);
			long total = 0;
			for (Entry file : files) total += file.size;
			bytes = total;
		}
	}

	static final class Job extends Work.Job {
		final Plan plan;

		Job(Context context, Plan plan) {
			super(74, Texts.t(context, 37), plan.root);
			this.plan = plan;
			total = plan.bytes;
			itemsTotal = plan.files.size();
		}

		@Override
		void work() throws IOException {
			// The trailing separator stops a sibling such as /data/game2 from passing the prefix
			// test for root /data/game.
			String root = plan.root.getCanonicalPath() + File.separator;
			// Verify every planned file is still the one that was scanned before deleting anything.
			for (Entry target : plan.files) {
				String relative = plan.root.toPath().relativize(target.file.toPath())
						.toString().replace(File.separatorChar, '/');
				if (protectedPath(relative)) {
					throw new Failure(Failure.UNSAFE, target.file.getPath());
				}
				BasicFileAttributes attributes;
				try {
					attributes = Files.readAttributes(target.file.toPath(),
							BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
				} catch (IOException e) {
					throw new Failure(Failure.CHANGED, target.file.getPath());
				}
				if (!attributes.isRegularFile()
						|| attributes.size() != target.size
						|| attributes.lastModifiedTime().toMillis() != target.modified
						|| target.key != null && !target.key.equals(attributes.fileKey())
						|| !target.file.getCanonicalPath().startsWith(root)) {
					throw new Failure(Failure.CHANGED, target.file.getPath());
				}
			}
			List<File> directories = new ArrayList<>();
			for (Entry target : plan.files) {
				file = target.file.getName();
				// Only deleted files add bytes, but every entry advances the item count.
				if (target.file.delete()) done += target.size;
				itemsDone++;
				// Gathers each ancestor up to, but not including, the root.
				for (File directory = target.file; (directory = directory.getParentFile()) != null
						&& !directory.equals(plan.root);) {
					if (!directories.contains(directory)) directories.add(directory);
				}
			}
			// Deepest directories first, so emptied parents can be removed too.
			Collections.sort(directories, (left, right) ->
					right.getAbsolutePath().length() - left.getAbsolutePath().length());
			for (File directory : directories) {
				String[] children = directory.list();
				// Only directories with nothing left are removed; a null listing is left alone.
				if (children != null && children.length == 0) directory.delete();
			}
		}
	}

	private Cleanup() {}

	static Plan scan(
			File root,
			List<Spec.Category> selected)
			throws IOException {
		List<Glob> globs = new ArrayList<>();
		for (Spec.Category category : selected) globs.addAll(category.globs);
		List<Entry> files = new ArrayList<>();
		if (!globs.isEmpty() && root.isDirectory()) {
			walk(root, "", globs, files);
		}
		return new Plan(root, files);
	}

	private static void walk(
			File directory,
			String prefix,
			List<Glob> globs,
			List<Entry> files) throws IOException {
		File[] children = directory.listFiles();
		if (children == null) throw new IOException("Cannot read " + directory);
		// Case-insensitive name order makes the scan, and so the deletion order, repeatable.
		Arrays.sort(children, (left, right) -> left.getName().compareToIgnoreCase(right.getName()));
	candidates:
		for (File child : children) {
			String path = prefix + child.getName();
			if (protectedPath(path)) continue;
			BasicFileAttributes attributes = Files.readAttributes(child.toPath(),
					BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
			if (attributes.isSymbolicLink() || attributes.isOther()) continue;
			if (attributes.isDirectory()) {
				boolean may = false;
				for (Glob glob : globs) {
					// A directory is entered only if some glob could match below it, which prunes
					// unrelated subtrees.
					if (glob.mayMatchBelow(path)) {
						may = true;
						break;
					}
				}
				if (may) walk(child, path + "/", globs, files);
			} else if (attributes.isRegularFile()) {
				for (Glob glob : globs) {
					if (glob.matches(path)) {
						files.add(new Entry(child, attributes));
						// A file matching several globs is still added once.
						continue candidates;
					}
				}
			}
		}
	}

	/**
	 * Protected when any segment equals TSData in any case, or the path ends in .package, as in
	 * "Saves/tsdata/a.bin" or "Mods/x.PACKAGE".
	 */
	private static boolean protectedPath(String path) {
		for (String part : path.split("/")) {
			if (part.equalsIgnoreCase("TSData")) return true;
		}
		return path.toLowerCase(Locale.ROOT).endsWith(".package");
	}
}
