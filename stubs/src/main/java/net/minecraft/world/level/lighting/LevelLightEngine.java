// Stand-in for Minecraft: not served by any registry reached here.
package net.minecraft.world.level.lighting;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** Records which chunks it was asked to relight. */
public class LevelLightEngine {

    public final List<ChunkPos> relit = new CopyOnWriteArrayList<>();

    public void m_9353_(LevelChunk chunk, boolean lit) {
        relit.add(chunk.m_7697_());
    }
}
