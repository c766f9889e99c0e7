/*
 * Generates chunks from the built-in presets, from cave variants and from a two-climate bundle,
 * then reads the RLE columns back block by block. Each generate call selects a preset and starts a
 * fresh server with the same seed, so runs differ only in preset and chunk. blockAt offsets y by
 * the minY of whichever preset is current. Reading a result from an earlier run is therefore
 * correct only when the presets share a minY, as the cave variants do, since none of them sets it.
 */
package com.allenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allenix.api.AlleNixAPI;
import com.allenix.config.BiomeConfig;
import com.allenix.config.CaveConfig;
import com.allenix.config.TerrainPreset;
import com.allenix.generator.BlockResolver;
import com.allenix.generator.ColumnData;
import com.allenix.generator.RLEColumn;
import com.allenix.phase.ChunkGenResult;
import com.allenix.phase.GenerationPhase;

import example.ExampleServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Built-in presets, caves and biomes: what each preset generates for a chunk. */
class PresetTerrainTest {

    /**
     * Fixed seed so that each preset's terrain is the same on every run.
     */
    private static final long SEED = 2024L;

    /** Starts a server on the preset and answers the chunk generated up to the phase. */
    private static ChunkGenResult generate(String preset, int chunkX, int chunkZ, GenerationPhase phase) {
        assertTrue(AlleNixAPI.setDefaultPreset(preset));
        ExampleServer server = ExampleServer.start(SEED);
        ChunkGenResult result = AlleNixAPI.requestGeneration(chunkX, chunkZ, phase, AlleNixAPI.GenPriority.PLAYER_NEAR);
        // A P0 request waits for base terrain, and a request for any later phase waits for P1; 500
        // is the limit passed to tickUntil.
        assertTrue(server.tickUntil(() -> phase == GenerationPhase.P0_BASE_TERRAIN ? result.isP0Complete()
                : result.isP1Complete(), 500));
        return result;
    }

    private static int blockAt(ChunkGenResult result, int column, int y) {
        // RLE columns store blocks counting up from minY, so y is resolved against the active
        // preset's minY.
        return result.getColumns()[column].getBlockAt(y, AlleNix.getInstance().getTerrainGenerator().getPreset().getMinY());
    }

    @Test
    void eachBuiltInPresetGeneratesItsOwnTerrain(@TempDir Path game) {
        ExampleServer.launch(game);
        int sand = BlockResolver.resolveId("minecraft:sand");

        ChunkGenResult flat = generate("flat", 3, -7, GenerationPhase.P0_BASE_TERRAIN);
        // 256 columns, 16 by 16; flat puts every surface at 64, so the top block at y 63 must be
        // grass.
        for (int i = 0; i < 256; i++) {
            assertEquals(64, flat.getColumnData()[i].surfaceHeight());
            assertEquals(BlockResolver.GRASS, blockAt(flat, i, 63));
        }

        Set<Integer> classicHeights = new HashSet<>();
        ChunkGenResult classic = generate("classic", 3, -7, GenerationPhase.P0_BASE_TERRAIN);
        for (ColumnData c : classic.getColumnData()) classicHeights.add(c.surfaceHeight());
        // More than one distinct height shows that classic terrain varies even within one chunk.
        assertTrue(classicHeights.size() > 1);

        ChunkGenResult wasteland = generate("wasteland", 3, -7, GenerationPhase.P0_BASE_TERRAIN);
        for (int i = 0; i < 256; i++) {
            int surface = wasteland.getColumnData()[i].surfaceHeight();
            // The surface height is the first y above the solid column, so surface - 1 is the top
            // block, which is sand in wasteland.
            assertEquals(sand, blockAt(wasteland, i, surface - 1));
            // The test expects water directly above any surface below y 40 and air above any
            // other.
            assertEquals(surface < 40 ? BlockResolver.WATER : BlockResolver.AIR, blockAt(wasteland, i, surface));
        }

        int emptyColumns = 0;
        int islandColumns = 0;
        for (RLEColumn column : generate("floating", 36, 0, GenerationPhase.P0_BASE_TERRAIN).getColumns()) {
            // getSurfaceHeight is given 0 as the minY, and an answer of 0 counts as an empty
            // column, so chunk (36, 0) must hold both open sky and island.
            if (column.getSurfaceHeight(0) == 0) emptyColumns++;
            else islandColumns++;
        }
        assertTrue(emptyColumns > 0 && islandColumns > 0, emptyColumns + " empty, " + islandColumns + " islands");

        ChunkGenResult abyss = generate("abyss", 3, -7, GenerationPhase.P0_BASE_TERRAIN);
        int caveAir = 0;
        for (int i = 0; i < 256; i++) {
            // Scans from y -235 up to 8 blocks under the surface, so only air inside the solid
            // ground counts as cave.
            for (int y = -235; y < abyss.getColumnData()[i].surfaceHeight() - 8; y++) {
                if (blockAt(abyss, i, y) == BlockResolver.AIR) caveAir++;
            }
            // Every column must have bedrock at y -256.
            assertEquals(BlockResolver.BEDROCK, blockAt(abyss, i, -256));
        }
        assertTrue(caveAir > 0);
    }

    @Test
    void cavesCarveAirOnlyBetweenFloorAndCeilingInAllowedBiomes(@TempDir Path game) {
        ExampleServer.launch(game);
        CaveConfig noise = CaveConfig.builder("noise").threshold(0.2f).minY(-40).maxY(40)
                .ceilingHeight(6).floorHeight(4).build();
        CaveConfig worm = CaveConfig.builder("worm").wormLength(3).wormRadius(3).minY(-40).maxY(40)
                .ceilingHeight(6).floorHeight(4).build();
        CaveConfig elsewhere = CaveConfig.builder("elsewhere").threshold(0.2f).minY(-40).maxY(40)
                .addBiomeFilter("desert").build();
        // Variant 0 has no caves and serves as the baseline; 1 is a noise cave, 2 a worm cave, and
        // 3 a noise cave filtered to desert, which this preset never produces.
        CaveConfig[][] variants = {{}, {noise}, {worm}, {elsewhere}};
        ChunkGenResult[] results = new ChunkGenResult[variants.length];
        for (int v = 0; v < variants.length; v++) {
            // A sea level of -64 keeps water out, so any difference from the baseline can only be
            // carving; a single plains biome covers every column.
            TerrainPreset.Builder preset = TerrainPreset.builder("caves" + v).seaLevel(-64)
                    .addLayer("minecraft:stone", 0).addBiome(BiomeConfig.of("plains", "minecraft:plains", 0, 0, 1));
            for (CaveConfig cave : variants[v]) preset.addCave(cave);
            AlleNixAPI.registerPreset(preset.build());
            results[v] = generate("caves" + v, 1, 1, GenerationPhase.P0_BASE_TERRAIN);
        }

        for (int v = 1; v < variants.length; v++) {
            int carved = 0;
            for (int i = 0; i < 256; i++) {
                int surface = results[0].getColumnData()[i].surfaceHeight();
                assertEquals("plains", results[v].getColumnData()[i].biomeName());
                for (int y = -64; y < 256; y++) {
                    int before = blockAt(results[0], i, y);
                    int after = blockAt(results[v], i, y);
                    if (before == after) continue;
                    carved++;
                    assertEquals(BlockResolver.AIR, after);
                    // Carving must stay floorHeight above the cave minY (-40 + 4 = -36) and
                    // ceilingHeight under the surface; with a surface at 70, y 63 is the highest
                    // allowed.
                    assertTrue(y >= -40 + 4 && y < surface - 6, "carved at y " + y + ", surface " + surface);
                }
            }
            // Variants 1 and 2 must carve something, while variant 3's filter excludes plains, so
            // nothing may change.
            if (v < 3) assertTrue(carved > 0, variants[v][0].getName());
            else assertEquals(0, carved);
        }

        // The same worm preset on the neighbouring chunk (2, 1) must not repeat chunk (1, 1)'s air
        // pattern.
        ChunkGenResult wormNextDoor = generate("caves2", 2, 1, GenerationPhase.P0_BASE_TERRAIN);
        assertNotEquals(airUnderSurface(results[2]), airUnderSurface(wormNextDoor));
    }

    /** Column index and y of each air block under the surface. */
    private static Set<List<Integer>> airUnderSurface(ChunkGenResult result) {
        // Lists of index and y compare by value, so two sets are equal only when exactly the same
        // positions are air.
        Set<List<Integer>> air = new HashSet<>();
        for (int i = 0; i < 256; i++) {
            for (int y = -64; y < result.getColumnData()[i].surfaceHeight(); y++) {
                if (blockAt(result, i, y) == BlockResolver.AIR) air.add(List.of(i, y));
            }
        }
        return air;
    }

    @Test
    void eachColumnTakesTheNearestBiomeWithItsLayersAndDecoration(@TempDir Path game) throws Exception {
        Path config = Files.createDirectories(game.resolve("config/allenix"));
        // Two biomes split by temperature: frost, a custom cold-biome node built on the biome
        // template, gets a snow top layer and ice decoration, while meadow gets only gravel
        // decoration.
        Files.writeString(config.resolve("climates.json"), """
                {"format": "lightning-terrain-bundle", "customNodes": {"cold-biome": {"template": "biome"}}, "graph": {
                  "nodes": [{"id": "out", "type": "output", "params": {"name": "climates", "seaLevel": -64}},
                            {"id": "frost", "type": "cold-biome", "params": {"name": "frost", "temperature": -1}},
                            {"id": "meadow", "type": "biome-simple", "params": {"name": "meadow", "temperature": 1}},
                            {"id": "snow", "type": "biome-layer", "params": {"topBlock": "minecraft:snow_block"}},
                            {"id": "ice", "type": "decor-ore", "params": {"name": "ice", "block": "minecraft:ice",
                               "onSurfaceOnly": true, "triesPerChunk": 40, "minHeight": -64, "maxHeight": 256}},
                            {"id": "gravel", "type": "decor-ore", "params": {"name": "gravel", "block": "minecraft:gravel",
                               "onSurfaceOnly": true, "triesPerChunk": 40, "minHeight": -64, "maxHeight": 256}}],
                  "connections": [
                    {"fromNode": "frost", "fromPort": "out", "toNode": "out", "toPort": "biomes"},
                    {"fromNode": "meadow", "fromPort": "out", "toNode": "out", "toPort": "biomes"},
                    {"fromNode": "snow", "fromPort": "out", "toNode": "frost", "toPort": "layers"},
                    {"fromNode": "ice", "fromPort": "out", "toNode": "frost", "toPort": "decor"},
                    {"fromNode": "gravel", "fromPort": "out", "toNode": "meadow", "toPort": "decor"}]}}
                """);
        ExampleServer.launch(game);
        int ice = BlockResolver.resolveId("minecraft:ice");

        Set<String> seen = new HashSet<>();
        Set<Integer> placed = new HashSet<>();
        // Chunks 25 apart, 400 blocks, across x 0 to 175 are sampled so that both climates turn
        // up.
        for (int chunkX = 0; chunkX < 200; chunkX += 25) {
            ChunkGenResult result = generate("climates", chunkX, 0, GenerationPhase.P1_SURFACE_DECOR);
            for (int i = 0; i < 256; i++) {
                ColumnData column = result.getColumnData()[i];
                float temperature = AlleNix.getInstance().getTerrainGenerator().getBiomeMapper()
                        .getClimateValues(chunkX * 16 + i / 16, i % 16)[0];
                // A negative temperature must pick frost and any other must pick meadow, matching
                // their settings of -1 and 1.
                assertEquals(temperature < 0 ? "frost" : "meadow", column.biomeName());
                seen.add(column.biomeName());
                int top = blockAt(result, i, column.surfaceHeight() - 1);
                // Frost columns are topped by the snow layer, and meadow columns are topped by
                // grass.
                assertEquals(temperature < 0 ? BlockResolver.SNOW : BlockResolver.GRASS, top);
            }
            for (ChunkGenResult.PlacementEntry p : result.getP1Placements()) {
                // Each placement must sit in a column of the biome that owns its decoration, at
                // the surface y, since onSurfaceOnly is set.
                ColumnData column = result.getColumnData()[p.x() * 16 + p.z()];
                assertEquals(p.blockId() == ice ? "frost" : "meadow", column.biomeName());
                assertEquals(column.surfaceHeight(), p.y());
                placed.add(p.blockId());
            }
        }
        assertEquals(Set.of("frost", "meadow"), seen);
        // Across the sampled chunks, both decorations must have been placed at least once.
        assertEquals(Set.of(ice, BlockResolver.GRAVEL), placed);
    }
}
