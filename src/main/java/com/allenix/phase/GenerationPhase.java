/*
 * Names the three generation stages in order, each with a numeric id used for ordering comparisons
 * and a text name.
 */
package com.allenix.phase;

/**
 * 区块生成阶段定义。
 * 
 * P0_BASE_TERRAIN:    基础地形
 * P1_SURFACE_DECOR:   表层装饰
 * P2_LARGE_STRUCTURE: 大型结构
 */
public enum GenerationPhase {
    P0_BASE_TERRAIN(0, "base_terrain"),
    P1_SURFACE_DECOR(1, "surface_decor"),
    P2_LARGE_STRUCTURE(2, "large_structure");

    private final int id;
    private final String name;

    GenerationPhase(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int id() { return id; }
    public String phaseName() { return name; }
    /**
     * Compares by id, so P2.isAtLeast(P0) is true and P0.isAtLeast(P1) is false.
     */
    public boolean isAtLeast(GenerationPhase other) { return this.id >= other.id; }
    public boolean hasNext() { return this != P2_LARGE_STRUCTURE; }
    public GenerationPhase next() {
        return switch (this) {
            case P0_BASE_TERRAIN -> P1_SURFACE_DECOR;
            case P1_SURFACE_DECOR -> P2_LARGE_STRUCTURE;
            // The last stage maps to itself rather than failing, which matches hasNext being false
            // only for it.
            case P2_LARGE_STRUCTURE -> P2_LARGE_STRUCTURE;
        };
    }
}
