/*
 * Produces chunk-local block placements for one decoration rule, using hashes of the world seed,
 * the chunk coordinates and the rule's name, so the output depends only on those inputs and the
 * config. generate picks a number of tries and hashes each try to a column of the 16×16 colData
 * grid. It filters that column by surface height and water, then hands it to one strategy:
 * surface, scatter, cluster (random walk), vein (winding line) or column (downward stack). Each
 * strategy appends PlacementEntry records with local x/z in 0..15 to the shared result list, and
 * all but the surface strategy keep Y below the column's surface. No state is kept between calls.
 */
package com.allenix.generator;

import com.allenix.config.DecorationConfig;
import com.allenix.noise.HashNoise;
import com.allenix.phase.ChunkGenResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Decoration generator.
 * Generates block placements (ore veins, crystals, clusters) based on
 * DecorationConfig rules. Operates purely on block IDs and positions.
 *
 * All randomness is seed-deterministic — no Java Random class.
 */
public class DecorationGenerator {

    private static final int CHUNK_SIZE = 16;
    /**
     * Added to every per-chunk decoration seed, on top of the chunk mix and the config name hash.
     */
    private static final long DECOR_SEED_OFFSET = 77777L;
    /**
     * Caps the random-walk steps for one cluster, so a cluster can end with fewer blocks than its
     * rolled size.
     */
    private static final int CLUSTER_MAX_TRIES = 64;
    /**
     * A vein takes round(veinSize * 2.5) steps, with a minimum of 3.
     */
    private static final float VEIN_LENGTH_SCALE = 2.5f;
    /**
     * Scales the random turn added to the vein direction after each step; the vertical turn is
     * halved again.
     */
    private static final float VEIN_WINDINESS = 0.3f;

    /**
     * Generate decoration placements for a chunk based on one decoration config.
     *
     * @param colData     per-column terrain data
     * @param config      the decoration config to apply
     * @param chunkX      chunk X
     * @param chunkZ      chunk Z
     * @param seed        world seed
     * @param minY        dimension minimum Y
     * @param blockId     block ID for the block to place
     * @param replaceableIds array of block IDs that this decoration can replace
     * @return list of placement entries for this feature
     */
    public static List<ChunkGenResult.PlacementEntry> generate(
            ColumnData[] colData,
            DecorationConfig config,
            int chunkX, int chunkZ,
            long seed, int minY,
            int blockId,
            int[] replaceableIds) {

        // The multiplications bind before the XORs, so each chunk coordinate is scaled to a long
        // first. Adding the config name's hash gives each decoration in the same chunk its own
        // hash stream.
        long decorSeed = (seed ^ chunkX * 341873128712L ^ chunkZ * 132897987541L) + DECOR_SEED_OFFSET + config.name().hashCode();

        // An explicit positive triesPerChunk wins. Otherwise density is rounded with a floor of 1:
        // density 0.4 gives 1 try and 2.6 gives 3.
        int tries = (config.triesPerChunk() > 0) ? config.triesPerChunk() :
            Math.max(1, Math.round(config.density()));

        List<ChunkGenResult.PlacementEntry> result = new ArrayList<>();

        for (int i = 0; i < tries; i++) {
            // hashInt may be negative, so `%` yields -15..15 and hashX can land in the
            // neighbouring chunk. X and Z use different salts (i*3, i*7) and seeds so they vary
            // independently.
            int hashX = chunkX * CHUNK_SIZE + hashInt(i * 3, decorSeed) % CHUNK_SIZE;
            int hashZ = chunkZ * CHUNK_SIZE + hashInt(i * 7, decorSeed + 1) % CHUNK_SIZE;

            // floorMod folds the offset back into 0..15. For example, hashInt % 16 = -5 gives
            // hashX = chunkX*16 - 5 and localX = 11.
            int localX = Math.floorMod(hashX - chunkX * CHUNK_SIZE, CHUNK_SIZE);
            int localZ = Math.floorMod(hashZ - chunkZ * CHUNK_SIZE, CHUNK_SIZE);
            // colData must hold 256 columns in x-major order, index = x*16 + z.
            int colIdx = localX * CHUNK_SIZE + localZ;

            ColumnData col = colData[colIdx];
            int surfaceY = col.surfaceHeight();

            if (surfaceY < config.minHeight()) continue; // each placement keeps to maxHeight itself

            boolean isUnderwater = col.isUnderwater(minY);
            if (isUnderwater && !config.underwater()) continue;

            // onSurfaceOnly overrides the placement mode entirely.
            if (config.onSurfaceOnly()) {
                generateAtSurface(result, config,
                    localX, localZ, surfaceY, col, minY, decorSeed + i, blockId, replaceableIds);
            } else {
                // Each try passes decorSeed + i, so strategies reuse the same small salts but
                // still differ from try to try.
                switch (config.placement()) {
                    case SCATTER ->
                        generateScatter(result, config, localX, localZ, surfaceY, col, minY,
                            chunkX, chunkZ, decorSeed + i, blockId, replaceableIds);
                    case CLUSTER ->
                        generateCluster(result, config, localX, localZ, surfaceY, col, minY,
                            chunkX, chunkZ, decorSeed + i, blockId, replaceableIds);
                    case VEIN ->
                        generateVein(result, config, localX, localZ, surfaceY, col, minY,
                            chunkX, chunkZ, decorSeed + i, blockId, replaceableIds);
                    case COLUMN ->
                        generateColumn(result, config, localX, localZ, surfaceY, col, minY,
                            chunkX, chunkZ, decorSeed + i, blockId, replaceableIds);
                    case SURFACE ->
                        generateAtSurface(result, config, localX, localZ, surfaceY, col, minY,
                            decorSeed + i, blockId, replaceableIds);
                }
            }
        }

        return result;
    }

    // ==================== Placement Strategies ====================

    private static void generateScatter(
            List<ChunkGenResult.PlacementEntry> result,
            DecorationConfig config,
            int localX, int localZ, int surfaceY,
            ColumnData col, int minY,
            int chunkX, int chunkZ, long seed,
            int blockId, int[] replaceableIds) {

        // An empty or inverted height band places nothing.
        int heightRange = config.maxHeight() - config.minHeight();
        if (heightRange <= 0) return;

        // yOffset is 0..heightRange-1, so y starts in [minHeight, maxHeight-1]. It is then pulled
        // below the surface: with minHeight 10, maxHeight 50, surfaceY 30 and yOffset 35, y
        // becomes 45 and is clamped to 29.
        int yOffset = Math.floorMod(hashInt(0, seed), heightRange);
        int y = config.minHeight() + yOffset;
        if (y > surfaceY - 1) y = surfaceY - 1;
        if (y < config.minHeight()) return;

        if (!canReplace(col, localX, y, localZ, minY, replaceableIds)) return;

        result.add(new ChunkGenResult.PlacementEntry(localX, y, localZ, blockId));
    }

    private static void generateCluster(
            List<ChunkGenResult.PlacementEntry> result,
            DecorationConfig config,
            int localX, int localZ, int surfaceY,
            ColumnData col, int minY,
            int chunkX, int chunkZ, long seed,
            int blockId, int[] replaceableIds) {

        // sizeRange is at least 1, so floorMod stays valid even when sizeMax < sizeMin; size lands
        // in sizeMin..sizeMax.
        int sizeRange = Math.max(1, config.sizeMax() - config.sizeMin() + 1);
        int size = config.sizeMin() + Math.floorMod(hashInt(0, seed), sizeRange);
        // Unlike scatter, an empty height band still yields centerY = minHeight instead of
        // aborting.
        int heightRange = Math.max(1, config.maxHeight() - config.minHeight());
        int centerY = config.minHeight() + Math.floorMod(hashInt(1, seed), heightRange);
        if (centerY > surfaceY - 1) centerY = surfaceY - 1;
        if (centerY < config.minHeight()) return;

        int placed = 0;

        int cx = localX, cy = centerY, cz = localZ;
        Set<Long> filled = new HashSet<>();
        // The walk ends after size placements or CLUSTER_MAX_TRIES steps, whichever comes first.
        for (int t = 0; t < CLUSTER_MAX_TRIES && placed < size; t++) {
            // The walk may wander out of the chunk horizontally. Those steps place nothing but
            // still move, so it can wander back.
            if (cx >= 0 && cx < CHUNK_SIZE && cz >= 0 && cz < CHUNK_SIZE) {
                int colIdx = cx * CHUNK_SIZE + cz;
                // Check Y bounds; a cell the walk comes back to is filled once
                if (cy >= config.minHeight() && cy <= config.maxHeight() && cy < surfaceY
                        && filled.add((long) cy << 8 | colIdx)) {
                    result.add(new ChunkGenResult.PlacementEntry(cx, cy, cz, blockId));
                    placed++;
                }
            }

            // Random walk from center
            int dir = Math.floorMod(hashInt(t + 10, seed), 6);
            // Each step moves one block along one of the six axis directions. The choice is hashed
            // with salt t+10, clear of the size and height salts 0 and 1.
            switch (dir) {
                case 0 -> cx++;
                case 1 -> cx--;
                case 2 -> cy++;
                case 3 -> cy--;
                case 4 -> cz++;
                case 5 -> cz--;
            }
        }
    }

    private static void generateVein(
            List<ChunkGenResult.PlacementEntry> result,
            DecorationConfig config,
            int localX, int localZ, int surfaceY,
            ColumnData col, int minY,
            int chunkX, int chunkZ, long seed,
            int blockId, int[] replaceableIds) {

        int sizeRange = Math.max(1, config.sizeMax() - config.sizeMin() + 1);
        int veinSize = config.sizeMin() + Math.floorMod(hashInt(0, seed), sizeRange);
        // For example, veinSize 4 gives round(10.0) = 10 steps, while veinSize 1 gives round(2.5)
        // = 3.
        int length = Math.max(3, Math.round(veinSize * VEIN_LENGTH_SCALE));

        int heightRange = Math.max(1, config.maxHeight() - config.minHeight());
        int startY = config.minHeight() + Math.floorMod(hashInt(1, seed), heightRange);
        // The start is kept two blocks under the surface, one lower than the per-step limit
        // checked below.
        if (startY > surfaceY - 2) startY = surfaceY - 2;
        if (startY < config.minHeight()) return;

        // Direction from seed
        float dirX = hashFloat(2, seed);
        float dirZ = hashFloat(3, seed);
        // The initial vertical component is halved relative to the horizontal ones before
        // normalisation.
        float dirY = hashFloat(4, seed) * 0.5f;
        float horizLen = (float) Math.sqrt(dirX * dirX + dirZ * dirZ);
        // Only the horizontal part is normalised, so each step advances about one block
        // horizontally while dirY is left as is. Near-zero length skips the division.
        if (horizLen > 0.001f) { dirX /= horizLen; dirZ /= horizLen; }

        // The vein starts at the column's centre in X and Z.
        float px = localX + 0.5f;
        float py = startY;
        float pz = localZ + 0.5f;

        for (int i = 0; i < length; i++) {
            int gx = (int) Math.floor(px);
            int gy = (int) Math.floor(py);
            int gz = (int) Math.floor(pz);

            // Steps that leave the chunk, the height band or the area below the surface are
            // skipped, but the walk continues.
            if (gx >= 0 && gx < CHUNK_SIZE && gz >= 0 && gz < CHUNK_SIZE
                    && gy >= config.minHeight() && gy <= config.maxHeight()
                    && gy < surfaceY - 1) {
                result.add(new ChunkGenResult.PlacementEntry(gx, gy, gz, blockId));
            }

            // Move along direction
            px += dirX;
            py += dirY;
            pz += dirZ;

            // Add windiness
            dirX += hashFloat(i * 3 + 10, seed) * VEIN_WINDINESS;
            dirZ += hashFloat(i * 3 + 11, seed) * VEIN_WINDINESS;
            dirY += hashFloat(i * 3 + 12, seed) * VEIN_WINDINESS * 0.5f;

            // Re-normalize horizontal
            float hLen = (float) Math.sqrt(dirX * dirX + dirZ * dirZ);
            if (hLen > 0.001f) { dirX /= hLen; dirZ /= hLen; }

            // Clamp vertical movement
            if (dirY > 0.5f) dirY = 0.5f;
            if (dirY < -0.5f) dirY = -0.5f;
        }
    }

    private static void generateColumn(
            List<ChunkGenResult.PlacementEntry> result,
            DecorationConfig config,
            int localX, int localZ, int surfaceY,
            ColumnData col, int minY,
            int chunkX, int chunkZ, long seed,
            int blockId, int[] replaceableIds) {

        int sizeRange = Math.max(1, config.sizeMax() - config.sizeMin() + 1);
        // colSize lands in sizeMin..sizeMax, as in the other strategies.
        int colSize = config.sizeMin() + Math.floorMod(hashInt(0, seed), sizeRange);

        int topY = surfaceY - 1;
        if (topY > config.maxHeight()) topY = config.maxHeight();
        if (topY < config.minHeight()) return;

        // For example, surfaceY 64, maxHeight 100, minHeight 0 and colSize 5 give topY 63 and
        // place 63 down to 59. The bottom never goes below minHeight.
        int bottomY = Math.max(config.minHeight(), topY - colSize + 1);

        for (int y = topY; y >= bottomY; y--) {
            result.add(new ChunkGenResult.PlacementEntry(localX, y, localZ, blockId));
        }
    }

    private static void generateAtSurface(
            List<ChunkGenResult.PlacementEntry> result,
            DecorationConfig config,
            int localX, int localZ, int surfaceY,
            ColumnData col, int minY,
            long seed, int blockId, int[] replaceableIds) {

        // This is the only strategy that places at surfaceY itself, and it applies both ends of
        // the height band.
        int y = surfaceY;
        if (y < config.minHeight() || y > config.maxHeight()) return;

        // The water check is repeated here so that this method enforces the rule by itself for
        // every caller.
        boolean isUnderwater = col.isUnderwater(minY);
        if (isUnderwater && !config.underwater()) return;

        result.add(new ChunkGenResult.PlacementEntry(localX, y, localZ, blockId));
    }

    // ==================== Helpers ====================

    private static boolean canReplace(ColumnData col, int localX, int y, int localZ, int minY,
                                        int[] replaceableIds) {
        if (replaceableIds == null || replaceableIds.length == 0) {
            return true;
        }
        // We'd need the actual block at that position to check,
        // so every position is treated as replaceable.
        return true;
    }

    private static int hashInt(int salt, long seed) {
        // The salt is spread by 2654435761, then finished with an xor-shift and multiply mix. Only
        // the low 32 bits are returned and may be negative, which is why callers use floorMod.
        long h = seed + salt * 2654435761L;
        h ^= (h >>> 33);
        h *= 0xff51afd7ed558ccdL;
        h ^= (h >>> 33);
        return (int) h;
    }

    private static float hashFloat(int salt, long seed) {
        // The low 31 bits of the seed form the second coordinate, and the full seed is passed as
        // the hash seed.
        return HashNoise.hash2D(salt, (int) (seed & 0x7fffffff), seed);
    }
}
