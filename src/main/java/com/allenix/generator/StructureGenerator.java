/*
 * Computes, for one chunk, the list of blocks that configured structures place there. For each
 * StructureConfig, getStructurePosition decides by hashing whether the structure's anchor falls in
 * this chunk. Only then is its JSON template loaded through a static cache keyed by file name, a
 * base Y chosen from the centre column or the configured minimum, height and biome checked, and a
 * rotation picked. placeStructure then emits the template's solid blocks as chunk-relative
 * entries. Placement, rotation and dropped blocks come from hashes of the seed, config name and
 * coordinates rather than from shared random state. The cache is shared by all callers until
 * clearCache empties it.
 */
package com.allenix.generator;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.allenix.config.StructureConfig;
import com.allenix.noise.HashNoise;
import com.allenix.phase.ChunkGenResult;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 程序化结构生成器。
 *
 * 为区块计算结构方块的放置列表，结构以完整几何体形式写入。
 */
public class StructureGenerator {

    private static final int CHUNK_SIZE = 16;
    /**
     * Offset mixed into the placement and rotation seeds; the integrity seed in placeStructure
     * leaves it out.
     */
    private static final long STRUCTURE_SEED_OFFSET = 200001L;

    /** 已加载的结构缓存：结构文件名 → 方块数据 */
    private static final Map<String, CachedStructure> structureCache = new ConcurrentHashMap<>();

    /**
     * 为指定的区块生成结构方块数据。
     * 返回的方块位置列表会在地形生成后叠加写入。
     *
     * @param structures 启用的建筑配置列表
     * @param colData    目标区块的列数据（生物群系、地形高度等）
     * @param chunkX     区块X坐标
     * @param chunkZ     区块Z坐标
     * @param seed       确定性种子
     * @param minY       世界最小Y
     * @param biomeNames 每列的生物群系名称
     * @param structuresDir 结构 JSON 文件目录
     * @return 结构方块位置列表
     */
    public static List<ChunkGenResult.PlacementEntry> generateStructures(
            List<StructureConfig> structures,
            ColumnData[] colData,
            int chunkX, int chunkZ,
            long seed,
            int minY,
            String[] biomeNames,
            Path structuresDir) {

        // Entries from all configs accumulate in this one list, and a config that fails any check
        // is skipped without affecting the others.
        List<ChunkGenResult.PlacementEntry> result = new ArrayList<>();
        // A null or empty config list yields an empty, mutable list.
        if (structures == null || structures.isEmpty()) return result;

        for (StructureConfig config : structures) {
            // 网格定位：判断结构是否落在本区块
            StructurePosition pos = getStructurePosition(config, chunkX, chunkZ, seed);
            // Null means this chunk is not the chosen chunk of its spacing region for this config.
            if (pos == null) continue;

            // 加载结构文件
            CachedStructure structure = loadStructure(config.getStructureFile(), structuresDir);
            // A missing, unreadable or malformed template also skips the config.
            if (structure == null) continue;

            // 计算放置 Y 坐标
            int centerLocalX = Math.floorMod(pos.offsetX, CHUNK_SIZE);
            int centerLocalZ = Math.floorMod(pos.offsetZ, CHUNK_SIZE);
            int centerColIdx = centerLocalX * CHUNK_SIZE + centerLocalZ;
            if (centerColIdx < 0 || centerColIdx >= CHUNK_SIZE * CHUNK_SIZE) continue;

            ColumnData centerCol = colData[centerColIdx];
            // Only the centre column's surface is sampled, so on a slope the whole structure rests
            // at that single height.
            int surfaceY = centerCol.surfaceHeight();

            int baseY;
            // Surface mode follows terrain, e.g. surface 70 with offsetY -1 gives 69; otherwise
            // every copy sits at minHeight plus offsetY regardless of terrain.
            if (config.isPlaceOnSurface()) {
                baseY = surfaceY + config.getOffsetY();
            } else {
                baseY = config.getMinHeight() + config.getOffsetY();
            }
            // The height is checked after the offset is applied, so offsetY can push an otherwise
            // valid height out of range.
            if (!config.isHeightValid(baseY)) continue;

            // 生物群系检查
            String biomeName = (biomeNames != null && centerColIdx < biomeNames.length)
                    ? biomeNames[centerColIdx] : null;
            if (!config.isBiomeAllowed(biomeName)) continue;

            // 旋转计算
            int rotation = 0;
            if (config.getRotation() == StructureConfig.RotationMode.RANDOM) {
                // Chunk coordinates are multiplied in as longs so copies of one config can face
                // different ways in different chunks, while the name hash separates configs.
                long rotSeed = seed + STRUCTURE_SEED_OFFSET + config.getName().hashCode()
                        + chunkX * 341873128712L + chunkZ * 132897987541L;
                // floorMod keeps the index in 0..3 even when hashInt returns a negative value.
                int rotIndex = Math.floorMod(hashInt(0, rotSeed), 4);
                rotation = rotIndex * 90; // 0, 90, 180, 270
            }

            // 将结构方块写入结果列表
            placeStructure(result, structure, config, pos.worldX, baseY, pos.worldZ,
                    chunkX, chunkZ, rotation, seed);
        }

        return result;
    }

    /**
     * 计算结构在指定区块中的世界坐标位置。
     * 在 spacing 网格的每个区域内确定性地选取一个区块。
     *
     * @return 结构世界坐标，若不在本区块生成区域内则返回 null
     */
    private static StructurePosition getStructurePosition(StructureConfig config,
                                                          int chunkX, int chunkZ, long seed) {
        // spacing must be nonzero, or floorDiv throws ArithmeticException.
        int spacing = config.getSpacing();
        int separation = config.getSeparation();

        // 确定此区块属于哪个生成区域（spacing 网格）
        int regionX = Math.floorDiv(chunkX, spacing);
        int regionZ = Math.floorDiv(chunkZ, spacing);

        // 每个区域内结构位置的确定性随机偏移
        long structureSeed = seed + STRUCTURE_SEED_OFFSET + config.getName().hashCode();
        // Candidates lie separation..spacing-1 chunks into the region. A non-positive range is
        // forced to 1, so the offset collapses to separation.
        int range = spacing - separation;
        if (range <= 0) range = 1;

        // Separate multipliers and seed+1 keep the X and Z offsets independent, and int products
        // may wrap, which only alters the hash input. Example: spacing 32 and separation 8 give
        // range 24 and offsets 8..31, so region 2's candidate is chunk 64 + offset.
        int offsetXInRegion = separation + Math.floorMod(
                hashInt(regionX * 73856093 + regionZ * 19349663, structureSeed), range);
        int offsetZInRegion = separation + Math.floorMod(
                hashInt(regionX * 83492791 + regionZ * 297121507, structureSeed + 1), range);

        int structChunkX = regionX * spacing + offsetXInRegion;
        int structChunkZ = regionZ * spacing + offsetZInRegion;

        // 判断结构位置是否落在当前区块内
        if (structChunkX != chunkX || structChunkZ != chunkZ) {
            return null;
        }

        // 计算区块内的精确坐标
        int fineX = Math.floorMod(
                hashInt(chunkX * 12345 + chunkZ, structureSeed + 2), CHUNK_SIZE);
        int fineZ = Math.floorMod(
                hashInt(chunkX + chunkZ * 54321, structureSeed + 3), CHUNK_SIZE);

        // E.g. chunk 70 with fineX 5 gives worldX 70 * 16 + 5 = 1125.
        int worldX = structChunkX * CHUNK_SIZE + fineX;
        int worldZ = structChunkZ * CHUNK_SIZE + fineZ;

        return new StructurePosition(worldX, worldZ, fineX, fineZ);
    }

    /**
     * 将结构方块数据写入 PlacementEntry 列表。
     */
    private static void placeStructure(List<ChunkGenResult.PlacementEntry> result,
                                        CachedStructure structure,
                                        StructureConfig config,
                                        int worldX, int baseY, int worldZ,
                                        int chunkX, int chunkZ,
                                        int rotation, long seed) {
        // Template dimensions as parsed: width along x, height along y, depth along z.
        int w = structure.width;
        int h = structure.height;
        int d = structure.depth;

        // 以结构中心为锚点（转 90/270 度时宽与深互换）
        boolean quarterTurn = rotation == 90 || rotation == 270;
        int startX = worldX - (quarterTurn ? d : w) / 2;
        int startZ = worldZ - (quarterTurn ? w : d) / 2;

        // 区块边界
        int chunkBlockX = chunkX * CHUNK_SIZE;
        int chunkBlockZ = chunkZ * CHUNK_SIZE;

        // Integrity below 1 drops blocks. Its seed has no chunk coordinates, so every copy of a
        // config drops the same template cells.
        float integrity = config.getIntegrity();
        long integritySeed = seed + config.getName().hashCode();

        // Entries are appended layer by layer from y 0 upward.
        for (int y = 0; y < h; y++) {
            for (int z = 0; z < d; z++) {
                for (int x = 0; x < w; x++) {
                    int blockId = structure.getBlockId(x, y, z);
                    // -1 marks cells absent from the template's blocks list. Air cells are skipped
                    // too, so the result never contains air entries.
                    if (blockId < 0 || blockId == BlockResolver.AIR) continue; // 空方块跳过

                    // 完整性检查
                    if (integrity < 1.0f) {
                        // The hash depends only on template coordinates and integritySeed, and a
                        // block survives when its absolute value is at most integrity.
                        float r = HashNoise.hash2D(x * 7 + y * 13 + z * 17,
                                (int) (integritySeed & 0x7FFFFFFFL), integritySeed + x + y * 31 + z * 17);
                        if (Math.abs(r) > integrity) continue;
                    }

                    // 世界坐标（绕 Y 轴顺时针旋转）
                    int wx = startX + switch (rotation) { case 90 -> d - 1 - z; case 180 -> w - 1 - x; case 270 -> z; default -> x; };
                    int wz = startZ + switch (rotation) { case 90 -> x; case 180 -> d - 1 - z; case 270 -> w - 1 - x; default -> z; };
                    int wy = baseY + y;

                    // 相对本区块的坐标；伸出本区块的方块按世界坐标写入相邻区块
                    int localX = wx - chunkBlockX;
                    int localZ = wz - chunkBlockZ;

                    result.add(new ChunkGenResult.PlacementEntry(localX, wy, localZ, blockId));
                }
            }
        }
    }

    // ========== 结构文件加载 ==========

    /**
     * 从 JSON 文件加载结构方块数据。
     * JSON 格式示例:
     * {
     *   "size": [5, 5, 5],
     *   "palette": ["minecraft:stone", "minecraft:dirt"],
     *   "blocks": [[0,0,0,0],[1,0,0,1], ...]
     * }
     */
    private static CachedStructure loadStructure(String fileName, Path structuresDir) {
        // Null or empty names return null without touching the cache.
        if (fileName == null || fileName.isEmpty()) return null;

        // 检查缓存
        CachedStructure cached = structureCache.get(fileName);
        if (cached != null) return cached;

        try {
            Path filePath = structuresDir.resolve(fileName);
            File file = filePath.toFile();
            // A missing file returns null and is not cached, so it is checked again on the next
            // call.
            if (!file.exists()) return null;

            try (Reader reader = Files.newBufferedReader(filePath, StandardCharsets.UTF_8)) {
                // Any IO or parse failure, including a missing key in parseStructureJson, is
                // caught below and turned into null.
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                CachedStructure structure = parseStructureJson(root);
                // Only successfully parsed templates are cached. If two threads miss at once, both
                // parse and the later put replaces the earlier one.
                structureCache.put(fileName, structure);
                return structure;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 解析结构 JSON 数据。
     */
    private static CachedStructure parseStructureJson(JsonObject root) {
        // 尺寸
        JsonArray sizeArr = root.getAsJsonArray("size");
        // size is read as [width, height, depth].
        int width = sizeArr.get(0).getAsInt();
        int height = sizeArr.get(1).getAsInt();
        int depth = sizeArr.get(2).getAsInt();

        // 调色板
        JsonArray paletteArr = root.getAsJsonArray("palette");
        int[] paletteIds = new int[paletteArr.size()];
        for (int i = 0; i < paletteArr.size(); i++) {
            String blockName = paletteArr.get(i).getAsString();
            // Palette names become block ids once at load, so placement never resolves names.
            paletteIds[i] = BlockResolver.resolveId(blockName);
        }

        // 方块数据（展平的 3D 数组）
        int[] blockIds = new int[width * height * depth];
        Arrays.fill(blockIds, -1);

        JsonArray blocksArr = root.getAsJsonArray("blocks");
        for (int i = 0; i < blocksArr.size(); i++) {
            JsonArray blockEntry = blocksArr.get(i).getAsJsonArray();
            int x = blockEntry.get(0).getAsInt();
            int y = blockEntry.get(1).getAsInt();
            int z = blockEntry.get(2).getAsInt();
            int paletteIndex = blockEntry.get(3).getAsInt();

            // Entries outside the size or with an unknown palette index are ignored silently, and
            // a repeated coordinate keeps the last entry.
            if (x >= 0 && x < width && y >= 0 && y < height && z >= 0 && z < depth
                    && paletteIndex >= 0 && paletteIndex < paletteIds.length) {
                // Example: with width 5 and depth 5, cell (1, 2, 3) maps to 2 * 25 + 3 * 5 + 1 =
                // 66.
                int idx = y * width * depth + z * width + x;
                blockIds[idx] = paletteIds[paletteIndex];
            }
        }

        return new CachedStructure(width, height, depth, blockIds);
    }

    /**
     * Adds the salted value to the seed, then applies xor-shift and multiply rounds so nearby
     * inputs give unrelated bits. It returns the low 32 bits, which may be negative.
     */
    private static int hashInt(int salt, long seed) {
        long h = seed + salt * 2654435761L;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        return (int) h;
    }

    /** 已缓存的结构数据 */
    private static class CachedStructure {
        final int width, height, depth;
        final int[] blockIds; // 3D flat: y*w*d + z*w + x, -1 = 空

        CachedStructure(int w, int h, int d, int[] ids) {
            this.width = w; this.height = h; this.depth = d; this.blockIds = ids;
            this.loadTime = System.currentTimeMillis();
        }

        final long loadTime;

        int getBlockId(int x, int y, int z) {
            // Out-of-range coordinates read as empty.
            if (x < 0 || x >= width || y < 0 || y >= height || z < 0 || z >= depth) return -1;
            return blockIds[y * width * depth + z * width + x];
        }
    }

    /**
     * worldX and worldZ are the anchor's absolute block coordinates; offsetX and offsetZ are its
     * 0..15 offset inside the chunk.
     */
    private static class StructurePosition {
        final int worldX, worldZ;
        final int offsetX, offsetZ;
        StructurePosition(int wx, int wz, int ox, int oz) {
            this.worldX = wx; this.worldZ = wz;
            this.offsetX = ox; this.offsetZ = oz;
        }
    }

    /** 清除结构缓存 */
    public static void clearCache() {
        // Later loads reread templates from disk.
        structureCache.clear();
    }
}
