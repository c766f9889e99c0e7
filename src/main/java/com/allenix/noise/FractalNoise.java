/*
 * Sums several octaves of HashNoise.valueNoise2D into one value. Each octave samples at a
 * frequency multiplied by lacunarity per step, is weighted by an amplitude multiplied by gain, and
 * gets its own seed derived from the base seed. Results are weighted averages over the octaves.
 * Point queries go through noise2D or ridged2D. noiseRow16 and noiseChunk256 fill caller arrays
 * for a 16-sample row or a 16 by 16 chunk, and from octave 5 on they sample a coarser grid and
 * interpolate between its points. All state is fixed at construction.
 */
package com.allenix.noise;

/**
 * Fractal noise with octaves: fbm, ridged.
 * Supports row/block-oriented evaluation and octave downsampling.
 *
 * Thread-safe: all operations use local variables only.
 */
public final class FractalNoise {

    /**
     * Spacing between per-octave seeds: octave i uses seed + i * this. The constant is long, so
     * the product is computed in long arithmetic for any octave index.
     */
    private static final long OCTAVE_SEED_MULTIPLIER = 173173173L;
    /**
     * Octave indices 5 and 6 are sampled by the row and chunk methods on every second column.
     */
    private static final int DOWNSAMPLE_STEP2_OCTAVE = 5;
    /**
     * From octave index 7 on, the row and chunk methods sample every fourth column.
     */
    private static final int DOWNSAMPLE_STEP4_OCTAVE = 7;

    private final float baseFrequency;
    private final float baseAmplitude;
    private final float lacunarity;
    private final float gain;
    private final int octaves;
    private final long seed;
    /**
     * Precomputed per-octave seeds, one per octave, read by every evaluation method.
     */
    private final long[] octaveSeeds;
    /**
     * Only noise2D reads this; noiseRow16 and noiseChunk256 always build the plain weighted sum.
     */
    private final boolean ridged;

    public FractalNoise(long seed, float baseFrequency, float baseAmplitude,
                        float lacunarity, float gain, int octaves) {
        this(seed, baseFrequency, baseAmplitude, lacunarity, gain, octaves, false);
    }

    /** {@code ridged}: {@link #noise2D} answers {@link #ridged2D}. */
    public FractalNoise(long seed, float baseFrequency, float baseAmplitude,
                        float lacunarity, float gain, int octaves, boolean ridged) {
        this.ridged = ridged;
        this.seed = seed;
        this.baseFrequency = baseFrequency;
        this.baseAmplitude = baseAmplitude;
        this.lacunarity = lacunarity;
        this.gain = gain;
        this.octaves = octaves;
        // A negative octave count throws NegativeArraySizeException here. Zero octaves gives an
        // empty array, and every method then yields 0.
        this.octaveSeeds = new long[octaves];
        for (int i = 0; i < octaves; i++) {
            // Example: seed 10 gives octave seeds 10, 173173183, 346346356, and so on.
            octaveSeeds[i] = seed + i * OCTAVE_SEED_MULTIPLIER;
        }
    }

    /** Fractal Brownian Motion - smooth, standard (ridged noise when made ridged). */
    public float noise2D(float x, float z) {
        if (ridged) return ridged2D(x, z);
        float sum = 0;
        float amplitude = baseAmplitude;
        float frequency = baseFrequency;
        float totalAmp = 0;

        // Amplitudes are summed alongside the samples so the result is a weighted average. With
        // base amplitude 1, gain 0.5 and 3 octaves, the weights are 1, 0.5 and 0.25 and totalAmp
        // is 1.75, keeping the output in [-1,1] for positive weights.
        for (int i = 0; i < octaves; i++) {
            float n = HashNoise.valueNoise2D(x * frequency, z * frequency, octaveSeeds[i]);
            sum += n * amplitude;
            totalAmp += amplitude;
            frequency *= lacunarity;
            amplitude *= gain;
        }

        // totalAmp is 0 with no octaves or a zero base amplitude; the guard returns 0 instead of
        // the NaN of 0/0.
        return totalAmp > 0 ? sum / totalAmp : 0f;
    }

    /** Ridged noise - mountains, veins. One minus abs, then squared for ridge shape. */
    public float ridged2D(float x, float z) {
        float sum = 0;
        float amplitude = baseAmplitude;
        float frequency = baseFrequency;
        float totalAmp = 0;

        for (int i = 0; i < octaves; i++) {
            float n = HashNoise.valueNoise2D(x * frequency, z * frequency, octaveSeeds[i]);
            // Squaring 1 - |n| maps n in [-1,1] to [0,1], peaking where the noise crosses zero: n
            // = 0 gives 1, n = 0.5 gives 0.25, and n = ±1 gives 0.
            float ridge = 1f - Math.abs(n);
            ridge *= ridge;
            sum += ridge * amplitude;
            totalAmp += amplitude;
            frequency *= lacunarity;
            amplitude *= gain;
        }

        // For positive weights the average lies in [0,1]; doubling and subtracting 1 stretches it
        // to [-1,1], so 0.25 becomes -0.5.
        return totalAmp > 0 ? sum / totalAmp * 2f - 1f : 0f;
    }

    /**
     * Block/row-oriented: compute a row of 16 samples along X.
     * Supports octave downsampling on high octave counts.
     */
    public void noiseRow16(int x, int z, float[] out) {
        // out is overwritten, not added to, and must hold at least 16 floats; only indices 0 to 15
        // are written. Sample col is world column x + col at the fixed z.
        for (int i = 0; i < 16; i++) {
            out[i] = 0f;
        }

        float freq = baseFrequency;
        float amp = baseAmplitude;
        float totalAmp = 0;

        for (int i = 0; i < octaves; i++) {
            long seed = octaveSeeds[i];
            int downsampleStep = getDownsampleStep(i);

            if (downsampleStep == 1) {
                for (int col = 0; col < 16; col++) {
                    float wx = (x + col) * freq;
                    float wz = z * freq;
                    out[col] += HashNoise.valueNoise2D(wx, wz, seed) * amp;
                }
            } else {
                // One extra sample covers the right edge. Step 2 samples offsets 0, 2, ..., 16 (9
                // samples), and step 4 samples offsets 0, 4, ..., 16 (5 samples).
                int rowSamples = (16 / downsampleStep) + 1;
                float[] samples = new float[rowSamples];
                for (int s = 0; s < rowSamples; s++) {
                    int srcX = x + (s * downsampleStep);
                    float wx = srcX * freq;
                    float wz = z * freq;
                    samples[s] = HashNoise.valueNoise2D(wx, wz, seed) * amp;
                }
                for (int col = 0; col < 16; col++) {
                    // Example with step 2: col 5 gives s0 = 2, s1 = 3 and t = 0.5, the midpoint of
                    // the samples at offsets 4 and 6. For steps 2 and 4, s0 + 1 never exceeds
                    // rowSamples - 1, so the min leaves it unchanged.
                    int s0 = col / downsampleStep;
                    int s1 = Math.min(s0 + 1, rowSamples - 1);
                    float t = (float) (col % downsampleStep) / downsampleStep;
                    float val0 = samples[s0];
                    float val1 = samples[s1];
                    out[col] += val0 + (val1 - val0) * t;
                }
            }

            totalAmp += amp;
            freq *= lacunarity;
            amp *= gain;
        }

        // Same guard as noise2D; with no octaves the row stays all zeros.
        if (totalAmp > 0) {
            for (int i = 0; i < 16; i++) {
                out[i] /= totalAmp;
            }
        }
    }

    /**
     * Block/chunk-oriented: compute 16×16 chunk samples.
     * Supports octave downsampling.
     */
    public void noiseChunk256(int chunkX, int chunkZ, float[] out) {
        // Chunk coordinates become world block coordinates: chunk (2, -1) covers x 32..47 and z
        // -16..-1.
        int worldX = chunkX * 16;
        int worldZ = chunkZ * 16;

        // out must hold at least 256 floats. It is zeroed first, then filled x-major, so sample
        // (x, z) lands at index x * 16 + z.
        for (int i = 0; i < 256; i++) {
            out[i] = 0f;
        }

        float freq = baseFrequency;
        float amp = baseAmplitude;
        float totalAmp = 0;

        for (int i = 0; i < octaves; i++) {
            long seed = octaveSeeds[i];
            int downsampleStep = getDownsampleStep(i);

            if (downsampleStep == 1) {
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        float wx = (worldX + x) * freq;
                        float wz = (worldZ + z) * freq;
                        out[x * 16 + z] += HashNoise.valueNoise2D(wx, wz, seed) * amp;
                    }
                }
            } else {
                // The coarse lattice includes the far edge. Step 2 needs 9 by 9 = 81 evaluations
                // and step 4 needs 5 by 5 = 25, instead of 256.
                int gridSize = (16 / downsampleStep) + 1;
                float[] grid = new float[gridSize * gridSize];
                for (int gx = 0; gx < gridSize; gx++) {
                    for (int gz = 0; gz < gridSize; gz++) {
                        int wx = worldX + (gx * downsampleStep);
                        int wz = worldZ + (gz * downsampleStep);
                        float fx = wx * freq;
                        float fz = wz * freq;
                        grid[gx * gridSize + gz] = HashNoise.valueNoise2D(fx, fz, seed) * amp;
                    }
                }

                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        // Example with step 4: point (6, 9) uses grid x cells 1 and 2 with tx 0.5,
                        // and z cells 2 and 3 with tz 0.25.
                        int gx0 = x / downsampleStep;
                        int gz0 = z / downsampleStep;
                        int gx1 = Math.min(gx0 + 1, gridSize - 1);
                        int gz1 = Math.min(gz0 + 1, gridSize - 1);
                        float tx = (float) (x % downsampleStep) / downsampleStep;
                        float tz = (float) (z % downsampleStep) / downsampleStep;

                        float v00 = grid[gx0 * gridSize + gz0];
                        float v10 = grid[gx1 * gridSize + gz0];
                        float v01 = grid[gx0 * gridSize + gz1];
                        float v11 = grid[gx1 * gridSize + gz1];

                        // Bilinear blend: first along x on both z edges, then along z between
                        // those two results.
                        float v0 = v00 + (v10 - v00) * tx;
                        float v1 = v01 + (v11 - v01) * tx;
                        float val = v0 + (v1 - v0) * tz;

                        out[x * 16 + z] += val;
                    }
                }
            }

            totalAmp += amp;
            freq *= lacunarity;
            amp *= gain;
        }

        if (totalAmp > 0) {
            for (int i = 0; i < 256; i++) {
                out[i] /= totalAmp;
            }
        }
    }

    /**
     * Determine downsample step for given octave index.
     */
    private int getDownsampleStep(int octaveIndex) {
        // Indices 0 to 4 return 1, 5 and 6 return 2, and 7 upward return 4.
        if (octaveIndex >= DOWNSAMPLE_STEP4_OCTAVE) {
            return 4;
        } else if (octaveIndex >= DOWNSAMPLE_STEP2_OCTAVE) {
            return 2;
        }
        return 1;
    }

    public int getOctaves() {
        return octaves;
    }

    public float getBaseFrequency() {
        return baseFrequency;
    }

    public float getBaseAmplitude() {
        return baseAmplitude;
    }
}
