// Stand-in for Minecraft: not served by any registry reached here.
package net.minecraft.server.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A player's connection; it keeps every packet it is sent. */
public class ServerGamePacketListenerImpl {

    public final List<Object> sent = new CopyOnWriteArrayList<>();

    public void m_9829_(Object packet) {
        sent.add(packet);
    }
}
