/*
 * Immutable description of one biome: its climate point, allowed surface height band, spawn
 * weight, underwater flag, ordered layer blocks and decorations. Instances come from the Builder
 * or from the of shortcut. The Builder's defaults are zero for all three climate values, heights
 * from -64 to 256, weight 1 and not underwater. build copies the builder's lists, so changing or
 * reusing a builder afterwards does not affect configs already built. climateDistance measures
 * squared distance from the stored climate point, and isHeightValid checks a surface Y against the
 * inclusive height band.
 */
package com.allenix.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 单个生物群系的配置（不可变，使用 Builder 构造）。
 * <p>
 * 包含如下属性:
 * <ul>
 *   <li>基本信息: 名称、原版生物群系 key、层序方块列表</li>
 *   <li>气候参数: 温度、湿度、大陆度</li>
 *   <li>高度约束: min/max 高度</li>
 *   <li>生成权重</li>
 *   <li>水下标记: 是否完全水下生成</li>
 *   <li>装饰物配置: 该生物群系的装饰列表</li>
 * </ul>
 *
 * @see DecorationConfig
 */
public class BiomeConfig {

    // ===================== 字段 =====================

    private final String name;
    private final String biomeKey;           // 原版生物群系 registry key（如 minecraft:plains）
    private final LayerBlock[] layers;
    private final List<DecorationConfig> decorations;

    // 气候属性
    private final float temperature;
    private final float humidity;
    private final float continentalness;

    // 高度约束（方块Y坐标）
    private final int minHeight;
    private final int maxHeight;

    // 生成权重
    private final float weight;

    // 是否完全在水下
    private final boolean underwater;

    private BiomeConfig(Builder builder) {
        this.name = builder.name;
        this.biomeKey = builder.biomeKey;
        // Layers become a fresh array and decorations an unmodifiable copy via List.copyOf, so the
        // builder can be reused without altering this instance. List.copyOf rejects null elements,
        // so adding a null decoration makes build throw NullPointerException.
        this.layers = builder.layers.toArray(new LayerBlock[0]);
        this.decorations = List.copyOf(builder.decorations);
        this.temperature = builder.temperature;
        this.humidity = builder.humidity;
        this.continentalness = builder.continentalness;
        this.minHeight = builder.minHeight;
        this.maxHeight = builder.maxHeight;
        this.weight = builder.weight;
        this.underwater = builder.underwater;
    }

    // ===================== 快速构造工厂 =====================

    /**
     * 工厂方法：简单群系构造（适用于原版群系映射）。
     *
     * @param name        配置名称
     * @param biomeKey    原版生物群系 registry key
     * @param temperature 温度
     * @param humidity    湿度
     * @param weight      生成权重
     * @return BiomeConfig 实例
     */
    public static BiomeConfig of(String name, String biomeKey, float temperature, float humidity, float weight) {
        // This shortcut leaves continentalness at 0, heights at -64..256, and adds no layers or
        // decorations.
        return builder(name, biomeKey)
                .temperature(temperature)
                .humidity(humidity)
                .weight(weight)
                .build();
    }

    // ===================== 公共 getter =====================

    public String getName() { return name; }
    public String getBiomeKey() { return biomeKey; }
    public LayerBlock[] getLayers() { return layers; }
    public List<DecorationConfig> getDecorations() { return decorations; }
    public float getTemperature() { return temperature; }
    public float getHumidity() { return humidity; }
    public float getContinentalness() { return continentalness; }
    public int getMinHeight() { return minHeight; }
    public int getMaxHeight() { return maxHeight; }
    public float getWeight() { return weight; }
    public boolean isUnderwater() { return underwater; }

    /** 检查方块 Y 坐标是否在该群系允许的高度范围内 */
    public boolean isHeightValid(int surfaceY) {
        // Both bounds are inclusive: with the default band, -64 and 256 pass while 257 fails.
        return surfaceY >= minHeight && surfaceY <= maxHeight;
    }

    /** 获取指定气候值与该群系气候参数的距离（平方） */
    public float climateDistance(float temp, float hum, float cont) {
        // The result is an unweighted squared Euclidean distance with no square root. For example,
        // temperature 0.8 and humidity 0.4 against a config of 0.5 and 0.4, with both
        // continentalness values at 0, give 0.3² + 0 + 0 = 0.09.
        float dt = temp - this.temperature;
        float dh = hum - this.humidity;
        float dc = cont - this.continentalness;
        return dt * dt + dh * dh + dc * dc;
    }

    // ===================== Builder =====================

    public static Builder builder(String name, String biomeKey) {
        return new Builder(name, biomeKey);
    }

    /** Builder 构造器 */
    public static class Builder {
        private final String name;
        private final String biomeKey;
        private final List<LayerBlock> layers = new ArrayList<>();
        private final List<DecorationConfig> decorations = new ArrayList<>();

        /**
         * These defaults apply to any property whose setter is never called before build.
         */
        private float temperature = 0.0f;
        private float humidity = 0.0f;
        private float continentalness = 0.0f;
        private int minHeight = -64;
        private int maxHeight = 256;
        private float weight = 1.0f;
        private boolean underwater = false;

        /**
         * Name and key are fixed at creation, and nothing here checks them for null.
         */
        private Builder(String name, String biomeKey) {
            this.name = name;
            this.biomeKey = biomeKey;
        }

        /** 设置温度 */
        public Builder temperature(float v) { this.temperature = v; return this; }

        /** 设置湿度 */
        public Builder humidity(float v) { this.humidity = v; return this; }

        /** 设置大陆度 */
        public Builder continentalness(float v) { this.continentalness = v; return this; }

        /** 设置最低高度 */
        public Builder minHeight(int v) { this.minHeight = v; return this; }

        /** 设置最高高度 */
        public Builder maxHeight(int v) { this.maxHeight = v; return this; }

        /** 设置生成权重 */
        public Builder weight(float v) { this.weight = v; return this; }

        /** 设置是否完全水下 */
        public Builder underwater(boolean v) { this.underwater = v; return this; }

        /** 添加层序方块 */
        public Builder addLayer(String blockName, int depth) {
            // Layers keep insertion order. LayerBlock.of creates an unconditional layer with block
            // ID -1.
            this.layers.add(LayerBlock.of(blockName, depth));
            return this;
        }

        /** 添加层序方块（带 LayerBlock 对象） */
        public Builder addLayer(LayerBlock layer) {
            this.layers.add(layer);
            return this;
        }

        /** 添加多个层序方块 */
        public Builder addLayers(LayerBlock... layerArray) {
            // Arrays.asList wraps the varargs, so passing a null array throws, while passing no
            // arguments adds nothing.
            this.layers.addAll(Arrays.asList(layerArray));
            return this;
        }

        /** 添加装饰配置 */
        public Builder addDecoration(DecorationConfig config) {
            this.decorations.add(config);
            return this;
        }

        /** 添加装饰配置列表 */
        public Builder addDecorations(List<DecorationConfig> decors) {
            this.decorations.addAll(decors);
            return this;
        }

        /** 构建不可变的 BiomeConfig */
        public BiomeConfig build() {
            // build may be called repeatedly; each call snapshots the builder's current state into
            // a new instance.
            return new BiomeConfig(this);
        }
    }
}
