/*
 * Reads one event from a stream in order: a type byte, a variable-length size, then exactly that
 * many payload bytes.
 */
package com.belletro.piano.midi;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class RawEvent {
    public final int type;
    public final VarLength length;
    public final byte[] bytes;

    public RawEvent(InputStream data) throws IOException {
        type = data.read();
        length = new VarLength(data);
        bytes = readBytes(data, length.value);
    }

    /**
     * Reads in chunks of at most 8192 bytes since read may return fewer than asked; an early
     * stream end throws EOFException, and a count of 0 or less gives an empty array.
     */
    private static byte[] readBytes(InputStream data, int count) throws IOException {
        if (count <= 0) return new byte[0];
        byte[] chunk = new byte[Math.min(count, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = count;
        while (remaining > 0) {
            int n = data.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) throw new EOFException();
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
}
