/*
 * Immutable record describing one biome decoration: its type, density, Y band, placement mode,
 * size range, tries per chunk, replaceable blocks, surface-only flag, slope limit, optional
 * feature ID and the blocks it places. The compact constructor clones non-empty arrays. The
 * seven-argument constructor and the typed factories fill the remaining fields from type-based
 * defaults, and each with method returns a new record differing in one field. Under those
 * defaults, ORE gets VEIN placement and stone/deepslate as replaceable blocks, FLOWER and GRASS
 * get SURFACE, and everything else gets SCATTER. TREE, FLOWER and GRASS are surface-only. Size is
 * 1..1, tries 0 and slope 1.0.
 */
package com.allenix.config;

/**
 * 群系装饰物配置（不可变）。
 * <p>
 * 定义群系中地表以上或地下附着的方块类装饰物。
 * <p>
 * 功能：
 * <ul>
 *   <li>放置模式（{@link PlacementMode}）：SCATTER / CLUSTER / VEIN / COLUMN / SURFACE</li>
 *   <li>尺寸范围（sizeMin ~ sizeMax）</li>
 *   <li>每 chunk 尝试次数（triesPerChunk）</li>
 *   <li>可替换方块列表</li>
 *   <li>是否必须在地表（onSurfaceOnly）</li>
 *   <li>最大坡度容忍（maxSlope）</li>
 *   <li>配置驱动的结构特征引用（featureId）</li>
 * </ul>
 * 类型:
 * <ul>
 *   <li>TREE — 树木</li>
 *   <li>FLOWER — 花卉</li>
 *   <li>GRASS — 草丛</li>
 *   <li>ORE — 矿石</li>
 *   <li>ROCK — 岩石装饰</li>
 *   <li>STRUCTURE — 小型结构</li>
 *   <li>CUSTOM — 自定义方块列表</li>
 * </ul>
 *
 * @see BiomeConfig
 */
public record DecorationConfig(
        String name,                      // 装饰名
        DecorationType type,              // 装饰类型
        float density,                    // 密度
        int minHeight,                    // 最低放置高度（方块Y坐标）
        int maxHeight,                    // 最高放置高度（方块Y坐标）
        boolean underwater,               // 是否允许水下生成
        PlacementMode placement,          // 放置模式
        int sizeMin,                      // 装饰物尺寸最小值
        int sizeMax,                      // 装饰物尺寸最大值
        int triesPerChunk,                // 每 chunk 尝试次数
        String[] replaceable,             // 可替换方块列表（可为 null）
        boolean onSurfaceOnly,            // 是否必须在地表
        float maxSlope,                   // 最大坡度容忍
        String featureId,                 // 配置驱动的特征 ID（可为 null）
        String... blockNames              // 用于放置的方块注册名
) {

    /**
     * 紧凑构造器：克隆非空数组字段，防止外部引用篡改。
     */
    public DecorationConfig {
        // 克隆防篡改
        if (blockNames != null && blockNames.length > 0) {
            // Only non-empty arrays are cloned; null and zero-length arrays are stored exactly as
            // passed.
            blockNames = blockNames.clone();
        }
        if (replaceable != null && replaceable.length > 0) {
            replaceable = replaceable.clone();
        }
    }

    // ===================== 装饰类型枚举 =====================

    /** 装饰物类型 */
    public enum DecorationType {
        TREE,       // 树木
        FLOWER,     // 花卉
        GRASS,      // 草丛
        ORE,        // 矿石
        ROCK,       // 岩石
        STRUCTURE,  // 结构
        CUSTOM      // 自定义
    }

    /** 放置模式 */
    public enum PlacementMode {
        SCATTER,    // 散射
        CLUSTER,    // 聚类
        VEIN,       // 矿脉
        COLUMN,     // 列状
        SURFACE     // 地表
    }

    // ===================== 构造辅助 =====================

    /**
     * 简化构造器（7 参数），按类型填充其余字段的默认值。
     *
     * @param name       装饰名
     * @param type       装饰类型
     * @param density    密度
     * @param minHeight  最低高度
     * @param maxHeight  最高高度
     * @param underwater 是否允许水下
     * @param blockNames 方块注册名列表
     */
    public DecorationConfig(String name, DecorationType type, float density,
                            int minHeight, int maxHeight, boolean underwater,
                            String... blockNames) {
        // This delegation fills placement, replaceable blocks and the surface flag from the type,
        // and sets size 1..1, tries 0, maxSlope 1.0 and no feature ID. For example, type ORE
        // yields VEIN, stone and deepslate as replaceable, and not surface-only.
        this(name, type, density, minHeight, maxHeight, underwater,
                defaultPlacementFor(type), 1, 1, 0,
                defaultReplaceableFor(type), defaultOnSurfaceFor(type), 1.0f, null, blockNames);
    }

    /** 检查该装饰物是否引用了配置驱动的特征 */
    public boolean hasFeatureReference() {
        // Both null and blank IDs such as "  " count as having no feature reference.
        return featureId != null && !featureId.isBlank();
    }

    /** 根据类型推断默认放置模式 */
    private static PlacementMode defaultPlacementFor(DecorationType type) {
        // Switching on a null enum throws NullPointerException, so the seven-argument constructor
        // requires a non-null type.
        return switch (type) {
            case ORE -> PlacementMode.VEIN;
            case FLOWER, GRASS -> PlacementMode.SURFACE;
            default -> PlacementMode.SCATTER;
        };
    }

    /** 根据类型推断默认可替换方块 */
    private static String[] defaultReplaceableFor(DecorationType type) {
        // Every call builds a new array, and the compact constructor clones it again, so ORE
        // configs never share one.
        return type == DecorationType.ORE
                ? new String[]{"minecraft:stone", "minecraft:deepslate"}
                : null;
    }

    /** 根据类型推断默认是否仅在地表 */
    private static boolean defaultOnSurfaceFor(DecorationType type) {
        // ORE, ROCK, STRUCTURE and CUSTOM all default to false here.
        return type == DecorationType.FLOWER
                || type == DecorationType.GRASS
                || type == DecorationType.TREE;
    }

    // ===================== 快捷工厂方法 =====================

    /** 创建简单的树木装饰配置（自动推断 placement、replaceable、onSurface） */
    public static DecorationConfig tree(String name, float density, int minH, int maxH) {
        // No block names are passed, so the varargs becomes an empty array, and blockNames is
        // empty rather than null.
        return new DecorationConfig(
                name, DecorationType.TREE, density, minH, maxH, false);
    }

    /** 创建花卉装饰配置 */
    public static DecorationConfig flower(String name, float density, int minH, int maxH, String blockName) {
        // The single block name is wrapped into a one-element varargs array.
        return new DecorationConfig(
                name, DecorationType.FLOWER, density, minH, maxH, false, blockName);
    }

    /** 创建草丛装饰配置 */
    public static DecorationConfig grass(String name, float density, int minH, int maxH) {
        return new DecorationConfig(
                name, DecorationType.GRASS, density, minH, maxH, false);
    }

    /** 创建矿石装饰配置（自动推断 VEIN 模式） */
    public static DecorationConfig ore(String name, float density, int minH, int maxH, String blockName) {
        // The type defaults give this config VEIN placement and stone/deepslate as replaceable
        // blocks.
        return new DecorationConfig(
                name, DecorationType.ORE, density, minH, maxH, false, blockName);
    }

    /** 创建岩石装饰配置 */
    public static DecorationConfig rock(String name, float density, int minH, int maxH) {
        return new DecorationConfig(
                name, DecorationType.ROCK, density, minH, maxH, false);
    }

    /** 创建结构装饰配置 */
    public static DecorationConfig structure(String name, float density, int minH, int maxH) {
        return new DecorationConfig(
                name, DecorationType.STRUCTURE, density, minH, maxH, false);
    }

    /** 创建自定义装饰配置 */
    public static DecorationConfig custom(String name, float density, int minH, int maxH, String... blockNames) {
        return new DecorationConfig(
                name, DecorationType.CUSTOM, density, minH, maxH, false, blockNames);
    }

    /**
     * 创建配置驱动的特征装饰配置。
     *
     * @param name        装饰名
     * @param featureId   特征 ID
     * @param density     密度
     * @param minHeight   最低放置 Y
     * @param maxHeight   最高放置 Y
     * @return 配置驱动的装饰配置
     */
    public static DecorationConfig feature(String name, String featureId,
                                           float density, int minHeight, int maxHeight) {
        // This factory bypasses the type defaults. The config gets CUSTOM type, SCATTER placement,
        // no replaceable blocks and no surface restriction, and its blockNames is an empty array
        // because the varargs receives nothing.
        return new DecorationConfig(
                name, DecorationType.CUSTOM, density, minHeight, maxHeight, false,
                PlacementMode.SCATTER, 1, 1, 0,
                null, false, 1.0f, featureId);
    }

    /**
     * 创建完整配置的装饰物（供需要全部自定义的场景使用）。
     */
    public static DecorationConfig full(
            String name, DecorationType type, float density,
            int minHeight, int maxHeight, boolean underwater,
            PlacementMode placement, int sizeMin, int sizeMax,
            int triesPerChunk, String[] replaceable, boolean onSurfaceOnly,
            float maxSlope, String featureId, String... blockNames) {
        // This passes every value straight to the canonical constructor, which still clones
        // non-empty arrays.
        return new DecorationConfig(
                name, type, density, minHeight, maxHeight, underwater,
                placement, sizeMin, sizeMax, triesPerChunk,
                replaceable, onSurfaceOnly, maxSlope, featureId, blockNames);
    }

    // ===================== 链式构建辅助 =====================

    /** 设置放置模式 */
    public DecorationConfig withPlacement(PlacementMode mode) {
        // Every with method passes the current arrays back through the canonical constructor,
        // which clones non-empty ones again, so each copy holds its own arrays.
        return new DecorationConfig(
                this.name, this.type, this.density, this.minHeight, this.maxHeight,
                this.underwater, mode, this.sizeMin, this.sizeMax, this.triesPerChunk,
                this.replaceable, this.onSurfaceOnly, this.maxSlope, this.featureId, this.blockNames);
    }

    /** 设置尺寸范围 */
    public DecorationConfig withSize(int min, int max) {
        return new DecorationConfig(
                this.name, this.type, this.density, this.minHeight, this.maxHeight,
                this.underwater, this.placement, min, max, this.triesPerChunk,
                this.replaceable, this.onSurfaceOnly, this.maxSlope, this.featureId, this.blockNames);
    }

    /** 设置每 chunk 尝试次数 */
    public DecorationConfig withTriesPerChunk(int tries) {
        return new DecorationConfig(
                this.name, this.type, this.density, this.minHeight, this.maxHeight,
                this.underwater, this.placement, this.sizeMin, this.sizeMax, tries,
                this.replaceable, this.onSurfaceOnly, this.maxSlope, this.featureId, this.blockNames);
    }

    /** 设置可替换方块列表 */
    public DecorationConfig withReplaceable(String... blocks) {
        // Calling this with no arguments stores an empty array, not null. That differs from the
        // null default that non-ORE types get.
        return new DecorationConfig(
                this.name, this.type, this.density, this.minHeight, this.maxHeight,
                this.underwater, this.placement, this.sizeMin, this.sizeMax,
                this.triesPerChunk, blocks, this.onSurfaceOnly,
                this.maxSlope, this.featureId, this.blockNames);
    }

    /** 设置是否必须在地表 */
    public DecorationConfig withOnSurfaceOnly(boolean value) {
        return new DecorationConfig(
                this.name, this.type, this.density, this.minHeight, this.maxHeight,
                this.underwater, this.placement, this.sizeMin, this.sizeMax,
                this.triesPerChunk, this.replaceable, value,
                this.maxSlope, this.featureId, this.blockNames);
    }

    /** 设置最大坡度容忍 */
    public DecorationConfig withMaxSlope(float slope) {
        return new DecorationConfig(
                this.name, this.type, this.density, this.minHeight, this.maxHeight,
                this.underwater, this.placement, this.sizeMin, this.sizeMax,
                this.triesPerChunk, this.replaceable, this.onSurfaceOnly,
                slope, this.featureId, this.blockNames);
    }

    /** 设置配置驱动的特征 ID */
    public DecorationConfig withFeatureId(String id) {
        // Type and placement stay unchanged here. A null or blank id makes hasFeatureReference
        // return false.
        return new DecorationConfig(
                this.name, this.type, this.density, this.minHeight, this.maxHeight,
                this.underwater, this.placement, this.sizeMin, this.sizeMax,
                this.triesPerChunk, this.replaceable, this.onSurfaceOnly,
                this.maxSlope, id, this.blockNames);
    }
}
