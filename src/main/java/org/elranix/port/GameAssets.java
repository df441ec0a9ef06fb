/*
 * Installs the engine resources shipped as an asset zip into a runtime directory under the given
 * base and returns that directory. prepare takes a process-wide file lock, then install compares
 * the 64-character hex stamp in the runtime.version asset with the .ready marker of the current
 * tree. On a mismatch it extracts the zip into runtime.new, checking every entry path against a
 * fixed set of prefixes, writes the marker, and replaces the old tree by renaming.
 */
package org.elranix.port;

import android.content.res.AssetManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Installs the versioned engine resources from the APK assets into a runtime directory. */
final class GameAssets
{
	static final String CASTAWAY_EXE = "castaway/TSBin/SimsCS.exe";

	/**
	 * Java reports an overlapping FileLock taken twice in one JVM as an error, so synchronized
	 * keeps threads of this process serialised while the file lock handles other processes.
	 */
	static synchronized File prepare(AssetManager assets, File base) throws IOException
	{
		// A file lock keeps other processes from installing or using the resources at the same time.
		try (RandomAccessFile lockFile = new RandomAccessFile(new File(base, "runtime.lock"), "rw");
			FileLock ignored = lockFile.getChannel().lock())
		{
			return install(assets, base);
		}
	}

	private static File install(AssetManager assets, File base) throws IOException
	{
		final String version;
		// The stamp must be exactly 64 bytes: readFully fails on a shorter asset, and a further
		// readable byte is rejected.
		try (DataInputStream in = new DataInputStream(assets.open("runtime.version")))
		{
			byte[] data = new byte[64];
			in.readFully(data);
			if (in.read() != -1)
				throw new IOException("Invalid port resource version length");
			version = new String(data, StandardCharsets.US_ASCII);
		}
		if (!version.matches("[a-f0-9]{64}"))
			throw new IOException("Invalid port resource version");

		File runtime = new File(base, "runtime");
		File readyFile = new File(runtime, ".ready");
		// The marker is written inside the tree before the rename, so a matching .ready means a
		// complete install and extraction is skipped.
		if (readyFile.isFile() && version.equals(new String(Files.readAllBytes(readyFile.toPath()), StandardCharsets.US_ASCII)))
			return runtime;

		File temporary = new File(base, "runtime.new");
		// Clears leftovers of an earlier interrupted install so the new tree holds only this zip's
		// entries.
		remove(temporary);
		if (!temporary.mkdirs())
			throw new IOException("Cannot create port resource directory");
		String temporaryRoot = temporary.getCanonicalPath() + File.separator;

		try (ZipInputStream in = new ZipInputStream(assets.open("runtime.zip")))
		{
			byte[] buffer = new byte[65536];
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;)
			{
				String name = entry.getName();
				File output = new File(temporary, name);
				// Both a name whitelist and a canonical-path prefix check must pass; the trailing
				// separator on the root stops a sibling such as runtime.newer from matching.
				if (!allowed(name) || !output.getCanonicalPath().startsWith(temporaryRoot))
					throw new IOException("Invalid port resource path");
				// A directory entry creates itself, a file entry only its parent, so zips without
				// explicit directory entries still extract.
				File parent = entry.isDirectory() ? output : output.getParentFile();
				if (!parent.isDirectory() && !parent.mkdirs())
					throw new IOException("Cannot create " + parent);
				if (!entry.isDirectory())
				{
					try (FileOutputStream out = new FileOutputStream(output))
					{
						for (int length; (length = in.read(buffer)) != -1;)
							out.write(buffer, 0, length);
					}
				}
				in.closeEntry();
			}
		}
		Files.write(new File(temporary, ".ready").toPath(), version.getBytes(StandardCharsets.US_ASCII));

		// The previous tree is deleted first so the freshly built directory can take the runtime
		// name.
		remove(runtime);
		if (!temporary.renameTo(runtime))
			throw new IOException("Cannot install port resources");
		return runtime;
	}

	private static boolean allowed(String name)
	{
		// Wrapping the name in slashes lets one contains check catch '..' as the first, last or a
		// middle segment; under castaway/TSBin/ only the single executable file is accepted.
		return name.indexOf('\\') < 0 && !("/" + name + "/").contains("/../") && (name.startsWith("overlay/") ||
			name.startsWith("shaders/") || name.startsWith("castaway/TSData/") || CASTAWAY_EXE.equals(name) ||
			"castaway/".equals(name) || "castaway/TSBin/".equals(name));
	}

	private static void remove(File file) throws IOException
	{
		// Deletes depth first, since a directory can only be deleted once empty; a missing file is
		// a no-op.
		if (file.isDirectory())
		{
			File[] children = file.listFiles();
			if (children == null)
				throw new IOException("Cannot read " + file);
			for (File child : children)
				remove(child);
		}
		if (file.exists() && !file.delete())
			throw new IOException("Cannot remove " + file);
	}
}
