/*
 * 3D lattice value noise and a multi-octave sum over it. fbm3D calls valueNoise3D once per octave
 * with a seed derived from the base seed. It weights each result by a decaying amplitude and
 * divides by the summed amplitudes. From octave 5 on, it snaps the scaled coordinates to the
 * lattice first.
 */
package com.allenix.noise;

/**
 * Hash-based 3D value noise (3D lattice).
 * Deterministic, no allocations, thread-safe.
 */
public final class HashNoise3D {

    /**
     * Same seed spacing as FractalNoise, so equal base seeds give equal octave seeds in both
     * classes.
     */
    private static final long OCTAVE_SEED_MULTIPLIER = 173173173L;
    private static final int DOWNSAMPLE_STEP2_OCTAVE = 5;
    private static final int DOWNSAMPLE_STEP4_OCTAVE = 7;

    private HashNoise3D() {}

    /** Hash a 3D coordinate to [-1,1]. No allocations, deterministic. */
    public static float hash3D(int x, int y, int z, long seed) {
        // Matches HashNoise.hash3D step for step, so both return identical values for identical
        // inputs.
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

    /** 3D value noise with trilinear interpolation + cubic smoothstep. */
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

        // The eight corner values are blended along x first, then y, then z, each with its
        // smoothstep weight.
        float x00 = v000 + (v100 - v000) * sx;
        float x10 = v010 + (v110 - v010) * sx;
        float x01 = v001 + (v101 - v001) * sx;
        float x11 = v011 + (v111 - v011) * sx;

        float y0 = x00 + (x10 - x00) * sy;
        float y1 = x01 + (x11 - x01) * sy;

        return y0 + (y1 - y0) * sz;
    }

    /**
     * FBM fractal in 3D.
     * Downsampled octaves are sampled at the integer lattice point below the scaled coordinate.
     */
    public static float fbm3D(float x, float y, float z,
                              long seed, int octaves,
                              float lacunarity, float persistence,
                              float frequency) {
        float freq = frequency;
        // Weights start at 1, not at a base amplitude. With persistence 0.5 and 3 octaves they are
        // 1, 0.5 and 0.25, for a total of 1.75.
        float amp = 1f;
        float sum = 0f;
        float totalAmp = 0f;

        for (int i = 0; i < octaves; i++) {
            long octaveSeed = seed + i * OCTAVE_SEED_MULTIPLIER;
            // Only whether the step equals 1 matters below; steps 2 and 4 take the same path.
            int downsample = getDownsampleStep(i);

            float n;
            if (downsample == 1) {
                n = valueNoise3D(x * freq, y * freq, z * freq, octaveSeed);
            } else {
                // Floored coordinates have zero fraction, so every smoothstep weight is 0 and the
                // call returns hash3D at that corner. The octave is therefore constant across each
                // unit cell of the scaled space.
                n = valueNoise3D(
                    floor(x * freq),
                    floor(y * freq),
                    floor(z * freq),
                    octaveSeed
                );
            }

            sum += n * amp;
            totalAmp += amp;

            freq *= lacunarity;
            amp *= persistence;
        }

        // Zero or negative octaves leave totalAmp at 0, and the guard returns 0 instead of NaN.
        return totalAmp > 0 ? sum / totalAmp : 0f;
    }

    private static int getDownsampleStep(int octaveIndex) {
        if (octaveIndex >= DOWNSAMPLE_STEP4_OCTAVE) return 4;
        if (octaveIndex >= DOWNSAMPLE_STEP2_OCTAVE) return 2;
        return 1;
    }

    private static int floor(float x) {
        // Truncates toward zero, then steps down for negative non-integers, so -0.2 gives -1.
        int xi = (int) x;
        return x < xi ? xi - 1 : xi;
    }
}
