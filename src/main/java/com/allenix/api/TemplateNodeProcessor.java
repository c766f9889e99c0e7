/*
 * Turns a template ID into a stateless NodeProcessor lambda that builds one world-generation value
 * from a node's parameters and the outputs of upstream nodes. Each lambda reads its params with
 * fixed defaults and pulls inputs by port name: "noise" for shape, "layers" and "decor" for biome,
 * and "a" and "b" for math. The results fit together: noise yields a FractalNoise that shape wraps
 * in ShapeData; layer yields a List<LayerBlock> and the decor templates yield DecorationConfig
 * values, which biome collects. String params go through lenient parsers that fall back to a
 * default enum constant, and comma-separated lists become arrays or null.
 */
package com.allenix.api;

import com.allenix.config.BiomeConfig;
import com.allenix.config.DecorationConfig;
import com.allenix.config.LayerBlock;
import com.allenix.config.StructureConfig;
import com.allenix.noise.FractalNoise;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory de processadores de nodes para cada template built-in.
 * Cada nó de um template é processado pelo seu NodeProcessor correspondente.
 */
public final class TemplateNodeProcessor {

    /**
     * The class holds only static factories, so it is never instantiated.
     */
    private TemplateNodeProcessor() {}

    /**
     * Cria o NodeProcessor para o ID de template dado.
     */
    public static NodeProcessor create(String templateId) {
        // An unrecognised ID returns null, so callers must check the result. A null templateId
        // throws NullPointerException, because switching on a null String does.
        return switch (templateId) {
            case "noise"      -> createNoiseProcessor();
            case "shape"      -> createShapeProcessor();
            case "layer"      -> createLayerProcessor();
            case "decor-ore"  -> createOreDecorProcessor();
            case "decor-tree" -> createTreeDecorProcessor();
            case "decor"      -> createGenericDecorProcessor();
            case "biome"      -> createBiomeProcessor();
            case "structure"  -> createStructureProcessor();
            case "math"       -> createMathProcessor();
            case "passthrough"-> createPassthroughProcessor();
            default -> null;
        };
    }

    private static NodeProcessor createNoiseProcessor() {
        return (node, inputs, ctx) -> {
            // The seed is read as an int and widened to long, so only seeds in int range can be
            // set. The third FractalNoise argument is fixed at 1.0f and cannot be set from a
            // param.
            long seed = node.getParamInt("seed", 12345);
            float freq = node.getParamFloat("frequency", 0.01f);
            int octaves = node.getParamInt("octaves", 6);
            float lacunarity = node.getParamFloat("lacunarity", 2.0f);
            float persistence = node.getParamFloat("persistence", 0.5f);
            return new FractalNoise(seed, freq, 1.0f, lacunarity, persistence, octaves);
        };
    }

    private static NodeProcessor createShapeProcessor() {
        return (node, inputs, ctx) -> {
            // A missing "noise" input gives a null noise in the ShapeData. An input of another
            // type throws ClassCastException.
            FractalNoise noise = (FractalNoise) inputs.get("noise");
            int baseHeight = node.getParamInt("baseHeight", 80);
            float heightScale = node.getParamFloat("heightScale", 50.0f);
            return new DefaultNodeProcessors.ShapeData(noise, baseHeight, heightScale);
        };
    }

    private static NodeProcessor createLayerProcessor() {
        return (node, inputs, ctx) -> {
            String topBlock = node.getParamString("topBlock", "minecraft:grass_block");
            int topDepth = node.getParamInt("topDepth", 1);
            String topCond = node.getParamString("topCondition", "ALWAYS");
            // Condition values default to null when the param is absent.
            String topCondVal = node.getParamString("topConditionValue", null);

            String midBlock = node.getParamString("midBlock", "minecraft:dirt");
            int midDepth = node.getParamInt("midDepth", 4);
            String midCond = node.getParamString("midCondition", "ALWAYS");
            String midCondVal = node.getParamString("midConditionValue", null);

            String bottomBlock = node.getParamString("bottomBlock", "minecraft:stone");
            String bottomCond = node.getParamString("bottomCondition", "ALWAYS");
            String bottomCondVal = node.getParamString("bottomConditionValue", null);

            // Layers are added in the fixed order top, mid, bottom. The bottom layer always gets
            // depth 0, because no bottomDepth param is read.
            List<LayerBlock> layers = new ArrayList<>();
            // A condition that is empty or names no LayerCondition constant silently becomes
            // ALWAYS.
            layers.add(LayerBlock.of(topBlock, topDepth, parseLayerCondition(topCond), topCondVal));
            layers.add(LayerBlock.of(midBlock, midDepth, parseLayerCondition(midCond), midCondVal));
            layers.add(LayerBlock.of(bottomBlock, 0, parseLayerCondition(bottomCond), bottomCondVal));
            return layers;
        };
    }

    private static NodeProcessor createOreDecorProcessor() {
        return (node, inputs, ctx) -> {
            String name = node.getParamString("name", "iron_ore");
            float density = node.getParamFloat("density", 10.0f);
            int minHeight = node.getParamInt("minHeight", 5);
            int maxHeight = node.getParamInt("maxHeight", 64);
            String block = node.getParamString("block", "minecraft:iron_ore");

            String placementStr = node.getParamString("placement", "VEIN");
            // Ore defaults to "VEIN", but a string that names no PlacementMode constant falls back
            // to SCATTER, not VEIN.
            DecorationConfig.PlacementMode placement = parsePlacementMode(placementStr);

            int sizeMin = node.getParamInt("sizeMin", 4);
            int sizeMax = node.getParamInt("sizeMax", 8);
            int triesPerChunk = node.getParamInt("triesPerChunk", 0);

            String replaceableStr = node.getParamString("replaceable",
                    "minecraft:stone,minecraft:deepslate");
            // "minecraft:stone, ,minecraft:deepslate" parses to two entries. An empty or blank
            // param yields null, not an empty array.
            String[] replaceable = parseStringArray(replaceableStr);

            boolean onSurfaceOnly = node.getParamBool("onSurfaceOnly", false);
            float maxSlope = node.getParamFloat("maxSlope", 1.0f);
            boolean underwater = node.getParamBool("underwater", true);
            String featureId = node.getParamString("featureId", null);

            // Unlike the tree builder, the ore builder passes its block as the final argument of
            // DecorationConfig.full.
            return DecorationConfig.full(name, DecorationConfig.DecorationType.ORE, density,
                    minHeight, maxHeight, underwater, placement, sizeMin, sizeMax,
                    triesPerChunk, replaceable, onSurfaceOnly, maxSlope,
                    featureId, block);
        };
    }

    private static NodeProcessor createTreeDecorProcessor() {
        return (node, inputs, ctx) -> {
            String name = node.getParamString("name", "oak_tree");
            float density = node.getParamFloat("density", 2.5f);
            int minHeight = node.getParamInt("minHeight", 60);
            int maxHeight = node.getParamInt("maxHeight", 200);

            String placementStr = node.getParamString("placement", "SCATTER");
            DecorationConfig.PlacementMode placement = parsePlacementMode(placementStr);

            int sizeMin = node.getParamInt("sizeMin", 1);
            int sizeMax = node.getParamInt("sizeMax", 1);
            int triesPerChunk = node.getParamInt("triesPerChunk", 0);

            String replaceableStr = node.getParamString("replaceable", "");
            // The empty default parses to null, so trees get a null replaceable array unless one
            // is given.
            String[] replaceable = parseStringArray(replaceableStr);

            boolean onSurfaceOnly = node.getParamBool("onSurfaceOnly", true);
            float maxSlope = node.getParamFloat("maxSlope", 1.0f);
            boolean underwater = node.getParamBool("underwater", false);
            String featureId = node.getParamString("featureId", null);

            // No block argument is passed here; the tree gets only its featureId.
            return DecorationConfig.full(name, DecorationConfig.DecorationType.TREE, density,
                    minHeight, maxHeight, underwater, placement, sizeMin, sizeMax,
                    triesPerChunk, replaceable, onSurfaceOnly, maxSlope, featureId);
        };
    }

    private static NodeProcessor createGenericDecorProcessor() {
        return (node, inputs, ctx) -> {
            String name = node.getParamString("name", "custom_decor");
            float density = node.getParamFloat("density", 2.0f);
            int minHeight = node.getParamInt("minHeight", 60);
            int maxHeight = node.getParamInt("maxHeight", 200);

            String placementStr = node.getParamString("placement", "SCATTER");
            DecorationConfig.PlacementMode placement = parsePlacementMode(placementStr);

            int sizeMin = node.getParamInt("sizeMin", 1);
            int sizeMax = node.getParamInt("sizeMax", 1);
            int triesPerChunk = node.getParamInt("triesPerChunk", 0);

            String replaceableStr = node.getParamString("replaceable", "");
            String[] replaceable = parseStringArray(replaceableStr);

            boolean onSurfaceOnly = node.getParamBool("onSurfaceOnly", true);
            float maxSlope = node.getParamFloat("maxSlope", 1.0f);
            boolean underwater = node.getParamBool("underwater", false);

            String block = node.getParamString("block", null);
            // A single block is wrapped in a one-element array. When absent, the array is empty
            // rather than null, unlike replaceable.
            String[] blockNames = (block != null) ? new String[]{block} : new String[0];

            String featureId = node.getParamString("featureId", null);

            return DecorationConfig.full(name, DecorationConfig.DecorationType.CUSTOM, density,
                    minHeight, maxHeight, underwater, placement, sizeMin, sizeMax,
                    triesPerChunk, replaceable, onSurfaceOnly, maxSlope,
                    featureId, blockNames);
        };
    }

    private static NodeProcessor createBiomeProcessor() {
        return (node, inputs, ctx) -> {
            String name = node.getParamString("name", "custom_biome");
            String biomeKey = node.getParamString("biomeKey", "minecraft:plains");
            // Temperature, humidity and continentalness default to 0.0 when unset.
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

            // Add layers from input
            List<LayerBlock> layerList = (List<LayerBlock>) inputs.get("layers");
            if (layerList != null) {
                for (LayerBlock layer : layerList) {
                    builder.addLayer(layer);
                }
            }

            // Add decorations from input
            Object decor = inputs.get("decor"); // one connection gives the lone decoration, several a list
            List<?> decorList = decor instanceof List<?> list ? list : decor != null ? List.of(decor) : null;
            if (decorList != null) {
                for (Object d : decorList) {
                    // Elements that are not DecorationConfig are skipped without error.
                    if (d instanceof DecorationConfig dc) {
                        builder.addDecoration(dc);
                    }
                }
            }

            return builder.build();
        };
    }

    private static NodeProcessor createStructureProcessor() {
        return (node, inputs, ctx) -> {
            String name = node.getParamString("name", "custom_structure");
            String structureFile = node.getParamString("structureFile", "structure.json");
            // Spacing and separation are passed to the builder as given, with no check here of how
            // they relate.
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
            // An empty whitelist or blacklist string parses to null, which the null checks below
            // turn into "add nothing".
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
        };
    }

    private static NodeProcessor createMathProcessor() {
        return (node, inputs, ctx) -> {
            // Both inputs must be ShapeData when present, or the cast throws ClassCastException.
            DefaultNodeProcessors.ShapeData a = (DefaultNodeProcessors.ShapeData) inputs.get("a");
            DefaultNodeProcessors.ShapeData b = (DefaultNodeProcessors.ShapeData) inputs.get("b");
            float value = node.getParamFloat("value", 0.0f);

            // If both inputs are missing, the result is null. If only one is present, it is
            // returned unchanged and "value" is ignored.
            if (a == null) return b;
            if (b == null) return a;

            // Combina outputs matemáticos simples
            int combinedBase = a.baseHeight + b.baseHeight + (int) value;
            float combinedScale = a.heightScale + b.heightScale;
            return new DefaultNodeProcessors.ShapeData(a.noise, combinedBase, combinedScale);
        };
    }

    private static NodeProcessor createPassthroughProcessor() {
        return (node, inputs, ctx) -> {
            // Passa o primeiro input diretamente
            if (inputs.isEmpty()) return null;
            // Which input counts as first follows the iteration order of the inputs map, so with
            // several inputs the result depends on that map's ordering.
            return inputs.values().iterator().next();
        };
    }

    // --- Parsers de string para enums ---

    private static DecorationConfig.PlacementMode parsePlacementMode(String str) {
        // Input is upper-cased and then trimmed, so " vein " matches VEIN. The same pattern, with
        // its own default, is used for the layer-condition and rotation parsers below.
        if (str == null || str.isEmpty()) return DecorationConfig.PlacementMode.SCATTER;
        try {
            return DecorationConfig.PlacementMode.valueOf(str.toUpperCase().trim());
        } catch (IllegalArgumentException e) {
            return DecorationConfig.PlacementMode.SCATTER;
        }
    }

    private static LayerBlock.LayerCondition parseLayerCondition(String str) {
        if (str == null || str.isEmpty()) return LayerBlock.LayerCondition.ALWAYS;
        try {
            return LayerBlock.LayerCondition.valueOf(str.toUpperCase().trim());
        } catch (IllegalArgumentException e) {
            return LayerBlock.LayerCondition.ALWAYS;
        }
    }

    private static StructureConfig.RotationMode parseRotationMode(String str) {
        // An empty string or an unknown name gives RotationMode.NONE, the same as the structure
        // template's default.
        if (str == null || str.isEmpty()) return StructureConfig.RotationMode.NONE;
        try {
            return StructureConfig.RotationMode.valueOf(str.toUpperCase().trim());
        } catch (IllegalArgumentException e) {
            return StructureConfig.RotationMode.NONE;
        }
    }

    private static String[] parseStringArray(String str) {
        // Returns null instead of an empty array for null, blank or all-empty input. For example,
        // "a, b,,c" gives [a, b, c], and " , , " gives null. Callers must therefore handle null.
        if (str == null || str.trim().isEmpty()) return null;
        String[] parts = str.split(",");
        List<String> result = new ArrayList<>();
        for (String part : parts) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result.isEmpty() ? null : result.toArray(new String[0]);
    }
}
