// Stand-in for Minecraft: not served by any registry reached here.
package net.minecraft.server.level;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.level.ChunkPos;

/** Which players watch which chunk. */
public class ChunkMap {

    private final Map<ChunkPos, List<ServerPlayer>> watchers = new ConcurrentHashMap<>();

    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly) {
        return watchers.getOrDefault(pos, List.of());
    }

    void watch(ServerPlayer player, ChunkPos pos) {
        watchers.computeIfAbsent(pos, p -> new CopyOnWriteArrayList<>()).add(player);
    }
}
