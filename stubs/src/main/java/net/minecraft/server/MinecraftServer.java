// Stand-in for Minecraft: not served by any registry reached here.
package net.minecraft.server;

import net.minecraft.server.level.ServerLevel;

/** A server of one level, the overworld, made from a world seed. */
public class MinecraftServer {

    private final ServerLevel overworld;

    public MinecraftServer(long seed) {
        this.overworld = new ServerLevel(seed);
    }

    public ServerLevel m_129783_() {
        return overworld;
    }
}
