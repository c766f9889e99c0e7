/*
 * Holds immutable per-column terrain data in narrow fields. Surface height and sea-level offset
 * are signed shorts. Stone depth, element bias and cave density are bytes read back as 0 to 255.
 * The biome is kept as an int id with an optional name. The sea level is stored relative to minY,
 * so isUnderwater and waterDepth need minY from the caller.
 */
package com.allenix.generator;

public class ColumnData {

    private final short surfaceHeight;
    private final byte stoneDepth;
    private final int biomeId;
    private final String biomeName;
    private final byte elementBias;
    private final byte caveDensity;
    private final short seaLevelOffset;

    /**
     * Leaves biomeName null.
     */
    public ColumnData(int surfaceHeight, int stoneDepth, int biomeId, int elementBias,
                      int caveDensity, int seaLevelOffset) {
        this(surfaceHeight, stoneDepth, biomeId, null, elementBias, caveDensity, seaLevelOffset);
    }

    public ColumnData(int surfaceHeight, int stoneDepth, int biomeId, String biomeName,
                      int elementBias, int caveDensity, int seaLevelOffset) {
        // The casts keep only the low bits. A byte field given 300 reads back as 44, and given -1
        // reads back as 255. Shorts wrap above 32767.
        this.surfaceHeight = (short) surfaceHeight;
        this.stoneDepth = (byte) stoneDepth;
        this.biomeId = biomeId;
        this.biomeName = biomeName;
        this.elementBias = (byte) elementBias;
        this.caveDensity = (byte) caveDensity;
        this.seaLevelOffset = (short) seaLevelOffset;
    }

    public int surfaceHeight() {
        return surfaceHeight;
    }

    public int stoneDepth() {
        return stoneDepth & 0xFF;
    }

    public int biomeId() {
        return biomeId;
    }

    public String biomeName() {
        return biomeName;
    }

    public int elementBias() {
        return elementBias & 0xFF;
    }

    public int caveDensity() {
        return caveDensity & 0xFF;
    }

    public int seaLevelOffset() {
        return seaLevelOffset;
    }

    /**
     * The comparison is strict, so a surface exactly at sea level is not underwater. For example,
     * with minY -64 and offset 127, sea level is y 63, and a surface at 60 is underwater with
     * depth 3.
     */
    public boolean isUnderwater(int minY) {
        return surfaceHeight < (minY + seaLevelOffset);
    }

    public int waterDepth(int minY) {
        int seaY = minY + seaLevelOffset;
        return Math.max(0, seaY - surfaceHeight);
    }
}
