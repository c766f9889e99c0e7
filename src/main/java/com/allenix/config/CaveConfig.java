/*
 * Immutable settings for one kind of underground cavity. They cover the noise type and its octave
 * parameters, a threshold, a Y band, free-form ceiling and floor heights, a seed, worm parameters
 * and an optional biome filter. Configs are created through the Builder, and its defaults apply to
 * any setter not called: FBM, threshold 0.3, frequency 0.05, 3 octaves, persistence 0.5,
 * lacunarity 2, Y from -64 to 64, seed 0 and worm length 0. A positive worm length turns on
 * isWormMode. isBiomeAllowed treats an empty filter as no restriction.
 */
package com.allenix.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 单个洞穴/地下空腔的配置（不可变）。
 * <p>
 * 每条 CaveConfig 代表一种地下空腔类型，可以是自由形式或蠕虫状。
 * <p>
 * 包含:
 * <ul>
 *   <li>噪声参数: 类型、频率、阈值、八度</li>
 *   <li>空腔高度: min/max Y 区间</li>
 *   <li>形状参数: 腔顶高度、腔底高度</li>
 *   <li>蠕虫模式（可选）: 如果 wormLength > 0，启用蠕虫模式</li>
 *   <li>生物群系过滤: 仅在指定群系内生成该类型空腔</li>
 * </ul>
 */
public final class CaveConfig {

    // ===================== 噪声类型 =====================

    /** 噪声类型枚举 */
    public enum NoiseType { VALUE, FBM }

    // ===================== 字段 =====================

    // --- 全局开关 ---
    private final String name;
    private final boolean enabled;

    // --- 噪声参数 ---
    private final NoiseType noiseType;
    private final float threshold;
    private final float frequency;
    private final int octaves;
    private final float persistence;
    private final float lacunarity;

    // --- 高度约束 ---
    private final int minY;
    private final int maxY;

    // --- 空腔形状 ---
    /** 自由形式模式下的腔顶高度 */
    private final int ceilingHeight;
    /** 自由形式模式下的腔底高度 */
    private final int floorHeight;

    // --- 种子 ---
    private final long seed;

    // --- 蠕虫状洞穴参数 ---
    /** 蠕虫噪声频率 */
    private final float wormFrequency;
    /** 蠕虫长度（>0 启用蠕虫模式） */
    private final int wormLength;
    /** 蠕虫腔半径 */
    private final int wormRadius;

    // --- 生物群系过滤 ---
    /** 允许生成此洞穴的生物群系名称列表（空=不限） */
    private final Set<String> biomeFilter;

    private CaveConfig(Builder builder) {
        // 全局开关
        this.name = builder.name;
        this.enabled = builder.enabled;

        // 噪声
        this.noiseType = builder.noiseType;
        this.threshold = builder.threshold;
        this.frequency = builder.frequency;
        this.octaves = builder.octaves;
        this.persistence = builder.persistence;
        this.lacunarity = builder.lacunarity;
        this.minY = builder.minY;
        this.maxY = builder.maxY;

        // 空腔形状
        this.ceilingHeight = builder.ceilingHeight;
        this.floorHeight = builder.floorHeight;
        this.seed = builder.seed;

        // 蠕虫
        this.wormFrequency = builder.wormFrequency;
        this.wormLength = builder.wormLength;
        this.wormRadius = builder.wormRadius;

        // 生物群系过滤
        this.biomeFilter = builder.biomeFilter.isEmpty()
                ? Collections.emptySet()
                : Collections.unmodifiableSet(new HashSet<>(builder.biomeFilter));
    }

    // ===================== Getter =====================

    public String getName() { return name; }
    public boolean isEnabled() { return enabled; }
    public NoiseType getNoiseType() { return noiseType; }
    public float getThreshold() { return threshold; }
    public float getFrequency() { return frequency; }
    public int getOctaves() { return octaves; }
    public float getPersistence() { return persistence; }
    public float getLacunarity() { return lacunarity; }
    public int getMinY() { return minY; }
    public int getMaxY() { return maxY; }
    public int getCeilingHeight() { return ceilingHeight; }
    public int getFloorHeight() { return floorHeight; }
    public long getSeed() { return seed; }
    public float getWormFrequency() { return wormFrequency; }
    public int getWormLength() { return wormLength; }
    public int getWormRadius() { return wormRadius; }
    public Set<String> getBiomeFilter() { return biomeFilter; }

    /** 是否启用蠕虫模式 */
    public boolean isWormMode() {
        // Worm mode depends only on wormLength: zero or any negative value means free-form.
        return wormLength > 0;
    }

    /** 检查指定生物群系是否被允许 */
    public boolean isBiomeAllowed(String biomeName) {
        // A null biome name passes even when a filter exists. Any other name must match an entry
        // exactly; the set lookup is case-sensitive.
        if (biomeFilter.isEmpty()) return true;
        if (biomeName == null) return true;
        return biomeFilter.contains(biomeName);
    }

    // ===================== Builder =====================

    /**
     * 创建空的 Builder。
     * 必须通过 {@link Builder#build()} 构建成不可变对象。
     */
    public static Builder builder(String name) {
        return new Builder(name);
    }

    /** Builder 构造器 */
    public static final class Builder {
        private final String name;
        private boolean enabled = true;

        /**
         * These are the values a config gets when the matching setter is never called.
         */
        private NoiseType noiseType = NoiseType.FBM;
        private float threshold = 0.3f;
        private float frequency = 0.05f;
        private int octaves = 3;
        private float persistence = 0.5f;
        private float lacunarity = 2.0f;
        private int minY = -64;
        private int maxY = 64;

        // 空腔形状
        private int ceilingHeight = 5;
        private int floorHeight = 3;
        private long seed = 0;

        // 蠕虫
        private float wormFrequency = 0.1f;
        /**
         * With a default length of 0, a config is in free-form mode unless wormLength is set above
         * zero.
         */
        private int wormLength = 0;
        private int wormRadius = 3;

        // 生物群系过滤
        private final List<String> biomeFilter = new ArrayList<>();

        private Builder(String name) {
            this.name = name;
        }

        /** 设置噪声类型 */
        public Builder noiseType(NoiseType v) { this.noiseType = v; return this; }

        /** 设置噪声阈值 */
        public Builder threshold(float v) { this.threshold = v; return this; }

        /** 设置噪声频率 */
        public Builder frequency(float v) { this.frequency = v; return this; }

        /** 设置噪声八度 */
        public Builder octaves(int v) { this.octaves = v; return this; }

        /** 设置噪声 persistence */
        public Builder persistence(float v) { this.persistence = v; return this; }

        /** 设置噪声 lacunarity */
        public Builder lacunarity(float v) { this.lacunarity = v; return this; }

        /** 设置最低 Y 坐标 */
        public Builder minY(int v) { this.minY = v; return this; }

        /** 设置最高 Y 坐标 */
        public Builder maxY(int v) { this.maxY = v; return this; }

        /** 设置腔顶高度（自由形式模式） */
        public Builder ceilingHeight(int v) { this.ceilingHeight = v; return this; }

        /** 设置腔底高度（自由形式模式） */
        public Builder floorHeight(int v) { this.floorHeight = v; return this; }

        /** 设置噪声种子 */
        public Builder seed(long v) { this.seed = v; return this; }

        /** 设置蠕虫噪声频率 */
        public Builder wormFrequency(float v) { this.wormFrequency = v; return this; }

        /** 设置蠕虫长度（>0 启用蠕虫模式） */
        public Builder wormLength(int v) { this.wormLength = v; return this; }

        /** 设置蠕虫腔半径 */
        public Builder wormRadius(int v) { this.wormRadius = v; return this; }

        /** 添加允许的生物群系 */
        public Builder addBiomeFilter(String biome) { this.biomeFilter.add(biome); return this; }

        /** 构建不可变的 CaveConfig */
        public CaveConfig build() {
            // Each call copies the current builder state, so one builder can produce several
            // independent configs.
            return new CaveConfig(this);
        }
    }
}
