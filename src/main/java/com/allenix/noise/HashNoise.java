/*
 * Stateless lattice noise: hash2D and hash3D turn integer coordinates plus a seed into values in
 * [-1,1]. valueNoise2D and valueNoise3D interpolate those corner values smoothly at fractional
 * positions, and ridgedNoise2D reshapes the 2D result.
 */
package com.allenix.noise;

/**
 * Fast hash-based 2D value noise with cubic smoothstep.
 * Deterministic.
 *
 * Thread-safe: all operations use local variables only.
 */
public final class HashNoise {

    private HashNoise() {}

    /** Hash 2D coordinate to [-1,1]. No allocations, deterministic. */
    public static float hash2D(int x, int z, long seed) {
        // Coordinates are folded into the seed in long arithmetic that wraps on overflow, then
        // mixed by three shift-xor steps with a multiply between each.
        long h = seed;
        h = h * 31 + x;
        h = h * 31 + z;
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        h *= 0xc4ceb9fe1a85ec53L;
        h ^= h >>> 33;
        // The low 32 bits divided by their maximum give [0,1], then map to [-1,1]: 0 gives -1 and
        // 0xFFFFFFFF gives 1.
        return (float) ((h & 0xFFFFFFFFL) / (double) 0xFFFFFFFFL * 2.0 - 1.0);
    }

    /** 2D value noise with bilinear interpolation + cubic smoothstep. */
    public static float valueNoise2D(float x, float z, long seed) {
        int xi = floor(x);
        int zi = floor(z);
        float xf = x - xi;
        float zf = z - zi;

        float v00 = hash2D(xi, zi, seed);
        float v10 = hash2D(xi + 1, zi, seed);
        float v01 = hash2D(xi, zi + 1, seed);
        float v11 = hash2D(xi + 1, zi + 1, seed);

        // Cubic smoothstep 3t² - 2t³ has zero slope at both lattice points: t = 0.5 stays 0.5 and
        // t = 0.25 gives 0.15625.
        float sx = xf * xf * (3f - 2f * xf);
        float sz = zf * zf * (3f - 2f * zf);

        float a = v00 + (v10 - v00) * sx;
        float b = v01 + (v11 - v01) * sx;
        // Every blend mixes values in [-1,1] with weights in [0,1], so the result stays in [-1,1]
        // and equals the corner hash at integer coordinates.
        return a + (b - a) * sz;
    }

    private static int floor(float x) {
        // The cast truncates toward zero, so negative non-integers step down one: -1.5 casts to
        // -1, which is above -1.5, giving -2, while 2.5 gives 2.
        int xi = (int) x;
        return x < xi ? xi - 1 : xi;
    }

    /** Ridged noise: 1 - 2 * abs(noise). For mountain ridges. */
    public static float ridgedNoise2D(float x, float z, long seed) {
        float n = valueNoise2D(x, z, seed);
        // Maps n = 0 to 1 and n = ±1 to -1.
        return 1f - Math.abs(n) * 2f;
    }

    /** Get hash value [-1, 1] for 3D coordinates with seed. No allocations. */
    public static float hash3D(int x, int y, int z, long seed) {
        // Same arithmetic as hash2D with y folded in between x and z.
        long h = seed;
        h = h * 31 + x;
        h = h * 31 + y;
        h = h * 31 + z;
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        h *= 0xc4ceb9fe1a85ec53L;
        h ^= h >>> 33;
        return (float) ((h & 0xFFFFFFFFL) / (double) 0xFFFFFFFFL * 2.0 - 1.0);
    }

    /** 3D value noise with trilinear interpolation. */
    public static float valueNoise3D(float x, float y, float z, long seed) {
        int xi = floor(x);
        int yi = floor(y);
        int zi = floor(z);
        float xf = x - xi;
        float yf = y - yi;
        float zf = z - zi;

        float sx = xf * xf * (3f - 2f * xf);
        float sy = yf * yf * (3f - 2f * yf);
        float sz = zf * zf * (3f - 2f * zf);

        float v000 = hash3D(xi, yi, zi, seed);
        float v100 = hash3D(xi + 1, yi, zi, seed);
        float v010 = hash3D(xi, yi + 1, zi, seed);
        float v110 = hash3D(xi + 1, yi + 1, zi, seed);
        float v001 = hash3D(xi, yi, zi + 1, seed);
        float v101 = hash3D(xi + 1, yi, zi + 1, seed);
        float v011 = hash3D(xi, yi + 1, zi + 1, seed);
        float v111 = hash3D(xi + 1, yi + 1, zi + 1, seed);

        float x00 = v000 + (v100 - v000) * sx;
        float x10 = v010 + (v110 - v010) * sx;
        float x01 = v001 + (v101 - v001) * sx;
        float x11 = v011 + (v111 - v011) * sx;

        float y0 = x00 + (x10 - x00) * sy;
        float y1 = x01 + (x11 - x01) * sy;

        return y0 + (y1 - y0) * sz;
    }
}
