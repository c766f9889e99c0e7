package com.allenix.config;

/**
 * 表示地层中的单个方块层，包含方块类型、深度和放置条件。
 * 用于定义每一列从地表到地下的方块填充序列。
 * <p>
 * 支持条件化放置（如上方有水时使用不同方块）。
 *
 * @see BiomeConfig
 */
public record LayerBlock(
        int blockId,              // 方块注册 ID（-1 = 使用名称查找）
        int depth,                // 层的厚度（向下多少格）
        String blockName,         // 方块注册名（格式：mod:block_name）
        LayerCondition condition, // 放置条件
        String conditionValue     // 条件参数（如生物群系名、石头深度阈值）
) {

    // ===================== 条件枚举 =====================

    /** 放置条件类型 */
    public enum LayerCondition {
        ALWAYS,           // 无条件放置
        WATER_ABOVE,      // 仅当地表低于海平面时放置
        WATER_BELOW,      // 当前始终不满足
        BIOME,            // 仅当所处群系匹配时放置
        STONE_DEPTH,      // 仅当石头深度达到阈值时放置
    }

    // ===================== 快捷构造 =====================

    /** 快捷构造：无条件层 */
    public static LayerBlock of(String blockName, int depth) {
        // blockId -1 marks a layer to be looked up by name; withBlockId sets a real ID.
        return new LayerBlock(-1, depth, blockName, LayerCondition.ALWAYS, null);
    }

    /** 快捷构造：条件层 */
    public static LayerBlock of(String blockName, int depth, LayerCondition condition, String conditionValue) {
        return new LayerBlock(-1, depth, blockName, condition, conditionValue);
    }

    /** 设置注册 ID */
    public LayerBlock withBlockId(int blockId) {
        return new LayerBlock(blockId, depth, blockName, condition, conditionValue);
    }

    /** 设置条件 */
    public LayerBlock withCondition(LayerCondition cond, String value) {
        return new LayerBlock(blockId, depth, blockName, cond, value);
    }

    /**
     * 评估该层的放置条件是否满足。
     *
     * @param surfaceY  地表 Y 坐标
     * @param seaLevel  海平面 Y
     * @param stoneDepth 列的石头深度
     * @param biomeName 当前列的生物群系名
     * @return true 表示该层可以放置
     */
    public boolean conditionMet(int surfaceY, int seaLevel, int stoneDepth, String biomeName) {
        return switch (condition) {
            case ALWAYS -> true;
            // Strictly below: a surface exactly at sea level does not count.
            case WATER_ABOVE -> surfaceY < seaLevel;
            case WATER_BELOW -> false;
            // Exact, case-sensitive match; a null biome name never matches.
            case BIOME -> conditionValue != null && conditionValue.equals(biomeName);
            case STONE_DEPTH -> {
                // A missing or non-numeric threshold means the layer is never placed.
                if (conditionValue == null) yield false;
                try {
                    int threshold = Integer.parseInt(conditionValue);
                    // Inclusive: with "3", a stone depth of 3 passes. The value is parsed again on
                    // every call.
                    yield stoneDepth >= threshold;
                } catch (NumberFormatException e) {
                    yield false;
                }
            }
        };
    }
}
