// Stand-in for Minecraft: not served by any registry reached here.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** A level whose chunks keep the blocks set in them; asking for a chunk loads it. */
public class ServerLevel extends Level {

    private final long seed;
    private final Map<ChunkPos, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final RegistryAccess registryAccess = new RegistryAccess();

    public ServerLevel(long seed) {
        this.seed = seed;
    }

    public long m_7328_() {
        return seed;
    }

    public boolean m_7232_(int chunkX, int chunkZ) {
        return chunks.containsKey(new ChunkPos(chunkX, chunkZ));
    }

    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(new ChunkPos(chunkX, chunkZ), pos -> new LevelChunk(this, pos));
    }

    /**
     * Flags are ignored and true is always returned here, unlike Minecraft, which answers false
     * for out-of-world positions or unchanged blocks and acts on the flags.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        m_6325_(pos.x() >> 4, pos.z() >> 4).m_6978_(pos, state, false);
        return true;
    }

    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    public RegistryAccess m_9598_() {
        return registryAccess;
    }
}
