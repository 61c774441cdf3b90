/*
 * Converts an int to and from a variable-length form of up to four bytes, seven value bits each,
 * most significant first, with the high bit set on every byte but the last. setValue re-encodes;
 * the stream constructor decodes.
 */
package com.belletro.piano.midi;

import java.io.IOException;
import java.io.InputStream;

public class VarLength {
    public int value;
    public int size;
    public byte[] bytes;

    public VarLength(int value) {
        setValue(value);
    }

    public VarLength(InputStream data) throws IOException {
        decode(data);
    }

    /**
     * Example: 200 splits low group first into 72 and 1; 1 gets the high bit, giving bytes {0x81,
     * 0x48}.
     */
    private void encode() {
        if (value == 0) {
            bytes = new byte[1];
            bytes[0] = 0;
            size = 1;
        } else {
            size = 0;
            int[] b = new int[4];
            for (int temp = value; size < 4; temp >>= 7) {
                if (temp <= 0) break;
                b[size++] = temp & 0x7f;
            }
            for (int i = 1; i < size; i++) {
                b[i] |= 0x80;
            }

            bytes = new byte[size];
            for (int i = 0; i < size; i++) {
                bytes[i] = (byte) b[size - i - 1];
            }
        }
    }

    /**
     * Reading stops at a byte without the high bit or after four bytes; {0x81, 0x48} decodes to (1
     * << 7) + 72 = 200, and bytes keeps the groups with the high bit cleared.
     */
    private void decode(InputStream data) throws IOException {
        int[] b = new int[4];
        size = 0;
        value = 0;

        byte n = (byte) data.read();
        for (;size < 4;) {
            size++;
            if ((n & 0x80) > 0) {
                b[size - 1] = n & 0x7f;
                n = (byte) data.read();
            } else {
                b[size - 1] = n & 0x7f;
                break;
            }
        }

        int s = (size - 1) * 7;

        bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) b[i];
            value += b[i] << s;
            s -= 7;
        }
    }

    public void setValue(int value) {
        this.value = value;
        encode();
    }
}
