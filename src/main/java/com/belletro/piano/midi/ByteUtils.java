/*
 * Static helpers: a tick-to-millisecond formula, reading and writing fixed-width big-endian
 * integers, and comparing one index range of two arrays.
 */
package com.belletro.piano.midi;

public class ByteUtils {
    public static double ticksToMillis(long tick, int timeDivision, int tempo) {
        return tick * 1000.0 * tempo / timeDivision;
    }

    /**
     * Bytes are masked to unsigned, so {0x01, 0xFF} with count 2 gives 0x01FF = 511.
     */
    public static int readBigEndian(final byte[] bytes, int start, int count) {
        int result = 0;
        int shift = 0;

        for (int i = start + count - 1; i >= start; --i) {
            result += (bytes[i] & 0xFF) << shift;
            shift += 8;
        }
        return result;
    }

    public static boolean regionEquals(final byte[] a, final byte[] b, int start, int count) {
        for (int i = start; i < start + count; i++) {
            if (i >= a.length || i >= b.length || a[i] != b[i]) return false;
        }
        return true;
    }

    /**
     * Fills from the last byte backward and stops once value reaches 0, so toBytes(258, 4) gives
     * {0, 0, 1, 2}.
     */
    public static byte[] toBytes(int value, final int count) {
        byte[] result = new byte[count];
        for (int i = 0; i < count; i++) {
            result[count - i - 1] = (byte) (value & 0xff);
            value >>= 8;
            if (value == 0) break;
        }
        return result;
    }
}
