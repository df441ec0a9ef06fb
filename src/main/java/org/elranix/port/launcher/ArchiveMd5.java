/*
 * Extracts an expected MD5 from a text label and checks a file channel's contents against it.
 * expected prefers a 32-hex-digit token after "md5" and optional separators, and otherwise takes
 * the first standalone one. The look-around keeps either pattern from matching inside a longer run
 * of letters or digits. matches hashes the channel in 256 KiB chunks and reports progress after
 * each chunk.
 */
package org.elranix.port.launcher;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ArchiveMd5 {
	private static final String TOKEN = "([0-9a-f]{32})(?![a-z0-9])";
	private static final Pattern TAGGED = Pattern.compile(
			"(?<![a-z0-9])md5[ ._=-]*" + TOKEN, Pattern.CASE_INSENSITIVE);
	private static final Pattern BARE = Pattern.compile(
			"(?<![a-z0-9])" + TOKEN, Pattern.CASE_INSENSITIVE);

	static String expected(String label) {
		if (label == null) return null;
		Matcher found = TAGGED.matcher(label);
		if (found.find()) return found.group(1);
		found = BARE.matcher(label);
		return found.find() ? found.group(1) : null;
	}

	static boolean matches(
			FileChannel channel,
			String expected,
			Progress progress) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		ByteBuffer buffer = ByteBuffer.allocate(262_144);
		long length = channel.size(), position = 0;
		progress.update(0, length);
		// An interrupted thread stops the check with InterruptedIOException; a failed read or a
		// size change during hashing gives EOFException.
		while (position < length) {
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedIOException();
			}
			((Buffer) buffer).clear();
			((Buffer) buffer).limit((int) Math.min(buffer.capacity(), length - position));
			// Reads at an absolute position, so the loop keeps its own offset.
			int read = channel.read(buffer, position);
			if (read <= 0) throw new EOFException();
			digest.update(buffer.array(), 0, read);
			position += read;
			progress.update(position, length);
		}
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedIOException();
		}
		if (channel.size() != length) throw new EOFException();
		byte[] actual = digest.digest();
		// expected must hold 32 hex digits; each byte is compared with one digit pair in either
		// case. Example: byte 0xAB masks to 171, equal to parseInt("ab", 16).
		for (int i = 0; i < actual.length; i++) {
			if (((actual[i] & 255)
					!= Integer.parseInt(expected.substring(i * 2, i * 2 + 2), 16))) {
				return false;
			}
		}
		return true;
	}

	interface Progress {
		void update(long done, long total);
	}
}
