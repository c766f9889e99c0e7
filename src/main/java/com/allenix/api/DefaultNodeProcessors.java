/*
 * Installs the built-in processors for graph nodes, keyed by type name. Each is a lambda that
 * reads typed parameters, with defaults, from its node and takes upstream values from the inputs
 * map by port name. Noise nodes yield FractalNoise or Noise3DConfig, shape and math nodes derive
 * new ShapeData, and layer nodes yield LayerBlock lists. Biome, decoration, structure and cave
 * nodes build config objects from those values. Inputs are cast straight to the type each port
 * expects, so a port wired to the wrong kind of output fails with ClassCastException.
 */
package com.allenix.api;

import com.allenix.config.BiomeConfig;
import com.allenix.config.CaveConfig;
import com.allenix.config.DecorationConfig;
import com.allenix.config.LayerBlock;
import com.allenix.config.StructureConfig;
import com.allenix.noise.FractalNoise;

import java.util.ArrayList;
import java.util.List;

public final class DefaultNodeProcessors {

    private DefaultNodeProcessors() {}

    /**
     * Every type name registered below is distinct, so the order of these calls does not change
     * which processor ends up under a name.
     */
    public static void register() {
        registerNoiseNodes();
        registerNoise3DNodes();
        registerShapeNodes();
        registerLayerNodes();
        registerDecorNodes();
        registerMathNodes();
        registerBiomeNodes();
        registerStructureNodes();
        registerCaveNodes();
    }

    private static void registerNoiseNodes() {
        NodeProcessorRegistry.register("noise-fbm", (node, inputs, ctx) -> {
            // The seed is read as an int and widened to long, so a node parameter can only supply
            // seeds in int range.
            long seed = node.getParamInt("seed", 12345);
            float freq = node.getParamFloat("frequency", 0.01f);
            int octaves = node.getParamInt("octaves", 6);
            float lacunarity = node.getParamFloat("lacunarity", 2.0f);
            float persistence = node.getParamFloat("persistence", 0.5f);
            // The third constructor argument is fixed at 1.0 in all three 2D noise nodes; only the
            // parameters read above vary.
            return new FractalNoise(seed, freq, 1.0f, lacunarity, persistence, octaves);
        });

        NodeProcessorRegistry.register("noise-value", (node, inputs, ctx) -> {
            long seed = node.getParamInt("seed", 12345);
            float freq = node.getParamFloat("frequency", 0.05f);
            // A single octave with fixed lacunarity 2.0 and persistence 0.5, so only seed and
            // frequency can be set.
            return new FractalNoise(seed, freq, 1.0f, 2.0f, 0.5f, 1);
        });

        NodeProcessorRegistry.register("noise-ridged", (node, inputs, ctx) -> {
            long seed = node.getParamInt("seed", 12345);
            float freq = node.getParamFloat("frequency", 0.015f);
            int octaves = node.getParamInt("octaves", 5);
            // Same constructor as noise-fbm plus the trailing true flag; lacunarity and
            // persistence are fixed here rather than read from the node.
            return new FractalNoise(seed, freq, 1.0f, 2.0f, 0.5f, octaves, true);
        });
    }

    private static void registerNoise3DNodes() {
        NodeProcessorRegistry.register("noise-3d-value", (node, inputs, ctx) -> {
            long seed = node.getParamInt("seed", 12345);
            float freq = node.getParamFloat("frequency", 0.05f);
            // Noise3DConfig takes octaves, persistence, lacunarity in that order, unlike
            // FractalNoise, which takes lacunarity, persistence, octaves. The value variant pins
            // octaves to 1.
            return new Noise3DConfig(CaveConfig.NoiseType.VALUE, seed, freq, 1, 0.5f, 2.0f);
        });

        NodeProcessorRegistry.register("noise-3d-fbm", (node, inputs, ctx) -> {
            long seed = node.getParamInt("seed", 12345);
            float freq = node.getParamFloat("frequency", 0.05f);
            int octaves = node.getParamInt("octaves", 3);
            float lacunarity = node.getParamFloat("lacunarity", 2.0f);
            float persistence = node.getParamFloat("persistence", 0.5f);
            // Arguments follow Noise3DConfig's order (octaves, persistence, lacunarity), not the
            // order the parameters were read in.
            return new Noise3DConfig(CaveConfig.NoiseType.FBM, seed, freq, octaves, persistence, lacunarity);
        });
    }

    private static void registerCaveNodes() {
        NodeProcessorRegistry.register("cave-carver", (node, inputs, ctx) -> {
            // The noise port is optional; without it the builder keeps whatever noise settings
            // CaveConfig.builder starts with.
            Noise3DConfig noiseConfig = (Noise3DConfig) inputs.get("noise");
            String name = node.getParamString("name", "cave");
            float threshold = node.getParamFloat("threshold", 0.3f);
            int minY = node.getParamInt("minY", -64);
            int maxY = node.getParamInt("maxY", 64);
            int ceilingHeight = node.getParamInt("ceilingHeight", 5);
            int floorHeight = node.getParamInt("floorHeight", 3);
            float wormFrequency = node.getParamFloat("wormFrequency", 0.1f);
            int wormLength = node.getParamInt("wormLength", 0);
            int wormRadius = node.getParamInt("wormRadius", 3);
            String biomeFilterStr = node.getParamString("biomeFilter", "");
            // Zero doubles as "unset": when a noise input is connected and this reads 0, the noise
            // node's seed replaces it. An explicit seed of 0 therefore cannot survive alongside a
            // noise input.
            long caveSeed = node.getParamInt("seed", 0);

            CaveConfig.Builder builder = CaveConfig.builder(name)
                    .threshold(threshold)
                    .minY(minY)
                    .maxY(maxY)
                    .ceilingHeight(ceilingHeight)
                    .floorHeight(floorHeight)
                    .wormFrequency(wormFrequency)
                    .wormLength(wormLength)
                    .wormRadius(wormRadius)
                    .seed(caveSeed);

            if (noiseConfig != null) {
                // A connected noise node overrides all five noise settings on the builder, not
                // just those its own parameters changed.
                builder.noiseType(noiseConfig.noiseType);
                builder.frequency(noiseConfig.frequency);
                builder.octaves(noiseConfig.octaves);
                builder.persistence(noiseConfig.persistence);
                builder.lacunarity(noiseConfig.lacunarity);
                if (caveSeed == 0) builder.seed(noiseConfig.seed);
            }

            // Blank input gives null and adds no filter; "desert, ,badlands" adds two entries.
            String[] biomeFilter = parseStringArray(biomeFilterStr);
            if (biomeFilter != null) {
                for (String b : biomeFilter) builder.addBiomeFilter(b);
            }

            return builder.build();
        });
    }

    private static void registerShapeNodes() {
        NodeProcessorRegistry.register("shape-height", (node, inputs, ctx) -> {
            // The noise input may be null; getSurfaceHeight then treats the noise value as 0 and
            // returns a flat baseHeight.
            FractalNoise noise = (FractalNoise) inputs.get("noise");
            int baseHeight = node.getParamInt("baseHeight", 80);
            float heightScale = node.getParamFloat("heightScale", 50.0f);
            return new ShapeData(noise, baseHeight, heightScale);
        });

        NodeProcessorRegistry.register("shape-island", (node, inputs, ctx) -> {
            ShapeData input = (ShapeData) inputs.get("height");
            // With nothing on the height port the node outputs null, which downstream shape nodes
            // in turn treat as a missing input.
            if (input == null) return null;
            float threshold = node.getParamFloat("threshold", -0.15f);
            int baseY = node.getParamInt("baseY", 0);
            // Noise, base height and scale are carried over from the input; only the island
            // settings are added.
            return new ShapeData(input.noise, input.baseHeight, input.heightScale, true, threshold, baseY);
        });

        NodeProcessorRegistry.register("shape-scale", (node, inputs, ctx) -> {
            ShapeData input = (ShapeData) inputs.get("input");
            if (input == null) return null;
            float scale = node.getParamFloat("scale", 1.0f);
            float offset = node.getParamFloat("offset", 0.0f);
            // Base and scale are multiplied by the same factor, and only the base gets the offset.
            // With base 80, scale 50, scale factor 1.5 and offset 10, the result is (int)(120 +
            // 10) = 130 with heightScale 75. The three-argument constructor means the result is
            // never in island mode.
            return new ShapeData(input.noise, (int)(input.baseHeight * scale + offset), input.heightScale * scale);
        });
    }

    private static void registerLayerNodes() {
        NodeProcessorRegistry.register("layer-stack", (node, inputs, ctx) -> {
            String topBlock = node.getParamString("topBlock", "minecraft:grass_block");
            int topDepth = node.getParamInt("topDepth", 1);
            String topCondition = node.getParamString("topCondition", "ALWAYS");
            // A missing condition value stays null and is passed as is to LayerBlock.of.
            String topCondValue = node.getParamString("topConditionValue", null);

            String midBlock = node.getParamString("midBlock", "minecraft:dirt");
            int midDepth = node.getParamInt("midDepth", 4);
            String midCondition = node.getParamString("midCondition", "ALWAYS");
            String midCondValue = node.getParamString("midConditionValue", null);

            String bottomBlock = node.getParamString("bottomBlock", "minecraft:stone");
            String bottomCondition = node.getParamString("bottomCondition", "ALWAYS");
            String bottomCondValue = node.getParamString("bottomConditionValue", null);

            List<LayerBlock> layers = new ArrayList<>();
            // Layers are added top first, then middle, then bottom, and that is the order in the
            // returned list.
            layers.add(LayerBlock.of(topBlock, topDepth, parseCondition(topCondition), topCondValue));
            layers.add(LayerBlock.of(midBlock, midDepth, parseCondition(midCondition), midCondValue));
            // The bottom layer always gets depth 0; no depth parameter is read for it.
            layers.add(LayerBlock.of(bottomBlock, 0, parseCondition(bottomCondition), bottomCondValue));
            return layers;
        });
    }

    private static void registerDecorNodes() {
        NodeProcessorRegistry.register("decor-tree", (node, inputs, ctx) -> {
            String name = node.getParamString("name", "oak_tree");
            float density = node.getParamFloat("density", 2.5f);
            int minHeight = node.getParamInt("minHeight", 60);
            int maxHeight = node.getParamInt("maxHeight", 200);
            String placementStr = node.getParamString("placement", "SCATTER");
            // Unknown or blank placement names fall back to SCATTER through parsePlacement.
            DecorationConfig.PlacementMode placement = parsePlacement(placementStr);
            int sizeMin = node.getParamInt("sizeMin", 1);
            int sizeMax = node.getParamInt("sizeMax", 1);
            int triesPerChunk = node.getParamInt("triesPerChunk", 0);
            String replaceableStr = node.getParamString("replaceable", "");
            // An empty replaceable string becomes null rather than an empty array.
            String[] replaceable = parseStringArray(replaceableStr);
            boolean onSurfaceOnly = node.getParamBool("onSurfaceOnly", true);
            float maxSlope = node.getParamFloat("maxSlope", 1.0f);
            boolean underwater = node.getParamBool("underwater", false);
            String featureId = node.getParamString("featureId", null);
            // Trees call the full overload without a block id; the ore node passes its block as an
            // extra trailing argument.
            return DecorationConfig.full(name, DecorationConfig.DecorationType.TREE, density, minHeight, maxHeight,
                    underwater, placement, sizeMin, sizeMax, triesPerChunk, replaceable, onSurfaceOnly, maxSlope,
                    featureId);
        });

        NodeProcessorRegistry.register("decor-ore", (node, inputs, ctx) -> {
            String name = node.getParamString("name", "iron_ore");
            float density = node.getParamFloat("density", 10.0f);
            int minHeight = node.getParamInt("minHeight", 5);
            int maxHeight = node.getParamInt("maxHeight", 64);
            String block = node.getParamString("block", "minecraft:iron_ore");
            String placementStr = node.getParamString("placement", "VEIN");
            DecorationConfig.PlacementMode placement = parsePlacement(placementStr);
            int sizeMin = node.getParamInt("sizeMin", 4);
            int sizeMax = node.getParamInt("sizeMax", 8);
            int triesPerChunk = node.getParamInt("triesPerChunk", 0);
            // The default parses into two block ids, stone and deepslate.
            String replaceableStr = node.getParamString("replaceable", "minecraft:stone,minecraft:deepslate");
            String[] replaceable = parseStringArray(replaceableStr);
            boolean onSurfaceOnly = node.getParamBool("onSurfaceOnly", false);
            float maxSlope = node.getParamFloat("maxSlope", 1.0f);
            boolean underwater = node.getParamBool("underwater", true);
            String featureId = node.getParamString("featureId", null);
            return DecorationConfig.full(name, DecorationConfig.DecorationType.ORE, density, minHeight, maxHeight,
                    underwater, placement, sizeMin, sizeMax, triesPerChunk, replaceable, onSurfaceOnly, maxSlope,
                    featureId, block);
        });
    }

    private static void registerMathNodes() {
        NodeProcessorRegistry.register("math-add", (node, inputs, ctx) -> {
            ShapeData a = (ShapeData) inputs.get("a");
            ShapeData b = (ShapeData) inputs.get("b");
            float value = node.getParamFloat("value", 0.0f);
            // With one side missing the other input is returned unchanged and value is ignored;
            // with both missing the result is null. When both are present the noise comes from a
            // alone.
            if (a == null) return b;
            if (b == null) return a;
            // value is truncated toward zero. With a at base 80 and scale 50, b at base 10 and
            // scale 20, and value 2.9, the result is base 92 and scale 70.
            return new ShapeData(a.noise, a.baseHeight + b.baseHeight + (int)value, a.heightScale + b.heightScale);
        });

        NodeProcessorRegistry.register("math-mul", (node, inputs, ctx) -> {
            ShapeData a = (ShapeData) inputs.get("a");
            ShapeData b = (ShapeData) inputs.get("b");
            float value = node.getParamFloat("value", 1.0f);
            if (a == null) return null;
            // A connected b sets the factor to its heightScale divided by 50, and value is then
            // ignored. For example, b's scale of 100 turns a's scale of 50 into 100. The base
            // height is never multiplied.
            float scaleFactor = b != null ? b.heightScale / 50.0f : value;
            return new ShapeData(a.noise, a.baseHeight, a.heightScale * scaleFactor);
        });

        NodeProcessorRegistry.register("math-clamp", (node, inputs, ctx) -> {
            ShapeData input = (ShapeData) inputs.get("input");
            if (input == null) return null;
            int min = node.getParamInt("min", 0);
            int max = node.getParamInt("max", 255);
            // Only the base is clamped, so noise times heightScale can still push surfaces outside
            // min..max. A base of 300 with max 255 becomes 255, and any island settings are
            // dropped.
            int clampedBase = Math.max(min, Math.min(max, input.baseHeight));
            return new ShapeData(input.noise, clampedBase, input.heightScale);
        });
    }

    private static void registerBiomeNodes() {
        NodeProcessorRegistry.register("biome-simple", (node, inputs, ctx) -> {
            String name = node.getParamString("name", "plains");
            String biomeKey = node.getParamString("biomeKey", "minecraft:plains");
            float temperature = node.getParamFloat("temperature", 0.0f);
            float humidity = node.getParamFloat("humidity", 0.0f);
            float continentalness = node.getParamFloat("continentalness", 0.0f);
            float weight = node.getParamFloat("weight", 1.0f);
            int minHeight = node.getParamInt("minHeight", -64);
            int maxHeight = node.getParamInt("maxHeight", 256);
            boolean underwater = node.getParamBool("underwater", false);

            BiomeConfig.Builder builder = BiomeConfig.builder(name, biomeKey)
                    .temperature(temperature)
                    .humidity(humidity)
                    .continentalness(continentalness)
                    .weight(weight)
                    .minHeight(minHeight)
                    .maxHeight(maxHeight)
                    .underwater(underwater);

            // Without a layers input, the fallback is grass depth 1 over dirt depth 3, with no
            // bottom block, unlike layer-stack's defaults.
            List<LayerBlock> layerList = (List<LayerBlock>) inputs.get("layers");
            if (layerList != null) {
                for (LayerBlock layer : layerList) builder.addLayer(layer);
            } else {
                builder.addLayer("minecraft:grass_block", 1);
                builder.addLayer("minecraft:dirt", 3);
            }

            Object decor = inputs.get("decor"); // one connection gives the lone decoration, several a list
            // A single connection arrives as the bare object and is wrapped in a one-element list.
            // Elements that are not DecorationConfig are skipped.
            List<?> decorList = decor instanceof List<?> list ? list : decor != null ? List.of(decor) : null;
            if (decorList != null) {
                for (Object obj : decorList) {
                    if (obj instanceof DecorationConfig) {
                        builder.addDecoration((DecorationConfig) obj);
                    }
                }
            }

            return builder.build();
        });

        // Same parameters as layer-stack minus the bottom block, so it yields exactly two layers,
        // and the middle depth defaults to 3 instead of 4.
        NodeProcessorRegistry.register("biome-layer", (node, inputs, ctx) -> {
            String topBlock = node.getParamString("topBlock", "minecraft:grass_block");
            int topDepth = node.getParamInt("topDepth", 1);
            String topCondition = node.getParamString("topCondition", "ALWAYS");
            String topCondValue = node.getParamString("topConditionValue", null);

            String midBlock = node.getParamString("midBlock", "minecraft:dirt");
            int midDepth = node.getParamInt("midDepth", 3);
            String midCondition = node.getParamString("midCondition", "ALWAYS");
            String midCondValue = node.getParamString("midConditionValue", null);

            List<LayerBlock> layers = new ArrayList<>();
            layers.add(LayerBlock.of(topBlock, topDepth, parseCondition(topCondition), topCondValue));
            layers.add(LayerBlock.of(midBlock, midDepth, parseCondition(midCondition), midCondValue));
            return layers;
        });
    }

    private static void registerStructureNodes() {
        NodeProcessorRegistry.register("structure-place", (node, inputs, ctx) -> {
            String name = node.getParamString("name", "ruins");
            String structureFile = node.getParamString("structureFile", "ruins.json");
            // Spacing and separation are passed to the builder with no check on their relation.
            int spacing = node.getParamInt("spacing", 32);
            int separation = node.getParamInt("separation", 8);
            int minHeight = node.getParamInt("minHeight", -64);
            int maxHeight = node.getParamInt("maxHeight", 256);
            boolean placeOnSurface = node.getParamBool("placeOnSurface", true);
            int offsetY = node.getParamInt("offsetY", 0);
            float integrity = node.getParamFloat("integrity", 1.0f);
            String rotationStr = node.getParamString("rotation", "NONE");
            StructureConfig.RotationMode rotation = parseRotationMode(rotationStr);
            String whitelistStr = node.getParamString("biomeWhitelist", "");
            String blacklistStr = node.getParamString("biomeBlacklist", "");
            // Blank lists parse to null, which the checks below treat as "no entries".
            String[] whitelist = parseStringArray(whitelistStr);
            String[] blacklist = parseStringArray(blacklistStr);

            StructureConfig.Builder builder = StructureConfig.builder(name, structureFile)
                    .spacing(spacing)
                    .separation(separation)
                    .minHeight(minHeight)
                    .maxHeight(maxHeight)
                    .placeOnSurface(placeOnSurface)
                    .offsetY(offsetY)
                    .integrity(integrity)
                    .rotation(rotation);

            if (whitelist != null) {
                for (String b : whitelist) builder.addBiomeWhitelist(b);
            }
            if (blacklist != null) {
                for (String b : blacklist) builder.addBiomeBlacklist(b);
            }

            return builder.build();
        });
    }

    // ──────────────── Helper Types ────────────────

    public static class Noise3DConfig {
        /**
         * Carries the 3D noise settings from a noise-3d node to cave-carver, which copies every
         * field onto CaveConfig.Builder.
         */
        public final CaveConfig.NoiseType noiseType;
        public final long seed;
        public final float frequency;
        public final int octaves;
        public final float persistence;
        public final float lacunarity;

        /**
         * Parameter order is octaves, persistence, lacunarity; callers must match it, because the
         * two float arguments would silently swap.
         */
        public Noise3DConfig(CaveConfig.NoiseType noiseType, long seed, float frequency,
                             int octaves, float persistence, float lacunarity) {
            this.noiseType = noiseType;
            this.seed = seed;
            this.frequency = frequency;
            this.octaves = octaves;
            this.persistence = persistence;
            this.lacunarity = lacunarity;
        }
    }

    public static class ShapeData {
        /**
         * Shape and math nodes never change these fields; each transform builds a new instance.
         */
        public final FractalNoise noise;
        public final int baseHeight;
        public final float heightScale;
        public final boolean islandMode;
        public final float islandThreshold;
        public final int islandBaseY;

        public ShapeData(FractalNoise noise, int baseHeight, float heightScale) {
            this(noise, baseHeight, heightScale, false, 0.0f, 0);
        }

        public ShapeData(FractalNoise noise, int baseHeight, float heightScale,
                         boolean islandMode, float islandThreshold, int islandBaseY) {
            this.noise = noise;
            this.baseHeight = baseHeight;
            this.heightScale = heightScale;
            this.islandMode = islandMode;
            this.islandThreshold = islandThreshold;
            this.islandBaseY = islandBaseY;
        }

        /**
         * Truncates the scaled noise toward zero, so n * heightScale = -3.7 adds -3. The island
         * test uses the raw noise, not the height. With threshold -0.15, n = -0.2 returns
         * islandBaseY whatever the computed height would have been.
         */
        public int getSurfaceHeight(int worldX, int worldZ) {
            float n = noise != null ? noise.noise2D(worldX, worldZ) : 0.0f;
            int y = baseHeight + (int)(n * heightScale);
            if (islandMode && n < islandThreshold) {
                return islandBaseY;
            }
            return y;
        }
    }

    // ──────────────── Parsing Helpers ────────────────

    static DecorationConfig.PlacementMode parsePlacement(String str) {
        // Upper-cases and trims before the lookup, so " vein " matches VEIN; null, empty and
        // unknown names all give SCATTER.
        if (str == null || str.isEmpty()) return DecorationConfig.PlacementMode.SCATTER;
        try {
            return DecorationConfig.PlacementMode.valueOf(str.toUpperCase().trim());
        } catch (IllegalArgumentException e) {
            return DecorationConfig.PlacementMode.SCATTER;
        }
    }

    static LayerBlock.LayerCondition parseCondition(String str) {
        // Same matching as parsePlacement, with ALWAYS as the fallback for null, empty or unknown
        // names.
        if (str == null || str.isEmpty()) return LayerBlock.LayerCondition.ALWAYS;
        try {
            return LayerBlock.LayerCondition.valueOf(str.toUpperCase().trim());
        } catch (IllegalArgumentException e) {
            return LayerBlock.LayerCondition.ALWAYS;
        }
    }

    static StructureConfig.RotationMode parseRotationMode(String str) {
        // Same matching as parsePlacement, with NONE as the fallback for null, empty or unknown
        // names.
        if (str == null || str.isEmpty()) return StructureConfig.RotationMode.NONE;
        try {
            return StructureConfig.RotationMode.valueOf(str.toUpperCase().trim());
        } catch (IllegalArgumentException e) {
            return StructureConfig.RotationMode.NONE;
        }
    }

    static String[] parseStringArray(String str) {
        // Returns null instead of an empty array, both for blank input and for input with only
        // empty parts: ",," gives null. Callers test for null before looping.
        if (str == null || str.trim().isEmpty()) return null;
        String[] parts = str.split(",");
        List<String> result = new ArrayList<>();
        for (String part : parts) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) result.add(trimmed);
        }
        return result.isEmpty() ? null : result.toArray(new String[0]);
    }
}
