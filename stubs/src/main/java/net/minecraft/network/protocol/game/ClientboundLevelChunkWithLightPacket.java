// Stand-in for Minecraft: not served by any registry reached here.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** The packet that sends a whole chunk to a client; here it keeps which chunk. */
public class ClientboundLevelChunkWithLightPacket {

    public final ChunkPos pos;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine lightEngine,
                                                BitSet skyLight, BitSet blockLight) {
        this.pos = chunk.m_7697_();
    }
}
