// Stand-in for Minecraft: not served by any registry reached here.
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayer {

    public final ServerGamePacketListenerImpl f_8906_ = new ServerGamePacketListenerImpl();
}
