/*
 * Builds terrain for one 16×16 chunk as run-length-encoded columns, then hands out placement lists
 * for decorations. generateChunk samples height and detail noise for all 256 columns first, then
 * builds each column from the bottom up (bedrock, deepslate and stone, surface layers, water, air)
 * and records per-column metadata. Biome layer sets are merged once per biome and cached, and
 * caves are carved only after every column and its ColumnData exist. generateDecorations is called
 * separately with the filled ColumnData array and runs global configs first, then each biome's
 * configs on a biome-masked copy.
 */
package com.allenix.generator;

import com.allenix.config.BiomeConfig;
import com.allenix.config.CaveConfig;
import com.allenix.config.DecorationConfig;
import com.allenix.config.LayerBlock;
import com.allenix.config.TerrainPreset;
import com.allenix.noise.FractalNoise;
import com.allenix.phase.ChunkGenResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 列生成器 - 每个XZ列独立生成RLE列数据
 * 组合: 基础地形 + 生物群系层 + 洞穴 + 装饰
 *
 * RLE生成策略（per-column）:
 * - 层遍历: 遇到depth==0终止, conditionMet() 检查条件（含已累计深度）
 * - stoneDepth: findStoneDepth() 按层配置从地表向下累加
 * - biome-specific: 每个Column独立调用BiomeMapper.getBiome
 * - 全局+生物群系层合并: per-biome缓存, 减少每列重复拼接
 */
@SuppressWarnings("unused")
public class ColumnTerrainGenerator {

    private final TerrainPreset preset;
    private final long seed;
    private final FractalNoise heightNoise;
    private final FractalNoise detailNoise;
    private final long caveSeed;

    // 方块ID常量 (与Block对应)
    public static final int AIR = 0;
    public static final int STONE = 1;
    public static final int DIRT = 2;
    public static final int GRASS = 3;
    public static final int SAND = 4;
    public static final int GRAVEL = 5;
    public static final int WATER = 6;
    public static final int DEEPSLATE = 7;
    public static final int BEDROCK = 8;
    public static final int SNOW = 9;
    public static final int ICE = 10;

    // 层方块解析缓存: BlockName -> ID
    private final int[] resolvedLayerIds; // 全局层方块ID
    private static final int CHUNK_SIZE = 16;
    private static final int COLUMNS_PER_CHUNK = CHUNK_SIZE * CHUNK_SIZE; // 256

    // 生成参数常量
    private static final long DETAIL_SEED_OFFSET = 12345L;
    private static final long CAVE_SEED_OFFSET = 987654L;
    private static final float CAVE_NOISE_FREQ = 0.04f;
    private static final float CAVE_LACUNARITY = 2.0f;
    private static final float CAVE_PERSISTENCE = 0.5f;
    private static final int CAVE_OCTAVES = 3;
    private static final int BEDROCK_MIN_HEIGHT = 1;
    private static final int BEDROCK_VARIATION = 4;
    private static final int BEDROCK_HASH_X = 31;
    private static final int BEDROCK_HASH_Z = 17;
    private static final int DEEPSLATE_THICKNESS = 32;
    private static final int SURFACE_CLAMP_MARGIN = 5;
    private static final int MAX_STONE_DEPTH = 32;
    private static final int ELEMENT_BIAS_MOD = 6;
    private static final float DEEP_CAVE_NOISE_FREQ = 0.02f;
    private static final int DEEP_CAVE_MIN_OFFSET = 20;
    private static final int DEEP_CAVE_MAX_OFFSET = 60;
    private static final int SURFACE_CAVE_MIN_OFFSET = 10;
    private static final int SURFACE_CAVE_BELOW = 20;
    private static final int SURFACE_CAVE_ABOVE = 5;

    // 预创建的3D噪声生成器 (洞穴)
    private final FractalNoise caveNoise3D;

    // 生物群系映射器
    private final BiomeMapper biomeMapper;

    // Per-thread buffer for the layers collected in generateColumn, reused across columns.
    // Each entry is {layerId, thickness}; holds up to 16 entries.
    private static final ThreadLocal<int[][]> TL_COLLECTED =
        ThreadLocal.withInitial(() -> {
            int[][] buf = new int[16][];
            for (int i = 0; i < 16; i++) {
                buf[i] = new int[2];
            }
            return buf;
        });

    // Cache for merged biome layer configuration — avoid recomputing per column
    private static final class CachedBiomeLayers {
        final LayerBlock[] layers;
        final int[] layerIds;

        CachedBiomeLayers(LayerBlock[] layers, int[] layerIds) {
            this.layers = layers;
            this.layerIds = layerIds;
        }
    }

    // Per-biome merged layer cache (biome config → merged layers + resolved IDs)
    private final ConcurrentHashMap<BiomeConfig, CachedBiomeLayers> biomeLayerCache =
        new ConcurrentHashMap<>();



    /**
     * The height and detail noises use seeds that differ by DETAIL_SEED_OFFSET, so the two fields
     * are not copies of each other. With a null or empty biome list, biomeMapper stays null:
     * columns then use only the global layers and generateDecorations skips its biome pass.
     */
    public ColumnTerrainGenerator(TerrainPreset preset, long seed) {
        this.preset = preset;
        this.seed = seed;
        this.heightNoise = new FractalNoise(
            seed,
            preset.getHeightFrequency(),
            1.0f,
            preset.getLacunarity(),
            preset.getPersistence(),
            preset.getOctaves()
        );
        this.detailNoise = new FractalNoise(
            seed + DETAIL_SEED_OFFSET,
            preset.getDetailFrequency(),
            1.0f,
            preset.getLacunarity(),
            preset.getPersistence(),
            preset.getDetailOctaves()
        );

        // 预创建3D洞穴噪声生成器与基础seed
        this.caveSeed = seed + CAVE_SEED_OFFSET;
        this.caveNoise3D = new FractalNoise(
            caveSeed,
            CAVE_NOISE_FREQ,
            1.0f,
            CAVE_LACUNARITY,
            CAVE_PERSISTENCE,
            CAVE_OCTAVES
        );

        // 预解析全局层方块ID
        LayerBlock[] layers = preset.getLayers();
        this.resolvedLayerIds = new int[layers.length];
        for (int i = 0; i < layers.length; i++) {
            this.resolvedLayerIds[i] = BlockResolver.resolveId(layers[i].blockName());
        }

        // 初始化生物群系映射器
        List<BiomeConfig> biomes = preset.getBiomes();
        if (biomes != null && !biomes.isEmpty()) {
            this.biomeMapper = new BiomeMapper(biomes, seed);
        } else {
            this.biomeMapper = null;
        }
    }


    /**
     * 生成chunk地形数据
     *
     * @param chunkX     chunk X坐标 (世界坐标 / 16)
     * @param chunkZ     chunk Z坐标 (世界坐标 / 16)
     * @param columns    输出: RLE列数据
     * @param colData    输出: 列元数据
     */
    public void generateChunk(int chunkX, int chunkZ, RLEColumn[] columns, ColumnData[] colData) {
        // columns and colData must each hold at least 256 entries; column (x, z) lives at index
        // x*16+z throughout, and applyCaves and the decoration masks rely on that same order.
        int baseX = chunkX * CHUNK_SIZE;
        int baseZ = chunkZ * CHUNK_SIZE;

        int minY = preset.getMinY();
        int maxY = preset.getMaxY();
        int seaLevel = preset.getSeaLevel();
        int baseHeight = preset.getBaseHeight();
        float heightScale = preset.getHeightScale();
        LayerBlock[] layers = preset.getLayers();

        // 预计算每列高度图 (16x16)
        float[] heightMap = new float[COLUMNS_PER_CHUNK];
        float[] detailMap = new float[COLUMNS_PER_CHUNK];

        // Noise is sampled in a first pass over all 256 columns. The second pass reads heightMap
        // again for the island test and elementBias.
        for (int x = 0; x < CHUNK_SIZE; x++) {
            for (int z = 0; z < CHUNK_SIZE; z++) {
                int idx = x * CHUNK_SIZE + z;
                float wx = baseX + x;
                float wz = baseZ + z;
                heightMap[idx] = heightNoise.noise2D(wx, wz);
                detailMap[idx] = detailNoise.noise2D(wx, wz);
            }
        }

        // 应用岛屿模式 (覆盖常规地形)
        boolean islandMode = preset.isIslandMode();
        float islandThreshold = preset.getIslandThreshold();

        // 逐列生成
        for (int x = 0; x < CHUNK_SIZE; x++) {
            for (int z = 0; z < CHUNK_SIZE; z++) {
                int idx = x * CHUNK_SIZE + z;

                // 计算最终高度
                float noiseVal = heightMap[idx] + detailMap[idx] * preset.getDetailIntensity();

                // 岛屿模式: 如果噪声低于阈值，列不生成常规地形
                if (islandMode && heightMap[idx] < islandThreshold) {
                    RLEColumn col = new RLEColumn();
                    // island base 在范围内时: 基岩 + 岩石填充到 island base，其上为空气；否则整列空气
                    int wx = baseX + x;
                    int wz = baseZ + z;
                    int baseY = preset.getIslandBaseY();
                    if (baseY > minY && baseY < maxY) {
                        // The hash can be negative for negative coordinates, and Math.abs keeps
                        // the bedrock height between 1 and 4. For example, wx=5, wz=2 gives 189 %
                        // 4 = 1, so 2 blocks; wx=-3, wz=0 gives -93 % 4 = -1, also 2.
                        int bedrockH = BEDROCK_MIN_HEIGHT + Math.abs((wx * BEDROCK_HASH_X + wz * BEDROCK_HASH_Z) % BEDROCK_VARIATION);
                        col.addRun(BEDROCK, bedrockH);
                        // For example, minY -64, baseY 0 and bedrock 2 give 62 stone, then air
                        // from 0 to maxY. The runs add up to maxY - minY.
                        int stoneH = baseY - minY - bedrockH;
                        if (stoneH > 0) {
                            col.addRun(STONE, stoneH);
                        }
                        col.addRun(AIR, maxY - baseY);
                    } else {
                        col.addRun(AIR, maxY - minY);
                    }
                    columns[idx] = col;
                    // An island column reports max(minY, baseY) as its surface, with zero stone
                    // depth and bias, so later cave and decoration passes see a surface at the
                    // island base or the world floor.
                    colData[idx] = new ColumnData(
                        Math.max(minY, baseY), 0, 0, 0, 0, seaLevel - minY
                    );
                    continue;
                }

                // For example, baseHeight 64, noiseVal 0.5 and heightScale 40 give 84. The clamp
                // keeps the surface at least 5 blocks inside [minY, maxY].
                int surfaceY = baseHeight + (int)(noiseVal * heightScale);
                surfaceY = clamp(surfaceY, minY + SURFACE_CLAMP_MARGIN, maxY - SURFACE_CLAMP_MARGIN);

                // === 生物群系检测 (per-column，不是 per-chunk) ===
                int wx = baseX + x;
                int wz = baseZ + z;
                // This is computed before the biome lookup, because the mapper takes both the
                // surface height and the underwater flag as inputs.
                boolean isUnderwater = surfaceY < seaLevel;

                // 有生物群系时使用其合并后的层配置
                BiomeConfig biome = null;
                String biomeName = null;
                LayerBlock[] effectiveLayers = layers;
                int[] effectiveLayerIds = resolvedLayerIds;

                if (biomeMapper != null) {
                    biome = biomeMapper.getBiome(wx, wz, surfaceY, isUnderwater);
                    if (biome != null) {
                        biomeName = biome.getName();
                        // 合并全局层 + 生物群系覆盖层 (via per-biome cache)
                        CachedBiomeLayers cached = biomeLayerCache.computeIfAbsent(biome, b -> {
                            LayerBlock[] merged = mergeBiomeLayers(layers, b.getLayers());
                            int[] ids = resolveLayerIds(merged);
                            return new CachedBiomeLayers(merged, ids);
                        });
                        effectiveLayers = cached.layers;
                        effectiveLayerIds = cached.layerIds;
                    }
                }

                // 生成RLE列 — 含基岩 + 深板岩 + 表面+填充 层合并
                RLEColumn col = new RLEColumn();
                generateColumn(col, surfaceY, minY, maxY, seaLevel, effectiveLayers, effectiveLayerIds, wx, wz, biomeName);
                columns[idx] = col;

                // 元数据 — stoneDepth 按层配置计算
                int stoneDepth = findStoneDepth(col, surfaceY, minY, effectiveLayers, effectiveLayerIds);
                int biomeId = 0;
                // 元素偏向值从 heightMap 映射到 0-5
                int elementBias = (int)(Math.abs(heightMap[idx]) * ELEMENT_BIAS_MOD) % ELEMENT_BIAS_MOD;
                int caveDensity = 3;
                int seaOffset = seaLevel - minY;

                colData[idx] = new ColumnData(surfaceY, stoneDepth, biomeId, biomeName, elementBias, caveDensity, seaOffset);
            }
        }

        // 应用洞穴
        applyCaves(columns, colData, chunkX, chunkZ, minY, maxY);
    }

    /**
     * 逐列生成RLE数据 — 包含基岩+深板岩过渡+表面+填充层
     * 层遍历: 遇到depth==0的层终止, 不满足条件的层跳过
     */
    private void generateColumn(RLEColumn col, int surfaceY, int minY, int maxY,
                                int seaLevel, LayerBlock[] layers,
                                int[] layerIds, int worldX, int worldZ,
                                String biomeName) {
        // 1. 计算表面+填充层的总深度上限
        int surfaceDepthMax = getSurfaceLayerDepth(layers);
        // Total depth of all layers before the first depth-0 layer. The layer loop never goes
        // below this floor, even though skipped layers usually leave it unreached.
        int approxStoneBottom = surfaceY - surfaceDepthMax;

        // 2. 基岩 — 底部不均匀, 基于坐标哈希
        // bedrockHeight = BEDROCK_MIN_HEIGHT + |(x*BEDROCK_HASH_X + z*BEDROCK_HASH_Z) mod BEDROCK_VARIATION|
        int bedrockHeight = BEDROCK_MIN_HEIGHT + Math.abs((worldX * BEDROCK_HASH_X + worldZ * BEDROCK_HASH_Z) % BEDROCK_VARIATION);
        int deepStoneY = minY + bedrockHeight;  // 基岩之上开始的位置

        // 从地表向下遍历层，累计表面层实际厚度以得到 actualStoneTop
        int approxStoneDepth = 0;
        int actualSurfaceDepth = 0;
        int currentTop = surfaceY;
        // Layer runs are collected top-down, then emitted in reverse because RLEColumn is filled bottom-to-top.
        int[][] collected = TL_COLLECTED.get();
        int collectedCount = 0;
        // For layers grass 1, dirt 3, stone 0 at surfaceY 70: grass covers 70→69 and dirt covers
        // 69→66. currentTop then reaches approxStoneBottom 66 and the loop stops, so
        // actualStoneTop is 66. conditionMet receives the depth accumulated so far, so a layer's
        // condition can depend on how much lies above it.
        for (int i = 0; i < layers.length; i++) {
            LayerBlock layer = layers[i];
            int depth = layer.depth();
            if (depth == 0) {
                break;
            }
            // 通过 LayerBlock.conditionMet 检查条件（含可选 biome 过滤）
            if (layer.conditionMet(surfaceY, seaLevel, approxStoneDepth, biomeName)) {
                int layerBottom = currentTop - depth;
                layerBottom = Math.max(layerBottom, approxStoneBottom);
                int thickness = currentTop - layerBottom;
                // Beyond 16 entries a layer gets no run of its own, but its thickness still counts
                // toward actualSurfaceDepth and so still lowers actualStoneTop.
                if (thickness > 0 && collectedCount < collected.length) {
                    collected[collectedCount][0] = layerIds[i];
                    collected[collectedCount][1] = thickness;
                    collectedCount++;
                }
                approxStoneDepth += thickness;
                actualSurfaceDepth += thickness;
                currentTop = layerBottom;
                if (currentTop <= approxStoneBottom) break;
            }
        }
        int actualStoneTop = surfaceY - actualSurfaceDepth;

        // Emit bedrock
        col.addRun(BEDROCK, bedrockHeight);

        // Emit deepslate transition (if stone zone is tall enough)
        if (actualStoneTop > deepStoneY) {
            col.addRun(DEEPSLATE, Math.min(DEEPSLATE_THICKNESS, actualStoneTop - deepStoneY));
            int remaining = actualStoneTop - deepStoneY - DEEPSLATE_THICKNESS;
            if (remaining > 0) {
                col.addRun(STONE, remaining);
            }
        }

        // Reverse-emit collected layers (bottom to top order for RLEColumn)
        for (int j = collectedCount - 1; j >= 0; j--) {
            int[] entry = collected[j];
            col.addRun(entry[0], entry[1]);
        }

        // 6. 水面 — 地表到水面之间填充水 (surface < seaLevel 时)
        if (surfaceY < seaLevel) {
            col.addRun(WATER, seaLevel - surfaceY);
        }

        // 7. 空气 — 剩余空间填充空气
        int topY = Math.max(seaLevel, surfaceY);
        if (topY < maxY) {
            col.addRun(AIR, maxY - topY);
        }
    }

    /**
     * Returns the summed depth of the layers before layerIndex, stopping early at a depth-0 layer.
     * It uses the same rule as getSurfaceLayerDepth, limited to a prefix.
     */
    private int getApproxStoneDepth(LayerBlock[] layers, int layerIndex, int surfaceY) {
        // 累加该层之前各层的深度 (遇到depth==0停止)
        int depth = 0;
        for (int i = 0; i < layerIndex; i++) {
            if (layers[i].depth() == 0) break;
            depth += layers[i].depth();
        }
        return depth;
    }

    /**
     * 应用洞穴挖掘 — 读取 colData 数组的 surfaceHeight 和 biomeName 字段
     */
    private void applyCaves(RLEColumn[] columns, ColumnData[] colData, int chunkX, int chunkZ, int minY, int maxY) {
        List<CaveConfig> caveConfigs = preset.getCaves();
        if (caveConfigs == null || caveConfigs.isEmpty()) {
            return;
        }

        // 从 colData 提取数据到数组，供各洞穴配置共用
        int[] surfaceYs = new int[COLUMNS_PER_CHUNK];
        String[] biomeNames = new String[COLUMNS_PER_CHUNK];
        for (int i = 0; i < COLUMNS_PER_CHUNK; i++) {
            surfaceYs[i] = colData[i].surfaceHeight();
            biomeNames[i] = colData[i].biomeName();
        }

        for (CaveConfig config : caveConfigs) {
            if (!config.isEnabled()) continue;
            CaveGenerator.applyCaves(columns, config, chunkX, chunkZ, seed, minY, maxY, surfaceYs, biomeNames);
        }
    }

    /**
     * For example, grass 1, dirt 3, stone 0, gravel 5 gives 4; layers after the first depth-0
     * entry are never counted.
     */
    private int getSurfaceLayerDepth(LayerBlock[] layers) {
        int total = 0;
        for (LayerBlock layer : layers) {
            int depth = layer.depth();
            if (depth == 0) break;
            total += depth;
        }
        return total;
    }

    /**
     * Offset from the surface down to the top of layer layerIndex: the sum of the earlier depths,
     * stopping at a depth-0 layer.
     */
    private int getLayerTopOffset(LayerBlock[] layers, int layerIndex) {
        // 返回第layerIndex层顶部相对于地表的偏移
        int offset = 0;
        for (int i = 0; i < layerIndex; i++) {
            int depth = layers[i].depth();
            if (depth == 0) break;
            offset += depth;
        }
        return offset;
    }

    /**
     * Conditions are ignored here. The configured depth of every layer before the first one whose
     * ID is STONE or DEEPSLATE is added up, including depth-0 entries, and the result is capped at
     * 32. For example, grass 1 and dirt 3 followed by stone gives 4.
     */
    private int findStoneDepth(RLEColumn col, int surfaceY, int minY,
                               LayerBlock[] layers, int[] layerIds) {
        // 按层从地表向下累加, 直到第一个石头或深板岩层
        int depth = 0;
        for (int i = 0; i < layers.length; i++) {
            if (layerIds[i] == STONE || layerIds[i] == DEEPSLATE) {
                break;
            }
            depth += layers[i].depth();
        }
        return Math.min(depth, MAX_STONE_DEPTH);
    }

    private static int clamp(int v, int min, int max) {
        return v < min ? min : (v > max ? max : v);
    }

    public TerrainPreset getPreset() {
        return preset;
    }

    public long getSeed() {
        return seed;
    }

    /**
     * 获取生物群系映射器 (用于外部查询)
     */
    public BiomeMapper getBiomeMapper() {
        return biomeMapper;
    }

    /**
     * 合并全局层和生物群系覆盖层
     * 生物群系层替换全局表面层，保留全局底层（depth==0）及其之后的层
     */
    private LayerBlock[] mergeBiomeLayers(LayerBlock[] globalLayers, LayerBlock[] biomeLayers) {
        // Surface layers are replaced, not added to. For example, global [grass 1, dirt 3, stone
        // 0, X] with biome [sand 4] becomes [sand 4, stone 0, X]. Biome layers with depth 0 or
        // less are dropped, so the global bottom layer still ends the surface walk in
        // generateColumn.
        if (biomeLayers == null || biomeLayers.length == 0) {
            return globalLayers;
        }

        // 创建新的数组：[biomeLayers..., 全局底层及其后的层...]
        List<LayerBlock> result = new ArrayList<>();

        // 先添加生物群系层
        for (LayerBlock layer : biomeLayers) {
            if (layer.depth() > 0) {
                result.add(layer);
            }
        }

        // 再添加全局层（跳过底层之前的表面层）
        boolean foundBottom = false;
        for (LayerBlock layer : globalLayers) {
            if (foundBottom) {
                result.add(layer);
            } else if (layer.depth() == 0) {
                // 找到底层，之后的层都保留
                result.add(layer);
                foundBottom = true;
            }
        }

        // 如果全局层没有底层，添加默认石头
        if (!foundBottom) {
            // This depth-0 stone entry gives the merged array a terminator, so the layer loop in
            // generateColumn and getSurfaceLayerDepth stop after the biome layers.
            result.add(LayerBlock.of("minecraft:stone", 0));
        }

        return result.toArray(new LayerBlock[0]);
    }

    /**
     * 解析层方块ID
     */
    private int[] resolveLayerIds(LayerBlock[] layers) {
        int[] ids = new int[layers.length];
        for (int i = 0; i < layers.length; i++) {
            ids[i] = BlockResolver.resolveId(layers[i].blockName());
        }
        return ids;
    }

    /**
     * 生成装饰配置
     * 从预处理的 colData 和配置列表直接运行，另外在有 biomeMapper 时，
     * 也从生物群系的 decorations 列表中运行（带生物群系过滤）。
     *
     * @param colData 已填充的 16×16 列数据
     * @param chunkX 区块 X 坐标
     * @param chunkZ 区块 Z 坐标
     * @param seed 世界种子
     * @return PlacementEntry 数组
     */
    public ChunkGenResult.PlacementEntry[] generateDecorations(ColumnData[] colData, int chunkX, int chunkZ, long seed) {
        // The seed parameter is passed through to each config in place of the generator's seed
        // field. Placements are ordered global configs first, then each biome's configs in the
        // order getBiomes returns them.
        List<DecorationConfig> decorations = preset.getDecorations();
        List<ChunkGenResult.PlacementEntry> allPlacements = new ArrayList<>();
        int minY = preset.getMinY();

        // Global decorations — biomeFilter = null
        if (decorations != null && !decorations.isEmpty()) {
            for (DecorationConfig config : decorations) {
                generateDecorationConfig(allPlacements, config, colData, chunkX, chunkZ, seed, minY, null);
            }
        }

        // Biome-specific decorations — biomeFilter = biome.getName()
        if (biomeMapper != null) {
            List<BiomeConfig> biomes = biomeMapper.getBiomes();
            for (BiomeConfig biome : biomes) {
                List<DecorationConfig> biomeDecors = biome.getDecorations();
                if (biomeDecors != null && !biomeDecors.isEmpty()) {
                    for (DecorationConfig config : biomeDecors) {
                        generateDecorationConfig(allPlacements, config, colData, chunkX, chunkZ, seed, minY, biome.getName());
                    }
                }
            }
        }

        return allPlacements.toArray(new ChunkGenResult.PlacementEntry[0]);
    }

    /**
     * Helper: resolve block and run DecorationGenerator for a single config.
     */
    private void generateDecorationConfig(List<ChunkGenResult.PlacementEntry> allPlacements,
            DecorationConfig config, ColumnData[] colData,
            int chunkX, int chunkZ, long seed, int minY, String biomeFilter) {
        // Configs that carry a feature reference produce nothing here. Only the first block name
        // is placed; replaceable stays null when the config lists none.
        if (config.hasFeatureReference()) return;
        String[] blockNames = config.blockNames();
        if (blockNames == null || blockNames.length == 0) return;

        int blockId = BlockResolver.resolveId(blockNames[0]);
        int[] replaceableIds = null;
        String[] replaceable = config.replaceable();
        if (replaceable != null && replaceable.length > 0) {
            replaceableIds = new int[replaceable.length];
            for (int i = 0; i < replaceable.length; i++) {
                replaceableIds[i] = BlockResolver.resolveId(replaceable[i]);
            }
        }

        if (biomeFilter != null) {
            // Biome-specific decorations: mask out columns that don't match this biome
            ColumnData[] filteredColData = filterColDataByBiome(colData, biomeFilter);
            List<ChunkGenResult.PlacementEntry> entries =
                DecorationGenerator.generate(filteredColData, config, chunkX, chunkZ, seed, minY, blockId, replaceableIds);
            allPlacements.addAll(entries);
        } else {
            List<ChunkGenResult.PlacementEntry> entries =
                DecorationGenerator.generate(colData, config, chunkX, chunkZ, seed, minY, blockId, replaceableIds);
            allPlacements.addAll(entries);
        }
    }

    /**
     * Helper: keep columns matching the given biome, mask out the rest.
     */
    private ColumnData[] filterColDataByBiome(ColumnData[] colData, String biomeName) {
        // The filter is a new array each call, so colData itself is left unchanged. Matching
        // columns are shared by reference. A column whose biomeName is null never matches, because
        // equals is called on the filter name.
        ColumnData[] filtered = new ColumnData[colData.length];
        for (int i = 0; i < colData.length; i++) {
            ColumnData col = colData[i];
            if (biomeName.equals(col.biomeName())) {
                filtered[i] = col;
            } else {
                // Reject: surface height -999 marks the column as excluded
                filtered[i] = new ColumnData(-999, col.stoneDepth(), col.biomeId(),
                    col.biomeName(), col.elementBias(), col.caveDensity(), col.seaLevelOffset());
            }
        }
        return filtered;
    }
}
