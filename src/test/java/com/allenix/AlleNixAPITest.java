/*
 * Checks the public API across the server lifecycle and the node processor overrides. Before
 * start, generation requests throw, but presets can be registered and chosen as the default. After
 * start, column data comes back for generated chunks and requests at every priority complete. A
 * registered processor replaces the built-in one in graph compilation until it is unregistered.
 */
package com.allenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allenix.api.AlleNixAPI;
import com.allenix.api.NodeGraph;
import com.allenix.api.NodeGraphCompiler;
import com.allenix.config.LayerBlock;
import com.allenix.config.TerrainPreset;
import com.allenix.phase.ChunkGenResult;
import com.allenix.phase.GenerationPhase;

import example.ExampleServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The public API other mods call. */
class AlleNixAPITest {

    @Test
    void presetsColumnsAndRequestsBeforeAndAfterTheServerStarts(@TempDir Path game) {
        ExampleServer.launch(game);
        assertFalse(AlleNixAPI.isInitialized());
        // Generation needs a started server, so a request made before start must throw.
        assertThrows(IllegalStateException.class, () -> AlleNixAPI.requestGeneration(0, 0,
                GenerationPhase.P0_BASE_TERRAIN, AlleNixAPI.GenPriority.PLAYER_NEAR));
        // Choosing an unknown preset answers false rather than throwing.
        assertFalse(AlleNixAPI.setDefaultPreset("no-such-preset"));
        // heightScale 0 with baseHeight 90 gives a flat surface at 90, which the height check
        // below relies on.
        AlleNixAPI.registerPreset(TerrainPreset.builder("plateau").heightScale(0).baseHeight(90)
                .addLayer("minecraft:stone", 0).build());
        assertTrue(AlleNixAPI.setDefaultPreset("plateau"));

        ExampleServer server = ExampleServer.start(7L);
        assertTrue(AlleNixAPI.isInitialized());
        // Block (40, -20) lies in chunk (2, -2) at local x 8 and z 12; nothing has been generated
        // yet, so the answer is null.
        assertNull(AlleNixAPI.getColumnData(server.level, 40, -20));
        ChunkGenResult result = ExampleServer.result(2, -2);
        assertTrue(server.tickUntil(result::isP0Complete, 500));
        // Columns are indexed x * 16 + z, so local (8, 12) is index 140, and the API must return
        // that same object.
        assertSame(result.getColumnData()[8 * 16 + 12], AlleNixAPI.getColumnData(server.level, 40, -20));
        assertEquals(90, AlleNixAPI.getColumnData(server.level, 40, -20).surfaceHeight());

        List<ChunkGenResult> requested = new ArrayList<>();
        for (AlleNixAPI.GenPriority priority : AlleNixAPI.GenPriority.values()) {
            // chunkX is set to the priority's ordinal, so each result can be matched back to its
            // priority.
            requested.add(AlleNixAPI.requestGeneration(priority.ordinal(), 9, GenerationPhase.P0_BASE_TERRAIN, priority));
        }
        assertTrue(server.tickUntil(() -> requested.stream().allMatch(ChunkGenResult::isP0Complete), 500));
        assertEquals(List.of(0, 1, 2, 3), requested.stream().map(ChunkGenResult::chunkX).toList());
    }

    @Test
    void registeredProcessorOverridesTheDefaultUntilUnregistered(@TempDir Path game) {
        ExampleServer.launch(game);
        NodeGraph graph = new NodeGraph();
        TestSupport.node(graph, "out", "output");
        TestSupport.node(graph, "layers", "layer-stack", "topBlock", "minecraft:sand");
        TestSupport.connect(graph, "layers", "out", "layers");
        // With only the built-in processor, the node's topBlock parameter becomes the first layer.
        assertEquals("minecraft:sand", NodeGraphCompiler.compile(graph).getLayers()[0].blockName());

        // The lambda ignores the node's parameters, so gravel replaces sand while it is
        // registered.
        AlleNixAPI.registerNodeProcessor("layer-stack", (node, inputs, ctx) -> List.of(LayerBlock.of("minecraft:gravel", 2)));
        assertEquals("minecraft:gravel", NodeGraphCompiler.compile(graph).getLayers()[0].blockName());

        AlleNixAPI.unregisterNodeProcessor("layer-stack");
        assertFalse(AlleNixAPI.isNodeProcessorRegistered("layer-stack"));
        // After unregistering, the first compiled layer is stone, not the sand that the built-in
        // processor produced at the start.
        assertEquals("minecraft:stone", NodeGraphCompiler.compile(graph).getLayers()[0].blockName());
    }
}
