package com.allenix.api;

/**
 * Context passed to node processors during node graph compilation.
 * Contains global parameters and execution state.
 */
public class NodeGraphContext {

    private final long seed;
    private final int chunkX;
    private final int chunkZ;
    private final int minY;
    private final int maxY;
    private final int seaLevel;

    public NodeGraphContext(long seed, int chunkX, int chunkZ, int minY, int maxY, int seaLevel) {
        this.seed = seed;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.minY = minY;
        this.maxY = maxY;
        this.seaLevel = seaLevel;
    }

    public long getSeed() {
        return seed;
    }

    public int getChunkX() {
        return chunkX;
    }

    public int getChunkZ() {
        return chunkZ;
    }

    public int getMinY() {
        return minY;
    }

    public int getMaxY() {
        return maxY;
    }

    public int getSeaLevel() {
        return seaLevel;
    }

    /**
     * Calculate world X coordinate from local x within this chunk.
     * @param localX x coordinate within chunk (0-15)
     * @return world X coordinate
     */
    public int worldX(int localX) {
        // For example, chunkX -2 and localX 5 give -32 + 5 = -27. The product overflows int once
        // chunkX goes beyond about ±134 million.
        return chunkX * 16 + localX;
    }

    /**
     * Calculate world Z coordinate from local z within this chunk.
     * @param localZ z coordinate within chunk (0-15)
     * @return world Z coordinate
     */
    public int worldZ(int localZ) {
        // Same rule as worldX; for example, chunkZ 3 and localZ 15 give 48 + 15 = 63.
        return chunkZ * 16 + localZ;
    }
}
