// Stand-in for Minecraft: not served by any registry reached here.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ServerChunkCache {

    private final ChunkMap chunkMap = new ChunkMap();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private final ChunkGenerator generator = new ChunkGenerator();

    public LevelLightEngine m_7827_() {
        return lightEngine;
    }

    public ChunkGenerator m_8481_() {
        return generator;
    }

    /** Stand-in only: the host marks a player as watching a chunk. */
    public void watch(ServerPlayer player, ChunkPos pos) {
        chunkMap.watch(player, pos);
    }
}
