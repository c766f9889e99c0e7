/*
 * Carves air into a chunk's 256 run-length-encoded columns. applyCaves returns early if the config
 * is off or no column's biome is allowed, picks the seed and chooses a mode. Noise mode samples 3D
 * noise every 4 blocks, interpolates between the samples and clears blocks above a threshold. Worm
 * mode steers one pseudo-random tunnel per chunk and clears a sphere around each step. Both modes
 * expand columns into int buffers indexed from worldMinY, edit them, and replace only the changed
 * entries in the caller's array with columns rebuilt by rebuildRLE. Columns, surfaceY and
 * biomeNames all share the index x * 16 + z.
 */
package com.allenix.generator;

import com.allenix.config.CaveConfig;
import com.allenix.noise.HashNoise3D;

import java.util.Arrays;

public final class CaveGenerator {

    private static final int CHUNK_SIZE = 16;
    private static final int COLUMNS_PER_CHUNK = CHUNK_SIZE * CHUNK_SIZE;
    private static final int INTERP_STEP = 4;

    private CaveGenerator() {}

    public static void applyCaves(
            RLEColumn[] columns,
            CaveConfig config,
            int chunkX, int chunkZ,
            long worldSeed,
            int worldMinY, int worldMaxY,
            int[] surfaceY,
            String[] biomeNames
    ) {
        if (config == null || !config.isEnabled()) return;

        // Skips the whole chunk when a non-empty filter allows none of its columns. A null
        // biomeNames passes this test and also bypasses every per-column biome check later.
        if (config.getBiomeFilter() != null && !config.getBiomeFilter().isEmpty()) {
            boolean anyAllowed = false;
            if (biomeNames != null) {
                for (String biome : biomeNames) {
                    if (config.isBiomeAllowed(biome)) { anyAllowed = true; break; }
                }
            } else {
                anyAllowed = true;
            }
            if (!anyAllowed) return;
        }

        // A config seed of 0 means the world seed is used.
        long caveSeed = config.getSeed() != 0 ? config.getSeed() : worldSeed;

        if (config.isWormMode()) {
            applyWormCaves(columns, config, chunkX, chunkZ, caveSeed, worldMinY, worldMaxY, surfaceY, biomeNames);
        } else {
            applyNoiseCaves(columns, config, chunkX, chunkZ, caveSeed, worldMinY, worldMaxY, surfaceY, biomeNames);
        }
    }

    private static void applyNoiseCaves(
            RLEColumn[] columns,
            CaveConfig config,
            int chunkX, int chunkZ,
            long caveSeed,
            int worldMinY, int worldMaxY,
            int[] surfaceY,
            String[] biomeNames
    ) {
        // The cave band is clipped to the world bounds, and nothing is carved if the result is
        // empty.
        int caveMinY = Math.max(config.getMinY(), worldMinY);
        int caveMaxY = Math.min(config.getMaxY(), worldMaxY);

        if (caveMinY >= caveMaxY) return;

        float threshold = config.getThreshold();
        float frequency = config.getFrequency();
        int octaves = config.getOctaves();
        float persistence = config.getPersistence();
        float lacunarity = config.getLacunarity();
        CaveConfig.NoiseType noiseType = config.getNoiseType();
        int ceilingHeight = config.getCeilingHeight();
        int floorHeight = config.getFloorHeight();

        int baseX = chunkX * CHUNK_SIZE;
        int baseZ = chunkZ * CHUNK_SIZE;

        int heightRange = caveMaxY - caveMinY;
        // With a step of 4 this gives (16 + 3) / 4 + 1 = 5 samples per horizontal axis, at offsets
        // 0, 4, 8, 12 and 16. A height range of 100 gives 103 / 4 + 1 = 26 vertical samples.
        int gridSize = (CHUNK_SIZE + INTERP_STEP - 1) / INTERP_STEP + 1;
        int numYSamples = (heightRange + INTERP_STEP - 1) / INTERP_STEP + 1;

        float[] noiseGrid = new float[gridSize * gridSize * numYSamples];

        for (int gx = 0; gx < gridSize; gx++) {
            for (int gz = 0; gz < gridSize; gz++) {
                // The last sample (offset 16) is clamped to 15, and the vertical sample is clamped
                // to heightRange - 1 below, so every sample lies inside the chunk and the cave
                // band.
                int worldX = baseX + Math.min(gx * INTERP_STEP, CHUNK_SIZE - 1);
                int worldZ = baseZ + Math.min(gz * INTERP_STEP, CHUNK_SIZE - 1);

                for (int sy = 0; sy < numYSamples; sy++) {
                    int worldY = caveMinY + Math.min(sy * INTERP_STEP, heightRange - 1);

                    // VALUE mode applies the frequency to the coordinates before calling
                    // valueNoise3D. The other mode passes the raw coordinates and lets fbm3D apply
                    // the frequency per octave.
                    if (noiseType == CaveConfig.NoiseType.VALUE) {
                        // The grid is flattened with x outermost and y innermost: gx * gridSize *
                        // numYSamples + gz * numYSamples + sy. The reads below must use the same
                        // layout.
                        noiseGrid[gx * gridSize * numYSamples + gz * numYSamples + sy] =
                            HashNoise3D.valueNoise3D(worldX * frequency, worldY * frequency, worldZ * frequency, caveSeed);
                    } else {
                        noiseGrid[gx * gridSize * numYSamples + gz * numYSamples + sy] =
                            HashNoise3D.fbm3D(worldX, worldY, worldZ, caveSeed, octaves, lacunarity, persistence, frequency);
                    }
                }
            }
        }

        int worldHeight = worldMaxY - worldMinY;
        // One buffer covering the full world height is reused for every column. It is zeroed
        // before each expand so no blocks leak from the previous column.
        int[] fullBuf = new int[worldHeight];
        // Adding caveOffset to a cave-relative y gives the buffer index, since the buffer starts
        // at worldMinY.
        int caveOffset = caveMinY - worldMinY;

        for (int idx = 0; idx < COLUMNS_PER_CHUNK; idx++) {
            int x = idx / CHUNK_SIZE;
            int z = idx % CHUNK_SIZE;

            if (biomeNames != null && !config.isBiomeAllowed(biomeNames[idx])) continue;

            int surfY = surfaceY[idx];
            // Blocks at or above surface minus ceilingHeight, and below caveMinY plus floorHeight,
            // are never carved. For example, a surface of 70 with a ceiling height of 8 stops
            // carving below y 62.
            int topProtectY = surfY - ceilingHeight;
            int bottomProtectY = caveMinY + floorHeight;

            RLEColumn col = columns[idx];
            // A null column is left as it is.
            if (col == null) continue;

            Arrays.fill(fullBuf, 0, worldHeight, 0);
            col.expand(fullBuf, worldMinY, worldMaxY);

            boolean modified = false;

            // Finds the grid cell and the fraction within it. For x = 13: gx0 = 3, fx = 0.25 and
            // gx1 = 4, with gx1 clamped so it never passes the last sample.
            int gx0 = x / INTERP_STEP;
            int gz0 = z / INTERP_STEP;
            float fx = (x % INTERP_STEP) / (float) INTERP_STEP;
            float fz = (z % INTERP_STEP) / (float) INTERP_STEP;
            int gx1 = Math.min(gx0 + 1, gridSize - 1);
            int gz1 = Math.min(gz0 + 1, gridSize - 1);

            for (int y = 0; y < heightRange; y++) {
                int worldY = caveMinY + y;
                int bufIdx = caveOffset + y;

                if (worldY >= topProtectY || worldY < bottomProtectY) continue;
                // Blocks that are already air are skipped, so they never mark the column as
                // modified.
                if (fullBuf[bufIdx] == BlockResolver.AIR) continue;

                // For y = 10 this gives sy0 = 2, fy = 0.5 and sy1 = 3, with sy1 clamped to the
                // last sample.
                int sy0 = y / INTERP_STEP;
                float fy = (y % INTERP_STEP) / (float) INTERP_STEP;
                int sy1 = Math.min(sy0 + 1, numYSamples - 1);

                int base00_0 = gx0 * gridSize * numYSamples + gz0 * numYSamples + sy0;
                int base10_0 = gx1 * gridSize * numYSamples + gz0 * numYSamples + sy0;
                int base01_0 = gx0 * gridSize * numYSamples + gz1 * numYSamples + sy0;
                int base11_0 = gx1 * gridSize * numYSamples + gz1 * numYSamples + sy0;

                int base00_1 = gx0 * gridSize * numYSamples + gz0 * numYSamples + sy1;
                int base10_1 = gx1 * gridSize * numYSamples + gz0 * numYSamples + sy1;
                int base01_1 = gx0 * gridSize * numYSamples + gz1 * numYSamples + sy1;
                int base11_1 = gx1 * gridSize * numYSamples + gz1 * numYSamples + sy1;

                // These bilinear weights always sum to 1. They blend the four corners on each of
                // the two sample layers, and fy then blends the two layers.
                float w00 = (1f - fx) * (1f - fz);
                float w10 = fx * (1f - fz);
                float w01 = (1f - fx) * fz;
                float w11 = fx * fz;

                float a0 = noiseGrid[base00_0] * w00 + noiseGrid[base10_0] * w10 +
                           noiseGrid[base01_0] * w01 + noiseGrid[base11_0] * w11;
                float a1 = noiseGrid[base00_1] * w00 + noiseGrid[base10_1] * w10 +
                           noiseGrid[base01_1] * w01 + noiseGrid[base11_1] * w11;

                float noiseValue = a0 * (1f - fy) + a1 * fy;

                // Only values strictly above the threshold carve, and they replace whatever
                // non-air id the column holds.
                if (noiseValue > threshold) {
                    fullBuf[bufIdx] = BlockResolver.AIR;
                    modified = true;
                }
            }

            if (modified) {
                // Only changed columns are rebuilt. Because the buffer covers the full world
                // height, the new column spans worldMinY to worldMaxY.
                columns[idx] = rebuildRLE(fullBuf, worldHeight);
            }
        }
    }

    private static void applyWormCaves(
            RLEColumn[] columns,
            CaveConfig config,
            int chunkX, int chunkZ,
            long caveSeed,
            int worldMinY, int worldMaxY,
            int[] surfaceY,
            String[] biomeNames
    ) {
        // Steps are counted in blocks, so a worm length of 1 gives 16 steps. Each step moves the
        // position by a direction of length about 1.
        int wormLength = config.getWormLength() * CHUNK_SIZE;
        int wormRadius = config.getWormRadius();
        float wormFrequency = config.getWormFrequency();

        int baseX = chunkX * CHUNK_SIZE;
        int baseZ = chunkZ * CHUNK_SIZE;
        int wormMinY = Math.max(config.getMinY(), worldMinY);
        int wormMaxY = Math.min(config.getMaxY(), worldMaxY);

        if (wormMinY >= wormMaxY) return;

        int heightRange = wormMaxY - wormMinY;
        int worldHeight = worldMaxY - worldMinY;
        int wormOffset = wormMinY - worldMinY;
        // Every column is expanded up front, because the worm can reach any column of the chunk.
        int[][] blockArrays = new int[COLUMNS_PER_CHUNK][];
        boolean[] modified = new boolean[COLUMNS_PER_CHUNK];

        for (int idx = 0; idx < COLUMNS_PER_CHUNK; idx++) {
            RLEColumn col = columns[idx];
            if (col == null) {
                blockArrays[idx] = null;
            } else {
                blockArrays[idx] = new int[worldHeight];
                col.expand(blockArrays[idx], worldMinY, worldMaxY);
            }
        }

        caveSeed ^= chunkX * 341873128712L ^ chunkZ * 132897987541L; // each chunk its own worm
        // hashToRange with 16 gives 0 to 15, so the worm starts inside this chunk and inside the
        // cave band. Salts 1 to 6 give independent draws from the same seed.
        int startX = baseX + (int) (hashToRange(caveSeed, 1, CHUNK_SIZE));
        int startZ = baseZ + (int) (hashToRange(caveSeed, 2, CHUNK_SIZE));
        int startY = wormMinY + (int) (hashToRange(caveSeed, 3, heightRange));

        // Each direction component falls in [-0.5, 0.5). The vertical one is scaled by 0.3 before
        // normalizing, so tunnels run mostly level.
        float dirX = (float) (hashToRange(caveSeed, 4, 1000) / 1000.0 - 0.5);
        float dirY = (float) (hashToRange(caveSeed, 5, 1000) / 1000.0 - 0.5) * 0.3f;
        float dirZ = (float) (hashToRange(caveSeed, 6, 1000) / 1000.0 - 0.5);

        float dirLen = (float) Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
        // A near-zero vector cannot be normalized, so the direction falls back to +X.
        if (dirLen > 0.001f) {
            dirX /= dirLen;
            dirY /= dirLen;
            dirZ /= dirLen;
        } else {
            dirX = 1f;
            dirY = 0f;
            dirZ = 0f;
        }

        float curX = startX;
        float curY = startY;
        float curZ = startZ;

        int radiusSq = wormRadius * wormRadius;

        for (int step = 0; step < wormLength; step++) {
            // Each step gets its own seed, so the path is the same every time for a given seed and
            // chunk.
            long stepSeed = caveSeed + step * 7L;

            // A hash in 0 to 999 below wormFrequency * 1000 turns the worm. With wormFrequency
            // 0.1, hashes 0 to 99 pick a new direction.
            if (hashToRange(stepSeed, 7, 1000) / 1000.0 < wormFrequency) {
                dirX = (float) (hashToRange(stepSeed, 8, 1000) / 1000.0 - 0.5);
                dirY = (float) (hashToRange(stepSeed, 9, 1000) / 1000.0 - 0.5) * 0.3f;
                dirZ = (float) (hashToRange(stepSeed, 10, 1000) / 1000.0 - 0.5);

                dirLen = (float) Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
                if (dirLen > 0.001f) {
                    dirX /= dirLen;
                    dirY /= dirLen;
                    dirZ /= dirLen;
                }
            }

            curX += dirX;
            curY += dirY;
            curZ += dirZ;

            // The cast truncates toward zero.
            int icurY = (int) curY;
            if (icurY < wormMinY || icurY >= wormMaxY) {
                // Out of the cave band: clamp back and carve nothing this step
                curY = Math.max(wormMinY, Math.min(wormMaxY - 1, icurY));
                continue;
            }

            // Only offsets with dx² + dy² + dz² ≤ r² are carved, which gives a sphere. A radius of
            // 2 tests 125 offsets.
            for (int dx = -wormRadius; dx <= wormRadius; dx++) {
                for (int dy = -wormRadius; dy <= wormRadius; dy++) {
                    for (int dz = -wormRadius; dz <= wormRadius; dz++) {
                        int distSq = dx * dx + dy * dy + dz * dz;
                        if (distSq > radiusSq) continue;

                        int wx = (int) curX + dx;
                        int wy = (int) curY + dy;
                        int wz = (int) curZ + dz;

                        // The worm is not held within the chunk horizontally. Offsets that fall
                        // outside this chunk are simply skipped.
                        int localX = wx - baseX;
                        int localZ = wz - baseZ;

                        if (localX < 0 || localX >= CHUNK_SIZE || localZ < 0 || localZ >= CHUNK_SIZE) continue;

                        int colIdx = localX * CHUNK_SIZE + localZ;
                        if (blockArrays[colIdx] == null) continue;

                        int blockY = wy - worldMinY;
                        if (blockY < 0 || blockY >= worldHeight) continue;

                        // Uses the same ceiling and floor protection as noise mode, checked for
                        // each target column.
                        if (wy >= surfaceY[colIdx] - config.getCeilingHeight()) continue;
                        if (wy < wormMinY + config.getFloorHeight()) continue;

                        if (biomeNames != null && !config.isBiomeAllowed(biomeNames[colIdx])) continue;

                        if (blockArrays[colIdx][blockY] != BlockResolver.AIR) {
                            blockArrays[colIdx][blockY] = BlockResolver.AIR;
                            modified[colIdx] = true;
                        }
                    }
                }
            }
        }

        // Only columns that were both expanded and changed are rebuilt.
        for (int idx = 0; idx < COLUMNS_PER_CHUNK; idx++) {
            if (!modified[idx] || blockArrays[idx] == null) continue;
            columns[idx] = rebuildRLE(blockArrays[idx], worldHeight);
        }
    }

    /**
     * Collapses equal neighbouring ids into runs, working from index 0 upward. For example,
     * [1,1,0,0,0,1] becomes the runs (1,2), (0,3), (1,1). A height of 0 gives an empty column.
     */
    private static RLEColumn rebuildRLE(int[] blocks, int height) {
        RLEColumn col = new RLEColumn();
        if (height == 0) return col;

        int currentId = blocks[0];
        int currentLen = 1;

        for (int i = 1; i < height; i++) {
            if (blocks[i] == currentId) {
                currentLen++;
            } else {
                col.addRun(currentId, currentLen);
                currentId = blocks[i];
                currentLen = 1;
            }
        }

        col.addRun(currentId, currentLen);
        return col;
    }

    /**
     * Mixes seed * 31 + salt with shift-xor-multiply rounds, then reduces the result modulo range.
     * Because h % range lies strictly between -range and range, taking its absolute value gives a
     * result in [0, range). A range of zero or less returns 0.
     */
    private static long hashToRange(long seed, int salt, long range) {
        long h = seed * 31 + salt;
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        h *= 0xc4ceb9fe1a85ec53L;
        h ^= h >>> 33;
        if (range <= 0) return 0;
        return Math.abs(h % range);
    }
}
