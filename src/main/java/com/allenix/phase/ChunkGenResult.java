/*
 * Holds one chunk's generation state across three stages: base terrain columns, a surface
 * decoration placement list and a large structure placement list, each marked done by a volatile
 * flag once its data is stored. Background workers fill the stages, while the tick-side placer
 * reads the lists and advances the per-list indices and placed flags. One instance is therefore
 * shared between threads through the cache.
 */
package com.allenix.phase;

import com.allenix.config.DecorationConfig;
import com.allenix.generator.ColumnData;
import com.allenix.generator.RLEColumn;

import java.util.List;

/**
 * 区块生成结果。
 * 存储每一阶段的中间产物，支持逐阶段推进生成。
 */
public class ChunkGenResult {

    private final int chunkX;
    private final int chunkZ;

    /**
     * These flags are volatile so that a thread which sees a flag as true also sees the arrays
     * written just before it in the matching setter.
     */
    private volatile boolean p0Complete = false;
    private volatile boolean p1Complete = false;
    private volatile boolean p2Complete = false;

    private RLEColumn[] columns;
    private ColumnData[] columnData;

    private PlacementEntry[] p1Placements;

    private PlacementEntry[] p2Placements;

    // 放置进度追踪：逐 tick 放置已解析的方块
    private volatile int p1PlacementIndex = 0;
    private volatile int p2PlacementIndex = 0;
    private volatile boolean p1FullyPlaced = false;
    private volatile boolean p2FullyPlaced = false;
    private volatile List<DecorationConfig> featureDecorations = null;
    private volatile boolean featuresPlaced = false;

    /**
     * x and z are local to the chunk and y is absolute; placement adds chunkX*16 and chunkZ*16,
     * and an id that BlockResolver maps to no state is skipped.
     */
    public record PlacementEntry(int x, int y, int z, int blockId) {}

    public ChunkGenResult(int chunkX, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    // ===== P0 基础地形 =====

    public void setP0Data(RLEColumn[] columns, ColumnData[] colData) {
        // The arrays are stored before the flag is raised; reversing the order would let another
        // thread see completion while the data is still null.
        this.columns = columns;
        this.columnData = colData;
        this.p0Complete = true;
    }

    public boolean isP0Complete() { return p0Complete; }
    public RLEColumn[] getColumns() { return columns; }
    public ColumnData[] getColumnData() { return columnData; }

    // ===== P1 表层装饰 =====

    public void setP1Placements(PlacementEntry[] placements) {
        this.p1Placements = placements;
        this.p1Complete = true;
    }

    public boolean isP1Complete() { return p1Complete; }
    public PlacementEntry[] getP1Placements() { return p1Placements; }
    public int getP1PlacementIndex() { return p1PlacementIndex; }
    public void setP1PlacementIndex(int v) { this.p1PlacementIndex = v; }

    // ===== P2 大型结构 =====

    public void setP2Placements(PlacementEntry[] placements) {
        this.p2Placements = placements;
        this.p2Complete = true;
    }

    public boolean isP2Complete() { return p2Complete; }
    public PlacementEntry[] getP2Placements() { return p2Placements; }
    public int getP2PlacementIndex() { return p2PlacementIndex; }
    public void setP2PlacementIndex(int v) { this.p2PlacementIndex = v; }

    // ===== 放置完成状态 =====

    public boolean isP1FullyPlaced() { return p1FullyPlaced; }
    public void setP1FullyPlaced(boolean v) { this.p1FullyPlaced = v; }
    public boolean isP2FullyPlaced() { return p2FullyPlaced; }
    public void setP2FullyPlaced(boolean v) { this.p2FullyPlaced = v; }

    // === 所有放置完成 ===

    public boolean isAllPlacementDone() {
        // All three flags are needed, but featuresPlaced is set even when there are no feature
        // decorations, so an empty list does not hold completion back.
        return p1FullyPlaced && p2FullyPlaced && featuresPlaced;
    }

    // ===== Feature 引用装饰 =====

    public void setFeatureDecorations(List<DecorationConfig> decorations) {
        this.featureDecorations = decorations;
    }

    public List<DecorationConfig> getFeatureDecorations() { return featureDecorations; }
    public boolean isFeaturesPlaced() { return featuresPlaced; }
    public void setFeaturesPlaced(boolean v) { this.featuresPlaced = v; }

    // ===== 查询 =====

    /** 获取当前阶段（逻辑里程碑） */
    public GenerationPhase getCurrentPhase() {
        // Reports the first stage not yet done, but never goes past P2: with P0 and P1 done it
        // returns P2 whether or not P2 has run.
        if (!p0Complete) return GenerationPhase.P0_BASE_TERRAIN;
        if (!p1Complete) return GenerationPhase.P1_SURFACE_DECOR;
        return GenerationPhase.P2_LARGE_STRUCTURE;
    }

    /** 是否所有阶段都已生成（逻辑层，不包括地图放置） */
    public boolean isFullyGenerated() {
        return p0Complete && p1Complete && p2Complete;
    }

    public int chunkX() { return chunkX; }
    public int chunkZ() { return chunkZ; }
}
