/*
 * Launches the mod into a temporary game directory and checks what it does with the config folder.
 * Without a folder, launch creates one, registers the built-in node types and logs the built-in
 * preset names. With bundle files present, it loads the files in the bundle format, skips other
 * formats by name and counts files that fail to parse. Each outcome is read from the processor
 * registry, the preset table or the captured log.
 */
package com.allenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allenix.api.NodeProcessorRegistry;
import com.allenix.config.TerrainPreset;
import com.allenix.config.TerrainPresets;

import example.ExampleServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mod loading and terrain bundles. */
class ModLoadingTest {

    @Test
    void loadingWithoutConfigFolderRegistersProcessorsAndCreatesIt(@TempDir Path game) {
        // The log is captured only around launch, so output from later steps cannot satisfy the
        // checks.
        String log = TestSupport.logOf(() -> ExampleServer.launch(game));

        assertTrue(Files.isDirectory(game.resolve("config/allenix")));
        for (String type : new String[] {"noise-fbm", "shape-height", "layer-stack", "decor-ore", "math-add",
                "biome-simple", "structure-place", "cave-carver"}) {
            assertTrue(NodeProcessorRegistry.isRegistered(type), type);
        }
        for (String preset : new String[] {"classic", "floating", "wasteland", "abyss", "flat"}) {
            // (?s) lets .* span lines, [^\n]* keeps the name on the same line as the label, and \b
            // stops it matching inside a longer word.
            assertTrue(log.matches("(?s).*Built-in presets: [^\\n]*\\b" + preset + "\\b.*"), preset);
        }
    }

    @Test
    void bundlesAreLoadedOtherFormatsSkippedAndBrokenFilesCounted(@TempDir Path game) throws Exception {
        Path config = Files.createDirectories(game.resolve("config/allenix"));
        // customNodes declares sand-layers as a new node type built on the layer template, and the
        // graph then uses it like a built-in type.
        Files.writeString(config.resolve("dunes.json"), """
                {"format": "lightning-terrain-bundle",
                 "customNodes": {"sand-layers": {"template": "layer"}},
                 "graph": {"nodes": [
                     {"id": "out", "type": "output", "params": {"name": "dunes", "minY": 0, "seaLevel": 20}},
                     {"id": "l", "type": "sand-layers", "params": {"topBlock": "minecraft:sand", "topDepth": 3}}],
                   "connections": [{"fromNode": "l", "fromPort": "out", "toNode": "out", "toPort": "layers"}]}}
                """);
        // Valid JSON in a different format: it must be skipped, and its preset name must never be
        // registered.
        Files.writeString(config.resolve("other.json"), """
                {"format": "something-else",
                 "graph": {"nodes": [{"id": "out", "type": "output", "params": {"name": "ignored"}}]}}
                """);
        // Truncated JSON, so parsing fails and the file is counted as a failure.
        Files.writeString(config.resolve("broken.json"), "{\"format\": \"lightning-terrain-bundle\", \"graph\": [");

        String log = TestSupport.logOf(() -> ExampleServer.launch(game));

        assertTrue(NodeProcessorRegistry.isRegistered("sand-layers"));
        TerrainPreset dunes = TerrainPresets.get("dunes");
        assertEquals(0, dunes.getMinY());
        assertEquals(20, dunes.getSeaLevel());
        assertEquals("minecraft:sand", dunes.getLayers()[0].blockName());
        assertEquals(3, dunes.getLayers()[0].depth());
        assertFalse(TerrainPresets.exists("ignored"));
        assertTrue(log.contains("Skipping other.json"));
        assertTrue(log.contains("Failed to load: " + config.resolve("broken.json")));
        // Only broken.json counts as failed; other.json is skipped without counting as a failure,
        // and only dunes adds a preset.
        assertTrue(log.contains("1 config file(s) failed to load"));
        assertTrue(log.contains("Loaded 1 custom presets from config files"));
    }
}
