// Stand-in for Minecraft: not served by any registry reached here.
package net.minecraft.world.level.chunk;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A 16-wide column of blocks, kept by position inside the chunk; air where nothing was set. */
public class LevelChunk {

    private final ServerLevel level;
    private final ChunkPos pos;
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    private volatile boolean unsaved;

    public LevelChunk(ServerLevel level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos m_7697_() {
        return pos;
    }

    public BlockState m_8055_(BlockPos pos) {
        return blocks.getOrDefault(local(pos), Blocks.f_50016_.m_49966_());
    }

    public void m_6978_(BlockPos pos, BlockState state, boolean isMoving) {
        if (state == Blocks.f_50016_.m_49966_()) blocks.remove(local(pos));
        else blocks.put(local(pos), state);
    }

    public void m_8092_(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** Stand-in only: how many blocks of each name the chunk holds, air left out. */
    public Map<String, Integer> blockCounts() {
        Map<String, Integer> counts = new TreeMap<>();
        for (BlockState state : blocks.values()) counts.merge(state.toString(), 1, Integer::sum);
        return counts;
    }

    private static BlockPos local(BlockPos pos) {
        return new BlockPos(pos.x() & 15, pos.y(), pos.z() & 15);
    }
}
