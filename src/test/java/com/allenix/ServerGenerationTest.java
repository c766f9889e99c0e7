/*
 * Runs the mod on ExampleServer instances in a fresh temporary game directory each time. Each test
 * starts a server with a seed, loads chunks and ticks until generation finishes. It then inspects
 * the level's chunks, the generated results, the relight list, the packets sent to the player, and
 * the NBT cache on disk. The cases cover writing base terrain into loaded chunks, the per-tick
 * write budget, ore and feature decorations, structures on a spacing grid, a second server in the
 * same game, and stopping.
 */
package com.allenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allenix.api.AlleNixAPI;
import com.allenix.cache.TerrainNbtStorage;
import com.allenix.config.DecorationConfig;
import com.allenix.config.TerrainPreset;
import com.allenix.core.SharedThreadPool;
import com.allenix.generator.BlockResolver;
import com.allenix.phase.ChunkGenResult;
import com.allenix.phase.GenerationPhase;
import com.allenix.phase.PhasedGenerator;

import example.ExampleServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server start, chunk terrain, decorations, structures and server stop. */
class ServerGenerationTest {

    @Test
    void startedServerWritesLoadedChunkAndThenAsksForP1(@TempDir Path game) {
        ExampleServer.launch(game);
        AlleNixAPI.setDefaultPreset("flat");
        ExampleServer server = ExampleServer.start(1234L);
        AlleNix mod = AlleNix.getInstance();
        // The start seed must reach both the mod and its terrain generator.
        assertEquals(1234L, mod.getWorldSeed());
        assertEquals(1234L, mod.getTerrainGenerator().getSeed());
        assertEquals("flat", mod.getTerrainGenerator().getPreset().getName());

        LevelChunk chunk = server.load(2, -3);
        // The chunk turning unsaved is taken as the sign that its P0 blocks have been written.
        assertTrue(server.tickUntil(chunk::isUnsaved, 1000));

        ChunkGenResult result = ExampleServer.result(2, -3);
        for (int i = 0; i < 256; i++) assertColumnWritten(chunk, result, i);
        // World x 37 and z -40 lie inside chunk (2, -3); its column is probed at five heights,
        // from the bottom up past the flat surface at 64.
        assertSame(Blocks.f_50752_.m_49966_(), chunk.m_8055_(new BlockPos(37, -64, -40)));
        assertSame(Blocks.f_50069_.m_49966_(), chunk.m_8055_(new BlockPos(37, 60, -40)));
        assertSame(Blocks.f_50493_.m_49966_(), chunk.m_8055_(new BlockPos(37, 62, -40)));
        assertSame(Blocks.f_50440_.m_49966_(), chunk.m_8055_(new BlockPos(37, 63, -40)));
        assertSame(Blocks.f_50016_.m_49966_(), chunk.m_8055_(new BlockPos(37, 64, -40)));

        // After writing, the chunk is relit once and sent to the player once.
        assertEquals(List.of(chunk.m_7697_()), server.level.m_7726_().m_7827_().relit);
        assertEquals(List.of(chunk.m_7697_()), server.player.f_8906_.sent.stream()
                .map(p -> ((ClientboundLevelChunkWithLightPacket) p).pos).toList());
        // P1 must then complete without any further request.
        assertTrue(server.tickUntil(result::isP1Complete, 500));

        // the same chunk of another dimension leaves this level's chunk as it stands
        BlockPos built = new BlockPos(37, 10, -40);
        // A block set by hand reveals whether a later rewrite replaces this chunk.
        chunk.m_6978_(built, Blocks.f_50126_.m_49966_(), false);
        // A load event for the same coordinates on a separate ServerLevel must neither relight nor
        // rewrite this level's chunk.
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(new ServerLevel(1234L).m_6325_(2, -3)));
        // Waits a limit of 50 for a second relight that must never come.
        assertFalse(server.tickUntil(() -> server.level.m_7726_().m_7827_().relit.size() > 1, 50));
        assertSame(Blocks.f_50126_.m_49966_(), chunk.m_8055_(built));
    }

    @Test
    void writeBudgetGrowsWhileTicksAreShortAtTheFullTickRate(@TempDir Path game) throws Exception {
        ExampleServer.launch(game);
        // A base height of 200 with no variation makes every column tall, so one chunk holds more
        // blocks than a single tick writes.
        AlleNixAPI.registerPreset(TerrainPreset.builder("tall").baseHeight(200).heightScale(0.0f)
                .addLayer("minecraft:stone", 0).build());
        AlleNixAPI.setDefaultPreset("tall");
        ExampleServer server = ExampleServer.start(4L);
        LevelChunk chunk = server.load(0, 0);
        // Waits up to about 5 seconds for P0 without ticking, so no blocks are written yet.
        for (int i = 0; i < 500 && !ExampleServer.result(0, 0).isP0Complete(); i++) Thread.sleep(10);

        for (int tick = 0; tick < 2; tick++) {
            server.tickUntil(() -> false, 1);
            Thread.sleep(50); // ticks 60 ms apart, each of them short
        }
        // Two short ticks write 26,000 and then 28,000 blocks, so the second tick's budget must be
        // larger than the first.
        assertEquals(26_000 + 28_000, chunk.blockCounts().values().stream().mapToInt(Integer::intValue).sum());
    }

    /** Column {@code i} of the chunk holds, from y -64 to 255, the blocks of the result's RLE column. */
    private static void assertColumnWritten(LevelChunk chunk, ChunkGenResult result, int i) {
        // 320 ids cover y -64 to 255, with each id stored at index y + 64.
        int[] ids = new int[320];
        result.getColumns()[i].expand(ids, -64, 256);
        // Column i maps to local x i / 16 and z i % 16, the same x * 16 + z order the results use.
        int x = chunk.m_7697_().f_45578_ * 16 + i / 16, z = chunk.m_7697_().f_45579_ * 16 + i % 16;
        for (int y = -64; y < 256; y++) {
            assertSame(BlockResolver.getState(ids[y + 64]), chunk.m_8055_(new BlockPos(x, y, z)));
        }
    }

    @Test
    void oreVeinsArePlacedInsideTheirOwnChunk(@TempDir Path game) {
        ExampleServer.launch(game);
        AlleNixAPI.setDefaultPreset("classic");
        ExampleServer server = ExampleServer.start(1L);
        LevelChunk chunk = server.load(5, -3);
        // Waits until decorations are placed in chunk (5, -3) before counting ore blocks.
        assertTrue(server.tickUntil(() -> ExampleServer.placed(5, -3), 2000));

        Map<String, Integer> counts = chunk.blockCounts();
        assertTrue(counts.getOrDefault("minecraft:coal_ore", 0) > 0, counts.toString());
        assertTrue(counts.getOrDefault("minecraft:iron_ore", 0) > 0, counts.toString());
        assertFalse(server.level.m_7232_(0, 0));
    }

    @Test
    void neighbouringChunksGetTheirOreAtDifferentPlaces(@TempDir Path game) {
        ExampleServer.launch(game);
        AlleNixAPI.registerPreset(TerrainPreset.builder("level").baseHeight(64).heightScale(0.0f)
                .addLayer("minecraft:stone", 0)
                .addDecoration(DecorationConfig.ore("coal", 20.0f, 5, 128, "minecraft:coal_ore"))
                .addDecoration(DecorationConfig.ore("iron", 10.0f, 5, 40, "minecraft:iron_ore"))
                .build());
        AlleNixAPI.setDefaultPreset("level");
        ExampleServer server = ExampleServer.start(7L);
        server.load(0, 0);
        server.load(1, 0);
        assertTrue(server.tickUntil(() -> ExampleServer.placed(0, 0) && ExampleServer.placed(1, 0), 2000));

        assertTrue(ExampleServer.result(0, 0).getP1Placements().length > 0);
        // Wrapping the arrays in lists compares them element by element, so neighbouring chunks
        // must get different placement lists.
        assertNotEquals(List.of(ExampleServer.result(0, 0).getP1Placements()),
                List.of(ExampleServer.result(1, 0).getP1Placements()));
        assertTrue(server.level.m_6325_(0, 0).blockCounts().containsKey("minecraft:iron_ore")); // under ground at 64
    }

    @Test
    void featureDecorationsArePlacedFromTheLevelsFeatureRegistry(@TempDir Path game) {
        ExampleServer.launch(game);
        AlleNixAPI.registerPreset(TerrainPreset.builder("featured")
                .addLayer("minecraft:stone", 0)
                .addDecoration(DecorationConfig.feature("unknown", "allenix:no_such_feature", 1.0f, 100, 101))
                .addDecoration(DecorationConfig.feature("ice", "allenix:ice_spot", 1.0f, 100, 101))
                .build());
        AlleNixAPI.setDefaultPreset("featured");
        ExampleServer server = ExampleServer.start(5L);
        // The feature is registered after start but before the chunk loads, so it must be looked
        // up when decorations are placed.
        server.level.m_9598_().m_255025_(Registries.f_256911_)
                .register("allenix:ice_spot", new ConfiguredFeature<>(Blocks.f_50126_.m_49966_()));

        LevelChunk chunk = server.load(-4, 6);
        assertTrue(server.tickUntil(() -> ExampleServer.placed(-4, 6), 2000));

        assertEquals(1, chunk.blockCounts().get("minecraft:ice"));
        assertFalse(server.level.m_7232_(0, 0));
    }

    @Test
    void structuresStandWhereTheirSpacingGridPutsThemAndFollowTheirRules(@TempDir Path game) throws Exception {
        Path config = Files.createDirectories(game.resolve("config/allenix/structures")).getParent();
        // Each row holds a name, a block and extra JSON appended to that structure's node; every
        // structure is a three-block tower except wall.
        String[][] structures = {
                {"tower", "minecraft:gravel", ""},
                {"low", "minecraft:snow_block", ", \"maxHeight\": 0"},
                {"banned", "minecraft:ice", ", \"biomeBlacklist\": \"plains\""},
                {"ruined", "minecraft:sand", ", \"integrity\": 0"},
                {"wall", "minecraft:coal_ore", ""}};
        StringBuilder nodes = new StringBuilder();
        StringBuilder connections = new StringBuilder();
        for (String[] s : structures) {
            // The wall is 17 blocks long, one more than a chunk's width, so it must cross into the
            // next chunk.
            Files.writeString(config.resolve("structures/" + s[0] + ".json"), s[0].equals("wall")
                    ? "{\"size\": [17, 1, 1], \"palette\": [\"" + s[1] + "\"], \"blocks\": [" + IntStream.range(0, 17)
                            .mapToObj(x -> "[" + x + ", 0, 0, 0]").collect(Collectors.joining(", ")) + "]}"
                    : "{\"size\": [1, 3, 1], \"palette\": [\"" + s[1] + "\"], \"blocks\": [[0, 0, 0, 0], [0, 1, 0, 0], [0, 2, 0, 0]]}");
            nodes.append(",{\"id\": \"").append(s[0]).append("\", \"type\": \"structure-place\", \"params\": {\"name\": \"")
                    .append(s[0]).append("\", \"structureFile\": \"").append(s[0])
                    .append(".json\", \"spacing\": 2, \"separation\": 1").append(s[2]).append("}}");
            connections.append(",{\"fromNode\": \"").append(s[0])
                    .append("\", \"fromPort\": \"out\", \"toNode\": \"out\", \"toPort\": \"structures\"}");
        }
        // The built node and connection strings each begin with a comma, so they append directly
        // after the first entries in the template.
        Files.writeString(config.resolve("towers.json"), """
                {"format": "lightning-terrain-bundle", "graph": {
                  "nodes": [{"id": "out", "type": "output", "params": {"name": "towers", "seaLevel": -64}},
                            {"id": "plains", "type": "biome-simple", "params": {"name": "plains"}}%s],
                  "connections": [{"fromNode": "plains", "fromPort": "out", "toNode": "out", "toPort": "biomes"}%s]}}
                """.formatted(nodes, connections));
        ExampleServer.launch(game);
        assertTrue(AlleNixAPI.setDefaultPreset("towers"));
        ExampleServer server = ExampleServer.start(3L);

        List<ChunkPos> chunks = List.of(new ChunkPos(0, 0), new ChunkPos(1, 0), new ChunkPos(0, 1), new ChunkPos(1, 1));
        for (ChunkPos p : chunks) server.load(p.f_45578_, p.f_45579_);
        // All four chunks must be decorated before P2 is requested.
        assertTrue(server.tickUntil(() -> chunks.stream().allMatch(p -> ExampleServer.placed(p.f_45578_, p.f_45579_)), 2000));
        for (ChunkPos p : chunks) {
            AlleNixAPI.requestGeneration(p.f_45578_, p.f_45579_, GenerationPhase.P2_LARGE_STRUCTURE,
                    AlleNixAPI.GenPriority.PLAYER_NEAR);
        }
        // Each request is complete once its chunk's structures are fully placed.
        assertTrue(server.tickUntil(() -> chunks.stream().allMatch(p -> ExampleServer.result(p.f_45578_, p.f_45579_)
                .isP2FullyPlaced()), 2000));

        for (ChunkPos p : chunks) {
            Map<String, Integer> counts = server.level.m_6325_(p.f_45578_, p.f_45579_).blockCounts();
            // Only chunk (1, 1) gets the three-block gravel tower; the spacing grid picks that one
            // chunk of the four.
            assertEquals(p.equals(new ChunkPos(1, 1)) ? 3 : 0, counts.getOrDefault("minecraft:gravel", 0), p.toString());
            // low breaks its maxHeight of 0, banned is blacklisted in plains, and ruined has
            // integrity 0, so none of their blocks may appear.
            assertFalse(counts.containsKey("minecraft:snow_block") || counts.containsKey("minecraft:ice")
                    || counts.containsKey("minecraft:sand"), counts.toString());
        }
        // the wall anchored in (1, 1) reaches into the chunk beside it
        assertEquals(17, IntStream.rangeClosed(0, 2).map(x -> server.level.m_6325_(x, 1).blockCounts()
                .getOrDefault("minecraft:coal_ore", 0)).sum());
    }

    @Test
    void secondServerInTheSameGameWritesAndCachesItsOwnWorld(@TempDir Path game) {
        ExampleServer.launch(game);
        ExampleServer first = ExampleServer.start(1L);
        // The first server must write chunk (0, 0) before it stops.
        assertTrue(first.tickUntil(first.load(0, 0)::isUnsaved, 1000));
        first.stop();

        // A second server with another seed must write its own chunk rather than keep the first
        // world's.
        ExampleServer second = ExampleServer.start(2L);
        LevelChunk chunk = second.load(0, 0);
        assertTrue(second.tickUntil(chunk::isUnsaved, 1000));
        assertColumnWritten(chunk, ExampleServer.result(0, 0), 0);
        // Storage opened for seed 2 finds the chunk only when the second server saved it under its
        // own seed.
        TerrainNbtStorage disk = new TerrainNbtStorage(game.resolve("allenix"), 2L);
        assertTrue(second.tickUntil(() -> disk.tryLoad(0, 0) != null, 500));
    }

    @Test
    void stoppingClearsTheCacheAndShutsThePoolDown(@TempDir Path game) throws Exception {
        ExampleServer.launch(game);
        ExampleServer server = ExampleServer.start(9L);
        server.load(0, 0); // sets the disk cache up
        for (int x = 1; x < 64; x++) {
            // 63 background requests plus the loaded chunk make 64 cached chunks, the count
            // checked in the stop log.
            AlleNixAPI.requestGeneration(x, 0, GenerationPhase.P0_BASE_TERRAIN, AlleNixAPI.GenPriority.BACKGROUND);
        }
        PhasedGenerator generator = AlleNix.getInstance().getPhasedGenerator();
        // Polls for up to about 30 seconds until no generation worker is active.
        for (int i = 0; i < 3000 && generator.getActiveWorkerCount() > 0; i++) {
            Thread.sleep(10); // the saves wait behind the generation, on the same pool
        }
        // Fetched before stop, so the test checks the very pool that stop shuts down.
        ExecutorService pool = SharedThreadPool.getExecutor();

        String log = TestSupport.logOf(server::stop);

        assertTrue(log.contains("Cache size: 64 chunks"), log);
        // Stopping empties the in-memory cache.
        assertEquals(0, AlleNix.getInstance().getCache().size());
        assertTrue(pool.isShutdown());
        TerrainNbtStorage disk = new TerrainNbtStorage(game.resolve("allenix"), 9L);
        // Every chunk, checked from the last one requested down, must already be on disk when stop
        // returns.
        for (int x = 63; x >= 0; x--) assertNotNull(disk.tryLoad(x, 0), "chunk " + x + " saved before the stop ends");
    }
}
