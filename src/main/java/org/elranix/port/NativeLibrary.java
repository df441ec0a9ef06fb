/*
 * Loads a native library, preferring a plain copy in the app's files directory, then a copy
 * unpacked from the xz asset into files/native, and otherwise the system loader. An unpacked
 * library counts as current only if its length matches the asset index and its .sha256 marker
 * holds the index digest. prepare deletes the marker, unpacks through native code into a .part
 * file, renames it into place, and writes and syncs the marker last. progress can be polled from
 * another thread through the volatile fields while nativeUnpack runs.
 */
package org.elranix.port;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Loads native libraries, unpacking an xz-compressed copy from the assets once when it is missing or changed.
 */
final class NativeLibrary
{
	/**
	 * Set once the s2xz library has been loaded; progress reports nothing before that.
	 */
	private static volatile boolean unpacker;
	/**
	 * Target size of the library being unpacked, or 0 when idle.
	 */
	private static volatile long unpacking;

	private NativeLibrary()
	{
	}

	/** Returns {unpacked, total} while a library is being unpacked, or null. */
	static long[] progress()
	{
		long total = unpacking;
		// The unpacked count is capped at the total so callers never see more than 100%.
		return total > 0 && unpacker ? new long[] { Math.min(total, nativeUnpacked()), total } : null;
	}

	static boolean needsUnpack(Context context, String name)
	{
		String file = "lib" + name + ".so";
		if (new File(context.getFilesDir(), file).isFile())
			return false;
		String[] entry = entry(context.getAssets(), file);
		if (entry == null)
			return false;
		File base = new File(context.getFilesDir(), "native");
		// Applies prepare's freshness test without side effects; a missing or unreadable marker
		// reads as an empty string and so forces an unpack.
		return new File(base, file).length() != Long.parseLong(entry[1]) ||
			!entry[2].equals(read(new File(base, file + ".sha256")).trim());
	}

	private static String assetDirectory()
	{
		return android.os.Process.is64Bit() ? "native/" : "native/armeabi-v7a/";
	}

	private static void holdGuestImages()
	{
		// On 32-bit processes s2xz is loaded before any library, even one that needs no unpacking.
		if (!android.os.Process.is64Bit() && !unpacker)
		{
			System.loadLibrary("s2xz");
			unpacker = true;
		}
	}

	static void load(Context context, String name) throws IOException
	{
		holdGuestImages();
		File file = prepare(context, name);
		if (file == null)
		{
			System.loadLibrary(name);
			return;
		}
		// The loaded file is made read-only first, and failure to do so stops the load.
		if (!file.setReadOnly())
			throw new IOException("cannot protect " + file);
		System.load(file.getAbsolutePath());
	}

	static File prepare(Context context, String name) throws IOException
	{
		String file = "lib" + name + ".so";
		File unpacked = new File(context.getFilesDir(), file);
		if (unpacked.isFile())
			return unpacked;
		String[] entry = entry(context.getAssets(), file);
		if (entry == null)
			return null;

		long size = Long.parseLong(entry[1]);
		File base = new File(context.getFilesDir(), "native");
		File library = new File(base, file);
		File marker = new File(base, file + ".sha256");
		if (library.length() == size && entry[2].equals(read(marker).trim()))
			return library;
		if (!base.isDirectory() && !base.mkdirs())
			throw new IOException("cannot make " + base);

		// The marker is removed before unpacking starts, so an interrupted run leaves no marker
		// and the next call unpacks again.
		if (marker.exists() && !marker.delete())
			throw new IOException("cannot remove " + marker);
		File pending = new File(base, file + ".part");
		if (pending.exists() && !pending.delete())
			throw new IOException("cannot remove " + pending);
		if (!unpacker)
		{
			System.loadLibrary("s2xz");
			unpacker = true;
		}
		// The seams field is a comma-separated integer list, e.g. "0,4096" becomes {0, 4096}.
		String[] seams = entry[4].split(",");
		int[] offsets = new int[seams.length];
		for (int i = 0; i < offsets.length; i++)
			offsets[i] = Integer.parseInt(seams[i]);
		long started = SystemClock.elapsedRealtime();
		unpacking = size;
		long result;
		try
		{
			result = nativeUnpack(context.getAssets(), assetDirectory() + file + ".xz", pending.getAbsolutePath(),
				size, Integer.parseInt(entry[3]), offsets);
		}
		finally
		{
			// Reset in finally so progress reports idle even when nativeUnpack throws.
			unpacking = 0;
		}
		// A short result discards the partial file and reports how many of the expected bytes were
		// produced.
		if (result != size)
		{
			pending.delete();
			throw new IOException("unpacking " + file + " failed (" + result + " of " + size + ")");
		}
		if ((library.exists() && !library.delete()) || !pending.renameTo(library))
			throw new IOException("cannot replace " + library);
		try (FileOutputStream out = new FileOutputStream(marker))
		{
			out.write((entry[2] + "\n").getBytes(StandardCharsets.US_ASCII));
			// The marker is synced to disk after the rename so it never claims a library that is
			// not in place.
			out.getFD().sync();
		}
		Log.i("Sims2", "native: " + file + " unpacked (" + size + " bytes) in " +
			(SystemClock.elapsedRealtime() - started) + " ms");
		return library;
	}

	/** Returns {name,size,sha256,xzBytes,seams} or null. */
	private static String[] entry(AssetManager assets, String file)
	{
		try (InputStream in = assets.open(assetDirectory() + "index.txt"))
		{
			for (String line : new String(readAll(in), StandardCharsets.US_ASCII).split("\n"))
			{
				// Trimming drops carriage returns, and only lines with exactly five
				// space-separated fields can match; a missing or unreadable index yields null.
				String[] fields = line.trim().split(" ");
				if (fields.length == 5 && fields[0].equals(file))
					return fields;
			}
		}
		catch (IOException ignored)
		{
		}
		return null;
	}

	private static String read(File file)
	{
		try (InputStream in = new FileInputStream(file))
		{
			return new String(readAll(in), StandardCharsets.US_ASCII);
		}
		catch (IOException ignored)
		{
			return "";
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int length; (length = in.read(buffer)) > 0;)
			out.write(buffer, 0, length);
		return out.toByteArray();
	}

	private static native long nativeUnpack(AssetManager assets, String asset, String output, long size, int xzBytes, int[] seams);

	private static native long nativeUnpacked();
}
