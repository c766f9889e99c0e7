/*
 * Unit tests for the rules beneath generation, mostly run without a server. They cover compiling
 * node graphs into presets, cave carver settings, layer conditions, structure config checks,
 * structure rotation, and RLE columns round-tripped through NBT. Each test that compiles a graph
 * first registers the default processors, because compilation looks node types up in the shared
 * static registry and the tests may run in any order.
 */
package com.allenix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allenix.api.DefaultNodeProcessors;
import com.allenix.api.NodeGraph;
import com.allenix.api.NodeGraphCompiler;
import com.allenix.api.NodeProcessorRegistry;
import com.allenix.config.CaveConfig;
import com.allenix.config.LayerBlock;
import com.allenix.config.LayerBlock.LayerCondition;
import com.allenix.config.StructureConfig;
import com.allenix.config.TerrainPreset;
import com.allenix.generator.BlockResolver;
import com.allenix.generator.ColumnData;
import com.allenix.generator.RLEColumn;
import com.allenix.generator.StructureGenerator;
import com.allenix.noise.FractalNoise;
import com.allenix.phase.ChunkGenResult.PlacementEntry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules beneath the generation: graph compilation, layer conditions, structure checks and rotation, RLE through NBT. */
class RulesTest {

    @Test
    void compilerRefusesGraphsWithoutOutputOrWithCyclesAndSkipsDisabledParts() {
        DefaultNodeProcessors.register();
        NodeGraph noOutput = new NodeGraph();
        TestSupport.node(noOutput, "layers", "layer-stack");
        // A graph with no output node is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> NodeGraphCompiler.compile(noOutput));

        NodeGraph cycle = new NodeGraph();
        TestSupport.node(cycle, "out", "output");
        TestSupport.node(cycle, "a", "shape-scale");
        TestSupport.node(cycle, "b", "shape-scale");
        // a feeds out, b feeds a and a feeds b, so a and b form a loop, which the compiler reports
        // with IllegalStateException.
        TestSupport.connect(cycle, "a", "out", "height");
        TestSupport.connect(cycle, "b", "a", "input");
        TestSupport.connect(cycle, "a", "b", "input");
        assertThrows(IllegalStateException.class, () -> NodeGraphCompiler.compile(cycle));

        NodeGraph graph = new NodeGraph();
        TestSupport.node(graph, "out", "output", "name", "parts", "minY", 0, "seaLevel", 30);
        // A disabled node and a disabled connection are both ignored: sand is off and gravel's
        // link is off, so no layer reaches the output and the single stone layer remains.
        TestSupport.node(graph, "sand", "layer-stack", "topBlock", "minecraft:sand").setDisabled(true);
        TestSupport.node(graph, "gravel", "layer-stack", "topBlock", "minecraft:gravel");
        TestSupport.node(graph, "noise", "noise-fbm");
        // The base height and scale pass through the shape node into the preset, which is checked
        // below as 70 and 12.
        TestSupport.node(graph, "height", "shape-height", "baseHeight", 70, "heightScale", 12);
        TestSupport.connect(graph, "sand", "out", "layers");
        TestSupport.connect(graph, "gravel", "out", "layers").setDisabled(true);
        TestSupport.connect(graph, "noise", "height", "noise");
        TestSupport.connect(graph, "height", "out", "height");
        var preset = NodeGraphCompiler.compile(graph);
        assertEquals("parts", preset.getName());
        assertEquals(0, preset.getMinY());
        assertEquals(30, preset.getSeaLevel());
        assertEquals(70, preset.getBaseHeight());
        assertEquals(12f, preset.getHeightScale());
        assertEquals(1, preset.getLayers().length);
        assertEquals("minecraft:stone", preset.getLayers()[0].blockName());
    }

    @Test
    void shapeNodesWithoutInputGiveNoShapeAndRidgedNoiseIsRidged() {
        DefaultNodeProcessors.register();
        NodeGraph graph = new NodeGraph();
        TestSupport.node(graph, "out", "output");
        TestSupport.node(graph, "island", "shape-island");
        TestSupport.node(graph, "scale", "shape-scale", "scale", 2);
        TestSupport.connect(graph, "scale", "island", "height");
        TestSupport.connect(graph, "island", "out", "height");
        TerrainPreset preset = NodeGraphCompiler.compile(graph);
        // With shape nodes but no noise, the preset keeps the builder's default base height and
        // island mode stays off.
        assertEquals(TerrainPreset.builder("defaults").addLayer("minecraft:stone", 0).build().getBaseHeight(),
                preset.getBaseHeight());
        assertFalse(preset.isIslandMode());

        FractalNoise ridged = (FractalNoise) NodeProcessorRegistry.get("noise-ridged")
                .process(TestSupport.node(graph, "ridges", "noise-ridged", "seed", 9), Map.of(), null);
        // Samples x = 0, 37, ... 185 at z = 3x; at every sample the ridged node's noise2D must
        // equal ridged2D.
        for (int x = 0; x < 200; x += 37) assertEquals(ridged.ridged2D(x, 3 * x), ridged.noise2D(x, 3 * x));
    }

    @Test
    void caveCarverNodeTakesItsNoiseNodesSettingsAndBiomeFilter() {
        DefaultNodeProcessors.register();
        NodeGraph graph = new NodeGraph();
        TestSupport.node(graph, "out", "output");
        TestSupport.node(graph, "noise", "noise-3d-fbm", "seed", 77, "frequency", 0.02, "octaves", 2);
        // biomeFilter is a comma-separated list; the space after the comma must not appear in the
        // names, giving plains and forest.
        TestSupport.node(graph, "cave", "cave-carver", "threshold", 0.4, "wormLength", 2, "biomeFilter", "plains, forest");
        TestSupport.connect(graph, "noise", "cave", "noise");
        TestSupport.connect(graph, "cave", "out", "caves");
        // The noise node's seed, frequency and octaves reach the cave config through the noise
        // port.
        CaveConfig cave = NodeGraphCompiler.compile(graph).getCaves().get(0);
        assertEquals(CaveConfig.NoiseType.FBM, cave.getNoiseType());
        assertEquals(77L, cave.getSeed());
        assertEquals(0.02f, cave.getFrequency());
        assertEquals(2, cave.getOctaves());
        assertEquals(0.4f, cave.getThreshold());
        // Setting wormLength turns on worm mode even though a threshold is also given.
        assertTrue(cave.isWormMode());
        assertEquals(Set.of("plains", "forest"), cave.getBiomeFilter());
        assertFalse(cave.isBiomeAllowed("desert"));
    }

    @Test
    void layerConditions() {
        // The arguments vary below as height, sea level, stone depth and biome; a layer with no
        // condition matches.
        assertTrue(LayerBlock.of("minecraft:sand", 2).conditionMet(100, 62, 0, null));
        LayerBlock underWater = LayerBlock.of("minecraft:gravel", 2, LayerCondition.WATER_ABOVE, null);
        assertTrue(underWater.conditionMet(50, 62, 0, null));
        // WATER_ABOVE needs the height below sea level: 50 passes, while 62 at sea level 62 fails.
        assertFalse(underWater.conditionMet(62, 62, 0, null));
        assertFalse(LayerBlock.of("minecraft:ice", 1, LayerCondition.WATER_BELOW, null).conditionMet(0, 62, 0, null));
        LayerBlock desert = LayerBlock.of("minecraft:sand", 3, LayerCondition.BIOME, "desert");
        assertTrue(desert.conditionMet(70, 62, 0, "desert"));
        assertFalse(desert.conditionMet(70, 62, 0, "plains"));
        // A BIOME condition with no biome name never matches, even against a null biome.
        assertFalse(LayerBlock.of("minecraft:sand", 3, LayerCondition.BIOME, null).conditionMet(70, 62, 0, null));
        LayerBlock deep = LayerBlock.of("minecraft:deepslate", 4, LayerCondition.STONE_DEPTH, "5");
        // STONE_DEPTH with the value 5 passes at depth 5 and fails at depth 4.
        assertTrue(deep.conditionMet(70, 62, 5, null));
        assertFalse(deep.conditionMet(70, 62, 4, null));
        // A value that is not a number makes the condition fail instead of throwing.
        assertFalse(LayerBlock.of("minecraft:deepslate", 4, LayerCondition.STONE_DEPTH, "deep").conditionMet(70, 62, 9, null));
    }

    @Test
    void structureConfigChecksSpacingIntegrityAndBiomes() {
        // Equal spacing and separation, and integrity outside 0 to 1, must all fail at build.
        assertThrows(IllegalStateException.class, () -> StructureConfig.builder("s", "s.json").spacing(8).separation(8).build());
        assertThrows(IllegalStateException.class, () -> StructureConfig.builder("s", "s.json").integrity(1.5f).build());
        assertThrows(IllegalStateException.class, () -> StructureConfig.builder("s", "s.json").integrity(-0.1f).build());

        StructureConfig anywhere = StructureConfig.of("s", "s.json", 16);
        // With no lists, every biome is allowed, including null.
        assertTrue(anywhere.isBiomeAllowed(null));
        assertTrue(anywhere.isBiomeAllowed("plains"));
        StructureConfig listed = StructureConfig.builder("s", "s.json").addBiomeWhitelist("plains")
                .addBiomeWhitelist("desert").addBiomeBlacklist("desert").minHeight(10).maxHeight(20).build();
        assertTrue(listed.isBiomeAllowed("plains"));
        assertFalse(listed.isBiomeAllowed("desert"));
        assertFalse(listed.isBiomeAllowed("forest"));
        assertFalse(listed.isBiomeAllowed(null));
        assertTrue(listed.isHeightValid(10) && listed.isHeightValid(20));
        // The height range 10 to 20 includes both ends.
        assertFalse(listed.isHeightValid(9) || listed.isHeightValid(21));
    }

    @Test
    void randomRotationTurnsStructuresAndNoneKeepsThem(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("wall.json"),
                "{\"size\": [3, 1, 1], \"palette\": [\"minecraft:gravel\"], \"blocks\": [[0,0,0,0], [1,0,0,0], [2,0,0,0]]}");
        ColumnData[] flat = new ColumnData[256];
        // The same ColumnData in all 256 slots makes every column identical, so placement depends
        // only on the grid and rotation.
        Arrays.fill(flat, new ColumnData(70, 4, 0, 0, 0, 0));
        Set<Boolean> alongX = new HashSet<>();
        for (StructureConfig.RotationMode mode : StructureConfig.RotationMode.values()) {
            StructureConfig wall = StructureConfig.builder("wall", "wall.json").spacing(2).separation(1).rotation(mode).build();
            alongX.clear();
            // Twelve odd chunk X values under spacing 2 and separation 1, and every call must
            // place something.
            for (int region = 0; region < 12; region++) {
                List<PlacementEntry> entries = StructureGenerator.generateStructures(
                        List.of(wall), flat, 2 * region + 1, 1, 11L, -64, null, dir);
                assertFalse(entries.isEmpty());
                // When all blocks share one z the wall runs along x; a turned wall spreads over
                // several z values.
                if (entries.size() > 1) alongX.add(entries.stream().map(PlacementEntry::z).distinct().count() == 1);
            }
            // NONE must keep every sample along x, while every other mode must turn at least one
            // of the twelve.
            assertEquals(mode == StructureConfig.RotationMode.NONE ? Set.of(true) : Set.of(true, false), alongX, mode.name());
        }
    }

    @Test
    void rleColumnSurvivesNbtAndMergesEqualRuns() {
        RLEColumn column = new RLEColumn();
        column.addRun(BlockResolver.BEDROCK, 3);
        column.addRun(BlockResolver.STONE, 10);
        column.addRun(BlockResolver.STONE, 5);
        column.addRun(BlockResolver.AIR, 12);
        // The two stone runs merge into a single run of 15, leaving 3 runs that cover 30 blocks.
        assertEquals(3, column.runCount());

        RLEColumn back = RLEColumn.fromNbt(column.toNbt());
        int[] expected = new int[30];
        int[] actual = new int[30];
        // Both columns expand 30 ids from minY -10 up to y 20, so the NBT copy must match the
        // original block for block.
        column.expand(expected, -10, 20);
        back.expand(actual, -10, 20);
        assertArrayEquals(expected, actual);
        // Bedrock covers y -10 to -8 and stone covers -7 to 7, so the first air, and the surface,
        // is at y 8.
        assertEquals(8, back.getSurfaceHeight(-10));
        assertEquals(BlockResolver.STONE, back.getBlockAt(7, -10));
    }
}
