package com.allenix.noise;

/**
 * Shared helpers for noise and chunk coordinates.
 */
public final class NoiseUtil {

    private NoiseUtil() {}

    /** Pack chunk coordinates into one long key: x in the high 32 bits, z in the low 32 bits. */
    public static long packPos(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
