/*
 * Static entry points into the terrain mod. Presets and node processors pass straight through to
 * their registries. Column lookups and generation requests go through the running AlleNix
 * singleton. getColumnData reads the chunk cache and, on a miss, queues base-terrain generation
 * and returns null, so callers must ask again later. requestGeneration maps the public priority
 * enum onto the generator's own enum before delegating.
 */
package com.allenix.api;

import com.allenix.AlleNix;
import com.allenix.config.TerrainPreset;
import com.allenix.config.TerrainPresets;
import com.allenix.generator.ColumnData;
import com.allenix.phase.ChunkGenResult;
import com.allenix.phase.GenerationPhase;
import com.allenix.phase.PhasedGenerator;

import net.minecraft.server.level.ServerLevel;

public final class AlleNixAPI {

    private AlleNixAPI() {}

    public static void registerPreset(TerrainPreset preset) {
        TerrainPresets.register(preset);
    }

    /**
     * Returns false and leaves the current default unchanged when no preset with that name has
     * been registered.
     */
    public static boolean setDefaultPreset(String name) {
        if (TerrainPresets.exists(name)) {
            TerrainPresets.setDefaultPreset(name);
            return true;
        }
        return false;
    }

    public static void registerNodeProcessor(String nodeType, NodeProcessor processor) {
        NodeProcessorRegistry.register(nodeType, processor);
    }

    public static void unregisterNodeProcessor(String nodeType) {
        NodeProcessorRegistry.unregister(nodeType);
    }

    public static boolean isNodeProcessorRegistered(String nodeType) {
        return NodeProcessorRegistry.isRegistered(nodeType);
    }

    /**
     * Returns null in four cases: the level or mod is absent, the chunk's P0 phase is unfinished,
     * or the result holds no column array. The level is only null-checked; the lookup itself
     * always uses the mod's cache.
     */
    public static ColumnData getColumnData(ServerLevel level, int x, int z) {
        if (level == null) return null;
        AlleNix mod = AlleNix.getInstance();
        if (mod == null || mod.getCache() == null) return null;

        // The arithmetic shift floors negative coordinates, and & 15 gives the matching local
        // offset. For example, x = -1 gives chunk -1 and local 15, and x = 17 gives chunk 1 and
        // local 1.
        int chunkX = x >> 4;
        int chunkZ = z >> 4;
        ChunkGenResult result = mod.getCache().get(chunkX, chunkZ);
        if (result == null || !result.isP0Complete()) {
            // Queues base-terrain generation but still returns null this call; a later call after
            // P0 completes returns the column.
            mod.generateChunk(chunkX, chunkZ, GenerationPhase.P0_BASE_TERRAIN);
            return null;
        }

        int localX = x & 15;
        int localZ = z & 15;
        ColumnData[] colData = result.getColumnData();
        if (colData == null) return null;
        // Columns are stored x-major, sixteen per x row: local (2, 5) sits at index 2 * 16 + 5 =
        // 37.
        return colData[localX * 16 + localZ];
    }

    /**
     * Throws IllegalStateException before the mod and its phased generator exist. A null priority
     * fails in the switch with NullPointerException.
     */
    public static ChunkGenResult requestGeneration(int chunkX, int chunkZ,
            GenerationPhase phase, GenPriority priority) {
        AlleNix mod = AlleNix.getInstance();
        if (mod == null || mod.getPhasedGenerator() == null) {
            throw new IllegalStateException("AlleNix not initialized");
        }
        PhasedGenerator.GenPriority genPriority;
        switch (priority) {
            case PLAYER_NEAR:
                genPriority = PhasedGenerator.GenPriority.PLAYER_NEAR;
                break;
            case PLAYER_AROUND:
                genPriority = PhasedGenerator.GenPriority.PLAYER_AROUND;
                break;
            case PREGEN:
                genPriority = PhasedGenerator.GenPriority.PREGEN;
                break;
            case BACKGROUND:
                genPriority = PhasedGenerator.GenPriority.BACKGROUND;
                break;
            default:
                throw new AssertionError();
        }
        return mod.getPhasedGenerator().requestGeneration(chunkX, chunkZ, phase, genPriority);
    }

    public static boolean isInitialized() {
        AlleNix mod = AlleNix.getInstance();
        return mod != null && mod.getTerrainGenerator() != null;
    }

    public enum GenPriority {
        PLAYER_NEAR,
        PLAYER_AROUND,
        PREGEN,
        BACKGROUND
    }
}
