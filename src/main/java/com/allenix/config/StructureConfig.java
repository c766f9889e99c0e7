/*
 * Holds the placement settings for one structure as an immutable value that is produced only
 * through the nested Builder. The Builder starts from defaults, takes chained setters and
 * validates spacing, separation and integrity in build. The private constructor then copies every
 * builder field, so changing or reusing the builder afterwards does not touch configs already
 * built. Callers read the result through getters and the two checks isBiomeAllowed and
 * isHeightValid.
 */
package com.allenix.config;

import java.util.ArrayList;
import java.util.List;

/**
 * 结构配置
 */
public class StructureConfig {
    public enum RotationMode { NONE, RANDOM }

    private final String name;
    private final String structureFile;
    private final int spacing;
    private final int separation;
    private final int minHeight;
    private final int maxHeight;
    private final boolean placeOnSurface;
    private final int offsetY;
    private final List<String> biomeWhitelist;
    private final List<String> biomeBlacklist;
    private final RotationMode rotation;
    private final float integrity;

    private StructureConfig(Builder builder) {
        this.name = builder.name;
        this.structureFile = builder.structureFile;
        this.spacing = builder.spacing;
        this.separation = builder.separation;
        this.minHeight = builder.minHeight;
        this.maxHeight = builder.maxHeight;
        this.placeOnSurface = builder.placeOnSurface;
        this.offsetY = builder.offsetY;
        // List.copyOf yields an unmodifiable copy, so the getters can hand the lists out directly;
        // it also throws NullPointerException if a null biome was added to the builder.
        this.biomeWhitelist = List.copyOf(builder.biomeWhitelist);
        this.biomeBlacklist = List.copyOf(builder.biomeBlacklist);
        this.rotation = builder.rotation;
        this.integrity = builder.integrity;
    }

    /**
     * Shortcut that keeps every other default, including separation 8, so a spacing of 8 or less
     * fails in build: of("x", "f", 8) throws because 8 >= 8.
     */
    public static StructureConfig of(String name, String structureFile, int spacing) {
        return builder(name, structureFile).spacing(spacing).build();
    }

    public String getName() { return name; }
    public String getStructureFile() { return structureFile; }
    public int getSpacing() { return spacing; }
    public int getSeparation() { return separation; }
    public int getMinHeight() { return minHeight; }
    public int getMaxHeight() { return maxHeight; }
    public boolean isPlaceOnSurface() { return placeOnSurface; }
    public int getOffsetY() { return offsetY; }
    public List<String> getBiomeWhitelist() { return biomeWhitelist; }
    public List<String> getBiomeBlacklist() { return biomeBlacklist; }
    public RotationMode getRotation() { return rotation; }
    public float getIntegrity() { return integrity; }

    /**
     * The blacklist is checked before the whitelist, so a biome in both is rejected, and an empty
     * whitelist lets any biome that is not blacklisted pass. A null name is allowed only when the
     * whitelist is empty, and the blacklist is never consulted for it. Example: whitelist [plains]
     * with an empty blacklist gives true for plains and false for forest.
     */
    public boolean isBiomeAllowed(String biomeName) {
        if (biomeName == null) return biomeWhitelist.isEmpty();
        if (biomeBlacklist.contains(biomeName)) return false;
        if (!biomeWhitelist.isEmpty()) return biomeWhitelist.contains(biomeName);
        return true;
    }

    /**
     * Both bounds are inclusive; with the builder defaults, y = 256 passes and y = 257 fails.
     */
    public boolean isHeightValid(int y) {
        return y >= minHeight && y <= maxHeight;
    }

    public static Builder builder(String name, String structureFile) {
        return new Builder(name, structureFile);
    }

    public static class Builder {
        private final String name;
        private final String structureFile;
        private int spacing = 32;
        private int separation = 8;
        private int minHeight = -64;
        private int maxHeight = 256;
        private boolean placeOnSurface = true;
        private int offsetY = 0;
        private final List<String> biomeWhitelist = new ArrayList<>();
        private final List<String> biomeBlacklist = new ArrayList<>();
        private RotationMode rotation = RotationMode.NONE;
        private float integrity = 1.0f;

        private Builder(String name, String structureFile) {
            this.name = name;
            this.structureFile = structureFile;
        }

        public Builder spacing(int spacing) { this.spacing = spacing; return this; }
        public Builder separation(int separation) { this.separation = separation; return this; }
        public Builder minHeight(int minHeight) { this.minHeight = minHeight; return this; }
        public Builder maxHeight(int maxHeight) { this.maxHeight = maxHeight; return this; }
        public Builder placeOnSurface(boolean placeOnSurface) { this.placeOnSurface = placeOnSurface; return this; }
        public Builder offsetY(int offsetY) { this.offsetY = offsetY; return this; }
        public Builder rotation(RotationMode rotation) { this.rotation = rotation; return this; }
        public Builder integrity(float integrity) { this.integrity = integrity; return this; }

        public Builder addBiomeWhitelist(String biome) {
            biomeWhitelist.add(biome);
            return this;
        }

        public Builder addBiomeBlacklist(String biome) {
            biomeBlacklist.add(biome);
            return this;
        }

        /**
         * Validation happens only here, so setters can be called in any order; separation must be
         * strictly below spacing, and integrity must lie in the closed range 0.0 to 1.0.
         */
        public StructureConfig build() {
            if (separation >= spacing) {
                throw new IllegalStateException("Structure '" + name + "': separation (" + separation + ") must be less than spacing (" + spacing + ")");
            }
            if (integrity < 0.0f || integrity > 1.0f) {
                throw new IllegalStateException("Structure '" + name + "': integrity must be between 0.0 and 1.0");
            }
            return new StructureConfig(this);
        }
    }
}
