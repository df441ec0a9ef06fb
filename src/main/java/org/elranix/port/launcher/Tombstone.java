/*
 * Turns an Android tombstone protocol-buffer message, optionally gzip-compressed, into a short
 * text crash report. read() loads a bounded number of bytes and inflates them when the gzip magic
 * leads. It then hands them to parse(), which walks the top-level fields with the nested Reader,
 * fills in signal, abort message and causes, and buffers the raw thread messages. After the scan,
 * the thread matching the crashed tid (or the only thread) is decoded by readThread() into a name
 * and at most FRAMES formatted frames. addTo() prints whichever fields were found, one labelled
 * line each.
 */
package org.elranix.port.launcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/**
 * A small reader for Android's binary tombstone protocol buffer. Only the fields needed for a
 * concise crash report are retained.
 */
public final class Tombstone {
    /**
     * Cap on bytes taken from a stream, 4,194,304. readAll stops once the total passes it, so a
     * result can exceed it by up to one 16 KiB buffer.
     */
    private static final int LIMIT = 4 * 1024 * 1024;
    /** The backtrace frame limit. */
    static final int FRAMES = 24;

    /**
     * Each stays null until its protobuf field is seen; addTo skips null ones, so a sparse
     * tombstone simply prints fewer lines.
     */
    String signal, faultAddress, abortMessage, thread;
    /**
     * One entry per cause message, in stream order, each clipped to 200 characters.
     */
    final List<String> causes = new ArrayList<>();
    /**
     * Formatted frames of the chosen thread only, never more than FRAMES.
     */
    final List<String> frames = new ArrayList<>();

    private Tombstone() {
    }

    /**
     * Decodes a tombstone. It tolerates a missing stream and a gzip-compressed stream.
     */
    public static Tombstone read(InputStream source) throws IOException {
        // A missing stream yields null rather than an exception, as does input that is empty
        // before or after unzipping.
        if (source == null) {
            return null;
        }
        byte[] data = readAll(source);
        // 0x1f 0x8b is the gzip magic; the inflated bytes pass through readAll again, so the same
        // size cap applies after decompression.
        if (data.length >= 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
            data = readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
        }
        return data.length == 0 ? null : parse(data);
    }

    /** Appends the parsed information to {@code output}. */
    public void addTo(StringBuilder output) {
        // Report order: signal, fault address, abort message, every cause, crashed thread, then
        // the backtrace.
        line(output, "Native signal", signal);
        line(output, "Fault address", faultAddress);
        line(output, "Abort message", abortMessage);
        for (String cause : causes) {
            line(output, "Cause", cause);
        }
        line(output, "Crashed thread", thread);
        if (!frames.isEmpty()) {
            // Backtrace is the only label allowed an empty value, giving a bare "Backtrace:"
            // header; each frame then goes on its own line indented by two spaces.
            line(output, "Backtrace", "");
            for (String frame : frames) {
                output.append("\n  ").append(frame);
            }
        }
    }

    private static void line(StringBuilder output, String label, String value) {
        // && binds tighter than ||: null always skips the line, while an empty value skips it for
        // every label except Backtrace.
        if (value == null || value.isEmpty() && !label.equals("Backtrace")) {
            return;
        }
        // The newline separates entries and is never written before the first, so a report built
        // in an empty builder has no leading newline.
        if (output.length() != 0) {
            output.append('\n');
        }
        output.append(label).append(':');
        if (!value.isEmpty()) {
            output.append(' ').append(value);
        }
    }

    static Tombstone parse(byte[] data) {
        Tombstone tombstone = new Tombstone();
        Reader reader = new Reader(data, 0, data.length);
        List<byte[]> threads = new ArrayList<>();
        // Stays -1 if field 6 never appears; then only a tombstone with exactly one thread gets a
        // backtrace.
        long crashedTid = -1;
        while (reader.more()) {
            // Protobuf tag: field number above the low three bits, wire type in them. Example: tag
            // 82 gives field 10, wire 2.
            int tag = (int) reader.varint();
            int field = tag >>> 3;
            int wire = tag & 7;
            // Field 6 varint is the crashed tid, 10 a nested signal message, 14 the abort message
            // clipped at 300 chars, 15 a cause message, 16 a thread message.
            if (field == 6 && wire == 0) {
                crashedTid = reader.varint();
            } else if (field == 10 && wire == 2) {
                tombstone.readSignal(reader.bytes());
            } else if (field == 14 && wire == 2) {
                tombstone.abortMessage = clip(reader.string(), 300);
            } else if (field == 15 && wire == 2) {
                Reader cause = new Reader(reader.bytes());
                while (cause.more()) {
                    int causeTag = (int) cause.varint();
                    // Tag 10 is field 1 with wire type 2, the cause text; any other field inside
                    // the cause is skipped.
                    if (causeTag == 10) {
                        tombstone.causes.add(clip(cause.string(), 200));
                    } else {
                        cause.skip(causeTag & 7);
                    }
                }
            } else if (field == 16 && wire == 2) {
                // Thread bodies are only buffered here, since the crashed tid may come after them
                // in the stream.
                threads.add(reader.bytes());
            } else {
                // Unknown fields, or known numbers with an unexpected wire type, are skipped by
                // wire type and never stop the scan.
                reader.skip(wire);
            }
        }
        for (byte[] threadBytes : threads) {
            Reader thread = new Reader(threadBytes);
            byte[] threadData = null;
            long id = -1;
            while (thread.more()) {
                int tag = (int) thread.varint();
                // Tag 8 is field 1 as a varint (the tid); tag 18 is field 2, length-delimited, the
                // body handed to readThread.
                if (tag == 8) {
                    id = thread.varint();
                } else if (tag == 18) {
                    threadData = thread.bytes();
                } else {
                    thread.skip(tag & 7);
                }
            }
            // Takes the first thread whose tid matches, or the sole thread even when its id
            // differs; the break means at most one thread ever fills frames.
            if (threadData != null && (id == crashedTid || threads.size() == 1)) {
                tombstone.readThread(threadData, id);
                break;
            }
        }
        return tombstone;
    }

    private void readSignal(byte[] data) {
        Reader reader = new Reader(data);
        String name = null;
        String code = null;
        long signalNumber = 0;
        long codeNumber = 0;
        long fault = 0;
        boolean hasFault = false;
        while (reader.more()) {
            int tag = (int) reader.varint();
            int field = tag >>> 3;
            int wire = tag & 7;
            // Fields: 1 signal number, 2 signal name, 3 code number, 4 code name, 8 a flag for
            // whether an address is present, 9 that address.
            if (field == 1 && wire == 0) {
                signalNumber = reader.varint();
            } else if (field == 2 && wire == 2) {
                name = reader.string();
            } else if (field == 3 && wire == 0) {
                codeNumber = reader.varint();
            } else if (field == 4 && wire == 2) {
                code = reader.string();
            } else if (field == 8 && wire == 0) {
                hasFault = reader.varint() != 0;
            } else if (field == 9 && wire == 0) {
                fault = reader.varint();
            } else {
                reader.skip(wire);
            }
        }
        // Example: no name, number 11, no code text, code number 1 gives "signal 11 code 1"; with
        // both texts it becomes "NAME 11 (CODE)". The int casts only shorten the longs for
        // printing.
        signal = (name == null ? "signal" : name) + " " + (int) signalNumber
                + (code != null ? " (" + code + ")" : " code " + (int) codeNumber);
        // The address prints only when the flag field was non-zero, in lowercase hex without
        // padding: 4096 becomes "0x1000".
        if (hasFault) {
            faultAddress = String.format(Locale.ROOT, "0x%x", fault);
        }
    }

    private void readThread(byte[] data, long tid) {
        Reader reader = new Reader(data);
        String name = null;
        while (reader.more()) {
            int tag = (int) reader.varint();
            int field = tag >>> 3;
            int wire = tag & 7;
            if (field == 2 && wire == 2) {
                name = reader.string();
            } else if (field == 4 && wire == 2 && frames.size() < FRAMES) {
                frames.add(frame(reader.bytes(), frames.size()));
            } else {
                reader.skip(wire);
            }
        }
        // A missing name prints as "?", e.g. "? (tid 1234)".
        thread = (name == null ? "?" : name) + " (tid " + tid + ")";
    }

    private static String frame(byte[] data, int index) {
        String file = null;
        String function = null;
        String buildId = null;
        long pc = 0;
        long offset = 0;
        Reader reader = new Reader(data);
        while (reader.more()) {
            int tag = (int) reader.varint();
            int field = tag >>> 3;
            int wire = tag & 7;
            // Frame fields: 1 pc, 4 function, 5 offset, 6 file path, 8 build id.
            if (field == 1 && wire == 0) {
                pc = reader.varint();
            } else if (field == 4 && wire == 2) {
                function = reader.string();
            } else if (field == 5 && wire == 0) {
                offset = reader.varint();
            } else if (field == 6 && wire == 2) {
                file = reader.string();
            } else if (field == 8 && wire == 2) {
                buildId = reader.string();
            } else {
                reader.skip(wire);
            }
        }
        // Example: index 3, pc 0x1234 gives "#03 pc 0000000000001234  ", followed by the last path
        // segment, so "/a/b/libx.so" shows as "libx.so"; a path without a slash is kept whole
        // because lastIndexOf returns -1.
        StringBuilder text = new StringBuilder(String.format(Locale.ROOT, "#%02d pc %016x  ", index, pc));
        text.append(file == null || file.isEmpty() ? "<unknown>"
                : file.substring(file.lastIndexOf('/') + 1));
        if (function != null && !function.isEmpty()) {
            // The offset is appended in decimal after a plus only when non-zero, e.g. " (fn+16)".
            text.append(" (").append(clip(function, 120)).append(offset != 0 ? "+" + offset : "").append(')');
        }
        if (buildId != null && !buildId.isEmpty()) {
            text.append(" BuildId: ").append(buildId);
        }
        return text.toString();
    }

    private static String clip(String value, int limit) {
        // Keeps the first limit chars and adds an ellipsis, so clip("abcdef", 3) is "abc…"; a
        // string of exactly limit chars is returned unchanged.
        return value.length() > limit ? value.substring(0, limit) + "\u2026" : value;
    }

    private static byte[] readAll(InputStream source) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int count;
        // Reads until end of stream or until the total passes LIMIT; anything left in the stream
        // stays unread, and the truncated prefix is parsed as is.
        while ((count = source.read(buffer)) > 0) {
            output.write(buffer, 0, count);
            if (output.size() > LIMIT) {
                break;
            }
        }
        return output.toByteArray();
    }

    /**
     * Cursor over data from pos up to the exclusive end. It never throws on malformed input: any
     * read that would pass end moves pos to end instead, so the callers' more() loops just stop.
     */
    private static final class Reader {
        private final byte[] data;
        private final int end;
        private int pos;

        Reader(byte[] data) {
            this(data, 0, data.length);
        }

        Reader(byte[] data, int start, int end) {
            this.data = data;
            this.pos = start;
            this.end = end;
        }

        boolean more() {
            return pos < end;
        }

        long varint() {
            long value = 0;
            // Up to ten bytes, seven bits each, lowest group first; a byte below 0x80 ends the
            // number. Example: 0x96 0x01 gives 0x16 | 1 << 7 = 150.
            for (int shift = 0; shift < 64 && pos < end; shift += 7) {
                int b = data[pos++] & 0xff;
                value |= (long) (b & 0x7f) << shift;
                if (b < 0x80) {
                    return value;
                }
            }
            // Reached when data runs out or ten continuation bytes were seen; jumping to end stops
            // the caller's loop, and the partial value is returned.
            pos = end;
            return value;
        }

        byte[] bytes() {
            long length = varint();
            // A negative length (from a varint above Long.MAX_VALUE) or one past end invalidates
            // the rest: pos goes to end and an empty array comes back, which a nested Reader sees
            // as having no fields.
            if (length < 0 || length > end - pos) {
                pos = end;
                return new byte[0];
            }
            // The slice is copied so a nested Reader built on it starts at 0 in its own array.
            byte[] value = Arrays.copyOfRange(data, pos, pos + (int) length);
            pos += (int) length;
            return value;
        }

        String string() {
            return new String(bytes(), StandardCharsets.UTF_8);
        }

        void skip(int wire) {
            // Wire 0 is a varint, 1 eight fixed bytes, 2 length-prefixed, 5 four fixed bytes; any
            // other type abandons the rest of this message.
            switch (wire) {
                case 0 -> varint();
                case 1 -> pos = Math.min(end, pos + 8);
                case 2 -> {
                    long length = varint();
                    pos = length >= 0 && length <= end - pos ? pos + (int) length : end;
                }
                case 5 -> pos = Math.min(end, pos + 4);
                default -> pos = end;
            }
        }
    }
}
