/*
 * Chooses a biome config for a world column from three 2D value-noise fields (temperature,
 * humidity, continentalness), each sampled at its own frequency and seed. getBiome samples all
 * three, drops biomes that fail the height or underwater test, and keeps the one with the lowest
 * weight-adjusted climate distance. getClimateValues repeats the same three samples so a caller
 * can read the climate at a point. The biome list and seed are fixed at construction and shared by
 * both methods.
 */
package com.allenix.generator;

import com.allenix.config.BiomeConfig;
import com.allenix.noise.HashNoise;

import java.util.List;

public class BiomeMapper {

    private static final float TEMP_FREQUENCY = 0.0025f;
    private static final float HUMIDITY_FREQUENCY = 0.003f;
    private static final float CONTINENT_FREQUENCY = 0.0015f;

    /**
     * Each field is sampled with the world seed plus its own offset, so the three fields use
     * distinct seeds derived from one seed.
     */
    private static final long TEMP_SEED_OFFSET = 100001L;
    private static final long HUMIDITY_SEED_OFFSET = 100002L;
    private static final long CONTINENT_SEED_OFFSET = 100003L;

    private static final float WEIGHT_BIAS = 0.5f;

    private final List<BiomeConfig> biomes;
    private final long seed;

    public BiomeMapper(List<BiomeConfig> biomes, long seed) {
        this.biomes = biomes;
        this.seed = seed;
    }

    public BiomeConfig getBiome(int worldX, int worldZ, int surfaceY, boolean isUnderwater) {
        // Returns null for a null or empty list, and also when no biome passes the filters below.
        if (biomes == null || biomes.isEmpty()) return null;

        float temperature = HashNoise.valueNoise2D(worldX * TEMP_FREQUENCY, worldZ * TEMP_FREQUENCY, seed + TEMP_SEED_OFFSET);
        float humidity = HashNoise.valueNoise2D(worldX * HUMIDITY_FREQUENCY, worldZ * HUMIDITY_FREQUENCY, seed + HUMIDITY_SEED_OFFSET);
        float continentalness = HashNoise.valueNoise2D(worldX * CONTINENT_FREQUENCY, worldZ * CONTINENT_FREQUENCY, seed + CONTINENT_SEED_OFFSET);

        BiomeConfig best = null;
        float bestScore = Float.MAX_VALUE;

        for (BiomeConfig biome : biomes) {
            if (!biome.isHeightValid(surfaceY)) continue;

            // The biome's underwater flag must match the column's exactly, so a column only ever
            // gets a biome of its own kind.
            if (biome.isUnderwater() != isUnderwater) continue;

            float distance = biome.climateDistance(temperature, humidity, continentalness);
            // The weight is clamped to at least 0.01, and a higher weight shrinks the score, which
            // favours that biome. Distance 0.4 with weight 2 scores 0.4 / 2 = 0.2, while weight 0
            // becomes 0.01 and scores about 0.398.
            float effectiveWeight = Math.max(0.01f, biome.getWeight());
            float score = distance / (1.0f + effectiveWeight * WEIGHT_BIAS);

            // The strict comparison means that on a tie the biome earlier in the list wins.
            if (score < bestScore) {
                bestScore = score;
                best = biome;
            }
        }

        return best;
    }

    /**
     * Must sample with the same frequencies and offsets as getBiome, or the values returned here
     * would not be the ones used to choose biomes.
     */
    public float[] getClimateValues(int worldX, int worldZ) {
        float temperature = HashNoise.valueNoise2D(worldX * TEMP_FREQUENCY, worldZ * TEMP_FREQUENCY, seed + TEMP_SEED_OFFSET);
        float humidity = HashNoise.valueNoise2D(worldX * HUMIDITY_FREQUENCY, worldZ * HUMIDITY_FREQUENCY, seed + HUMIDITY_SEED_OFFSET);
        float continentalness = HashNoise.valueNoise2D(worldX * CONTINENT_FREQUENCY, worldZ * CONTINENT_FREQUENCY, seed + CONTINENT_SEED_OFFSET);
        return new float[]{temperature, humidity, continentalness};
    }

    public List<BiomeConfig> getBiomes() {
        return biomes;
    }

    public long getSeed() {
        return seed;
    }
}
