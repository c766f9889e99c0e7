/*
 * Describes one terrain type as an immutable bundle of height bounds, sea level, noise settings,
 * ordered block layers, lists of decorations, biomes, structures and caves, and island settings.
 * Values are gathered in the nested Builder. Its build call requires at least one layer and fills
 * in a derived detail frequency before the private constructor copies everything across.
 */
package com.allenix.config;

import java.util.ArrayList;
import java.util.List;

/**
 * 地形预设配置
 * 定义地形类型的完整参数
 */
public class TerrainPreset {
    private final String name;
    private final int minY;
    private final int maxY;
    private final int seaLevel;

    // 噪声参数
    private final int baseHeight;
    private final float heightScale;
    private final float heightFrequency;
    private final int octaves;
    private final float lacunarity;
    private final float persistence;
    private final float detailFrequency;
    private final float detailIntensity;
    private final int detailOctaves;

    // 层结构
    private final LayerBlock[] layers;

    // 装饰物
    private final List<DecorationConfig> decorations;

    // 生物群系
    private final List<BiomeConfig> biomes;

    // 结构
    private final List<StructureConfig> structures;

    // 洞穴
    private final List<CaveConfig> caves;

    // 岛屿模式
    private final boolean islandMode;
    private final float islandThreshold;
    private final int islandBaseY;

    /**
     * Only build calls this, so every preset has passed the layer check and has had its detail
     * frequency default applied.
     */
    private TerrainPreset(Builder builder) {
        this.name = builder.name;
        this.minY = builder.minY;
        this.maxY = builder.maxY;
        this.seaLevel = builder.seaLevel;
        this.baseHeight = builder.baseHeight;
        this.heightScale = builder.heightScale;
        this.heightFrequency = builder.heightFrequency;
        this.octaves = builder.octaves;
        this.lacunarity = builder.lacunarity;
        this.persistence = builder.persistence;
        this.detailFrequency = builder.detailFrequency;
        this.detailIntensity = builder.detailIntensity;
        this.detailOctaves = builder.detailOctaves;
        // Layers are frozen into a new array in insertion order, so the first addLayer call
        // becomes element 0, and later addLayer calls on the builder do not reach this preset.
        this.layers = builder.layers.toArray(new LayerBlock[0]);
        // List.copyOf gives an unmodifiable copy and throws NullPointerException if any null entry
        // was added, so a null decoration, biome, structure or cave makes build fail.
        this.decorations = List.copyOf(builder.decorations);
        this.biomes = List.copyOf(builder.biomes);
        this.structures = List.copyOf(builder.structures);
        this.caves = List.copyOf(builder.caves);
        this.islandMode = builder.islandMode;
        this.islandThreshold = builder.islandThreshold;
        this.islandBaseY = builder.islandBaseY;
    }

    // Getters
    public String getName() { return name; }
    public int getMinY() { return minY; }
    public int getMaxY() { return maxY; }
    public int getSeaLevel() { return seaLevel; }
    public int getBaseHeight() { return baseHeight; }
    public float getHeightScale() { return heightScale; }
    public float getHeightFrequency() { return heightFrequency; }
    public int getOctaves() { return octaves; }
    public float getLacunarity() { return lacunarity; }
    public float getPersistence() { return persistence; }
    public float getDetailFrequency() { return detailFrequency; }
    public float getDetailIntensity() { return detailIntensity; }
    public int getDetailOctaves() { return detailOctaves; }
    public LayerBlock[] getLayers() { return layers; }
    public List<DecorationConfig> getDecorations() { return decorations; }
    public List<BiomeConfig> getBiomes() { return biomes; }
    public List<StructureConfig> getStructures() { return structures; }
    public List<CaveConfig> getCaves() { return caves; }
    public boolean isIslandMode() { return islandMode; }
    public float getIslandThreshold() { return islandThreshold; }
    public int getIslandBaseY() { return islandBaseY; }

    /**
     * 创建构建器
     */
    public static Builder builder(String name) {
        return new Builder(name);
    }

    /**
     * 构建器类
     */
    public static class Builder {
        private final String name;

        /**
         * These defaults remain for any setter a preset never calls; for example, a preset that
         * never calls seaLevel gets 62.
         */
        private int minY = -64;
        private int maxY = 256;
        private int seaLevel = 62;
        private int baseHeight = 80;
        private float heightScale = 40.0f;
        private float heightFrequency = 0.01f;
        private int octaves = 6;
        private float lacunarity = 2.0f;
        private float persistence = 0.5f;
        /**
         * Zero acts as an unset marker, so a caller cannot keep an explicit detail frequency of 0,
         * because build replaces it.
         */
        private float detailFrequency = 0.0f;  // 默认为 heightFrequency * 3
        private float detailIntensity = 0.3f;
        private int detailOctaves = 3;

        /**
         * These lists are collected in call order and belong to the builder; they are copied at
         * build time, so the builder can keep collecting after a build without changing earlier
         * presets.
         */
        private final List<LayerBlock> layers = new ArrayList<>();
        private final List<DecorationConfig> decorations = new ArrayList<>();
        private final List<BiomeConfig> biomes = new ArrayList<>();
        private final List<StructureConfig> structures = new ArrayList<>();
        private final List<CaveConfig> caves = new ArrayList<>();

        private boolean islandMode = false;
        private float islandThreshold = -0.3f;
        private int islandBaseY = 0;

        private Builder(String name) {
            this.name = name;
        }

        /**
         * Setters store values as given and return the same builder so calls can be chained in any
         * order; only build applies checks.
         */
        public Builder minY(int value) { this.minY = value; return this; }
        public Builder maxY(int value) { this.maxY = value; return this; }
        public Builder seaLevel(int value) { this.seaLevel = value; return this; }
        public Builder baseHeight(int value) { this.baseHeight = value; return this; }
        public Builder heightScale(float value) { this.heightScale = value; return this; }
        public Builder heightFrequency(float value) { this.heightFrequency = value; return this; }
        public Builder octaves(int value) { this.octaves = value; return this; }
        public Builder lacunarity(float value) { this.lacunarity = value; return this; }
        public Builder persistence(float value) { this.persistence = value; return this; }
        public Builder detailFrequency(float value) { this.detailFrequency = value; return this; }
        public Builder detailIntensity(float value) { this.detailIntensity = value; return this; }
        public Builder detailOctaves(int value) { this.detailOctaves = value; return this; }

        /**
         * Convenience overload that creates the LayerBlock through LayerBlock.of; both overloads
         * append, so call order sets layer order.
         */
        public Builder addLayer(String block, int depth) {
            this.layers.add(LayerBlock.of(block, depth));
            return this;
        }

        public Builder addLayer(LayerBlock layer) {
            this.layers.add(layer);
            return this;
        }

        public Builder addDecoration(DecorationConfig config) {
            this.decorations.add(config);
            return this;
        }

        public Builder addBiome(BiomeConfig biome) {
            this.biomes.add(biome);
            return this;
        }

        public Builder addStructure(StructureConfig structure) {
            this.structures.add(structure);
            return this;
        }

        public Builder addCave(CaveConfig cave) {
            this.caves.add(cave);
            return this;
        }

        public Builder islandMode(boolean value) { this.islandMode = value; return this; }
        public Builder islandThreshold(float value) { this.islandThreshold = value; return this; }
        public Builder islandBaseY(int value) { this.islandBaseY = value; return this; }

        /**
         * Throws IllegalStateException when no layer was added; no other setting is range-checked
         * here.
         */
        public TerrainPreset build() {
            if (layers.isEmpty()) {
                throw new IllegalStateException("At least one layer is required");
            }
            // 如果没有设置 detailFrequency，根据 heightFrequency 计算默认值
            if (detailFrequency == 0.0f) {
                // The derived value is written back into the builder field, so a second build on
                // the same builder keeps it. Example: heightFrequency 0.008 with no
                // detailFrequency gives 0.008 * 3 = 0.024.
                detailFrequency = heightFrequency * 3.0f;
            }
            return new TerrainPreset(this);
        }
    }
}
