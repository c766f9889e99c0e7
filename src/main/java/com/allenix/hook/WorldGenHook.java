/*
 * Drives a per-chunk pipeline that copies generated terrain into a loaded server world. A chunk
 * Load event on the first server level seen requests phase P0 and records the chunk in pendingP0.
 * Each server tick then moves chunks whose cached P0 result is complete into writeQueue and writes
 * their RLE columns block by block under a budget adapted to tick time. Once a chunk is fully
 * written, it is passed to m_8092_(true), relit, resent to tracking players, and phase P1 is
 * requested. Progress lives per chunk in WriteState, so a chunk can finish across several ticks,
 * and the bound level and both maps reset when the server stops.
 */
package com.allenix.hook;

import com.allenix.AlleNix;
import com.allenix.cache.TerrainNbtStorage;
import com.allenix.generator.BlockResolver;
import com.allenix.generator.RLEColumn;
import com.allenix.phase.GenerationPhase;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * 区块世界坐标写入管线。
 *
 * 区块加载（Load）时入队 P0 生成，每 tick 处理增量写入，写完后照明并同步客户端。
 */
public class WorldGenHook {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final int CHUNK_SIZE = 16;
    private static final int COLUMNS_PER_CHUNK = CHUNK_SIZE * CHUNK_SIZE;

    // Dynamic budget constants
    private static final int DEFAULT_WRITE_BUDGET = 24_000;
    private static final int MIN_WRITE_BUDGET = 8_000;
    private static final int MAX_WRITE_BUDGET = 48_000;
    /**
     * Ticks that finish under this grow the budget; slower ticks shrink it.
     */
    private static final long TARGET_TICK_NANOS = 40_000_000L; // 40ms

    /**
     * Compared by reference against states read from the chunk.
     */
    private static final BlockState AIR_STATE = Blocks.f_50016_.m_49966_();

    /**
     * Keys are packPos values. Presence means P0 was requested and its result is not yet queued
     * for writing, which stops repeated Load events from requesting it again.
     */
    private final Map<Long, Boolean> pendingP0 = new ConcurrentHashMap<>();
    /**
     * Per-chunk write cursors. An entry leaves when its chunk finishes or no longer passes
     * m_7232_.
     */
    private final Map<Long, WriteState> writeQueue = new ConcurrentHashMap<>();

    /**
     * The first ServerLevel seen by onChunkLoad; chunks of other levels are ignored until
     * onServerStopping clears it.
     */
    private ServerLevel serverLevel;
    private int dynamicBudget = DEFAULT_WRITE_BUDGET;
    /**
     * Stamped at each tick's START phase and read at END.
     */
    private long lastTickNanos = 0L;

    /**
     * 区块加载时入队 P0 生成；首次加载时初始化 NBT 缓存。
     */
    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Storage is created once per bound level. A failure is only logged, and setNbtStorage is
        // then not called.
        if (serverLevel == null) {
            serverLevel = level;
            AlleNix mod = AlleNix.getInstance();
            if (mod != null && mod.getTerrainGenerator() != null
                    && mod.getPhasedGenerator() != null) {
                try {
                    Path storageDir = FMLPaths.GAMEDIR.get()
                            .resolve("allenix");
                    Files.createDirectories(storageDir);
                    // Storage lives in the game directory's allenix folder and is built with the
                    // terrain generator's seed.
                    TerrainNbtStorage nbtStorage = new TerrainNbtStorage(storageDir, mod.getTerrainGenerator().getSeed());
                    mod.getPhasedGenerator().setNbtStorage(nbtStorage);
                    LOGGER.info("[AlleNix] NBT cache enabled: {}", storageDir);
                } catch (Exception e) {
                    LOGGER.warn("[AlleNix] Failed to init NBT storage: {}", e.toString());
                }
            }
        }
        if (level != serverLevel) return; // 只写入首个加载区块的世界

        AlleNix mod = AlleNix.getInstance();
        if (mod == null || mod.getPhasedGenerator() == null) return;

        // Chunks that are not LevelChunk instances are ignored, so only full chunks enter the
        // pipeline.
        if (!(event.getChunk() instanceof LevelChunk)) return; // 尚未完整的区块
        LevelChunk chunk = (LevelChunk) event.getChunk();
        int cx = chunk.m_7697_().f_45578_;
        int cz = chunk.m_7697_().f_45579_;
        long key = packPos(cx, cz);
        // A chunk already pending is not requested again. Once it moves to writeQueue, a later
        // Load can request P0 again.
        if (pendingP0.containsKey(key)) return;
        pendingP0.put(key, Boolean.TRUE);
        mod.generateChunk(cx, cz, GenerationPhase.P0_BASE_TERRAIN);
    }

    /** 服务器停止时忘记其世界与队列，下一个服务器首次加载区块时重新初始化。 */
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Clearing serverLevel makes the next Load rebind the level and rebuild NBT storage.
        serverLevel = null;
        pendingP0.clear();
        writeQueue.clear();
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // START only records the time, and all work runs at END, so the measured span covers the
        // tick's own work.
        if (event.phase == TickEvent.Phase.START) lastTickNanos = System.nanoTime();
        if (event.phase != TickEvent.Phase.END) return;
        AlleNix mod = AlleNix.getInstance();
        if (mod == null || mod.getPhasedGenerator() == null) return;
        if (serverLevel == null) return;

        // Dynamic write budget: adjust based on last tick duration (from its START to now).
        long now = System.nanoTime();
        // Example: starting from 24,000, ten ticks under 40 ms reach 44,000 and twelve reach the
        // 48,000 cap, while four slow ticks take 24,000 down to the 8,000 floor.
        if (lastTickNanos > 0) {
            long elapsed = now - lastTickNanos;
            if (elapsed < TARGET_TICK_NANOS) {
                // Fast tick → increase budget
                dynamicBudget = Math.min(MAX_WRITE_BUDGET, dynamicBudget + 2_000);
            } else {
                // Slow tick → decrease budget
                dynamicBudget = Math.max(MIN_WRITE_BUDGET, dynamicBudget - 4_000);
            }
        }

        // Completed P0 results are queued before writing, so a result found this tick can start
        // writing in the same tick; tickPlacement runs after both.
        enqueueCompletedP0(mod);
        processWriteQueue(dynamicBudget);
        mod.getPhasedGenerator().tickPlacement(serverLevel);
    }

    private void enqueueCompletedP0(AlleNix mod) {
        var cache = mod.getCache();
        if (cache == null) return;
        var gen = mod.getTerrainGenerator();
        // Defaults of -64 and 320 apply when there is no generator, giving a column height of 384.
        int minY = gen != null ? gen.getPreset().getMinY() : -64;
        int maxY = gen != null ? gen.getPreset().getMaxY() : 320;

        var iter = pendingP0.entrySet().iterator();
        while (iter.hasNext()) {
            var entry = iter.next();
            long key = entry.getKey();
            // Unpacks packPos: the arithmetic shift restores a negative X, and the mask plus cast
            // restore Z. E.g. the key for (-1, 2) is 0xFFFFFFFF00000002.
            int cx = (int) (key >> 32);
            int cz = (int) (key & 0xFFFFFFFFL);
            // The chunk is already being written, so the duplicate pending entry is dropped.
            if (writeQueue.containsKey(key)) { iter.remove(); continue; }
            var result = cache.get(cx, cz);
            // Absent or incomplete results stay pending and are checked again next tick.
            if (result != null && result.isP0Complete()) {
                RLEColumn[] columns = result.getColumns();
                // A complete result without columns is dropped and never written, relit or
                // advanced to P1.
                if (columns == null) { iter.remove(); continue; }
                writeQueue.put(key, new WriteState(columns, minY, maxY));
                iter.remove();
            }
        }
    }

    private void processWriteQueue(int budget) {
        var iter = writeQueue.entrySet().iterator();
        // The budget is shared across chunks, so later chunks wait when earlier ones use it up.
        // ConcurrentHashMap iteration order decides which chunks go first.
        while (iter.hasNext() && budget > 0) {
            var entry = iter.next();
            long key = entry.getKey();
            WriteState ws = entry.getValue();
            int cx = (int) (key >> 32);
            int cz = (int) (key & 0xFFFFFFFFL);
            // Entries whose position fails m_7232_ are discarded along with their progress and are
            // not requeued here.
            if (!serverLevel.m_7232_(cx, cz)) { iter.remove(); continue; }
            var chunk = serverLevel.m_6325_(cx, cz);
            // Only blocks actually changed reduce the budget, so a chunk whose blocks already
            // match finishes in one call.
            int written = writeFromState(chunk, cx, cz, ws, budget);
            budget -= written;
            if (ws.isFinished()) {
                finishChunk(serverLevel, chunk, cx, cz);
                iter.remove();
            }
        }
    }

    /**
     * Resumes at ws.colIdx and ws.y and writes until the budget is spent or all 256 columns are
     * done, returning the count written. Columns are x-major, so colIdx 17 is x 1, z 1.
     */
    private int writeFromState(LevelChunk chunk, int chunkX, int chunkZ, WriteState ws, int budget) {
        int height = ws.height;
        int[] buf = ws.buf;
        int written = 0;

        while (ws.colIdx < COLUMNS_PER_CHUNK && written < budget) {
            int x = ws.colIdx / CHUNK_SIZE;
            int z = ws.colIdx % CHUNK_SIZE;
            var col = ws.columns[ws.colIdx];
            // A null column is skipped entirely and leaves the chunk's blocks there untouched.
            if (col == null) { ws.colIdx++; continue; }
            // buf holds only one column, so the current column is re-expanded on every call,
            // including when resuming mid-column. Cells that expand leaves unset read as 0.
            Arrays.fill(buf, 0, height, 0);
            col.expand(buf, ws.minY, ws.maxY);

            int worldX = chunkX * CHUNK_SIZE + x;
            int worldZ = chunkZ * CHUNK_SIZE + z;
            while (ws.y < height && written < budget) {
                int blockId = buf[ws.y];
                // Buffer index y maps to world height minY + y, e.g. index 0 is -64 with the
                // default bounds.
                var pos = new BlockPos(worldX, ws.minY + ws.y, worldZ);
                var current = chunk.m_8055_(pos);

                BlockState target;
                if (blockId == BlockResolver.AIR) {
                    // Skip only when the air block is already in place.
                    if (current == AIR_STATE) { ws.y++; continue; }
                    target = AIR_STATE;
                } else {
                    target = BlockResolver.getState(blockId);
                    // Ids for which BlockResolver gives no state are skipped without counting.
                    if (target == null || current == target) { ws.y++; continue; }
                }

                chunk.m_6978_(pos, target, false);
                written++;
                ws.y++;
            }

            // Only a finished column advances colIdx; an unfinished one resumes at the same y on
            // the next call.
            if (ws.y >= height) {
                ws.y = 0;
                ws.colIdx++;
            }
        }

        return written;
    }

    /** 全部写入完成后: 标记 dirty + 照明 + 客户端同步 + 入队 P1。 */
    private void finishChunk(ServerLevel level, LevelChunk chunk, int cx, int cz) {
        chunk.m_8092_(true);
        // Relighting comes before the resend so the packet built there carries the new light data.
        // P1 is requested only after every P0 block is in the world.
        relightChunk(level, chunk);
        resendChunkToClients(level, chunk);

        AlleNix mod = AlleNix.getInstance();
        if (mod != null && mod.getPhasedGenerator() != null) {
            mod.generateChunk(cx, cz, GenerationPhase.P1_SURFACE_DECOR);
        }
    }

    /** 重新计算区块照明。 */
    private void relightChunk(ServerLevel level, LevelChunk chunk) {
        // A failure here is only logged; finishChunk still resends the chunk and requests P1.
        try {
            var cache = level.m_7726_();
            cache.m_7827_().m_9353_(chunk, false);
        } catch (Exception e) {
            LOGGER.warn("[AlleNix] Relight failed for chunk {}: {}",
                    chunk.m_7697_(), e.toString());
        }
    }

    /**
     * 向追踪该区块的所有客户端重新发送区块数据包。
     *
     * <p>写入方块后，已加载该区块的客户端不会自动收到更新。
     * 通过反射取得 ChunkMap 并找到追踪该区块的玩家，
     * 然后发送 {@link ClientboundLevelChunkWithLightPacket} 强制刷新。
     */
    private void resendChunkToClients(ServerLevel level, LevelChunk chunk) {
        try {
            ServerChunkCache cache = level.m_7726_();
            // Use reflection to access ServerChunkCache.chunkMap (private field)
            Field field = ServerChunkCache.class.getDeclaredField("chunkMap");
            field.setAccessible(true);
            Object chunkMap = field.get(cache);

            // ChunkMap.getPlayers(ChunkPos, boolean), looked up via reflection
            Method getPlayers = chunkMap.getClass().getMethod("getPlayers", ChunkPos.class, boolean.class);
            @SuppressWarnings("unchecked")
            List<ServerPlayer> players = (List<ServerPlayer>) getPlayers.invoke(
                    chunkMap, chunk.m_7697_(), false);

            // No tracking players means there is nothing to send.
            if (players == null || players.isEmpty()) return;

            LevelLightEngine lightEngine = level.m_7726_().m_7827_();
            // One packet is built and sent to each tracking player.
            ClientboundLevelChunkWithLightPacket packet =
                    new ClientboundLevelChunkWithLightPacket(chunk, lightEngine, null, null);

            for (ServerPlayer player : players) {
                player.f_8906_.m_9829_(packet);
            }
        } catch (Exception e) {
            LOGGER.warn("[AlleNix] Client resync failed for chunk {}: {}",
                    chunk.m_7697_(), e.toString());
        }
    }

    /**
     * X fills the high 32 bits and Z the low 32; the mask stops a negative Z from sign-extending
     * over X.
     */
    private static long packPos(int x, int z) {
        return ((long)x << 32) | (z & 0xFFFFFFFFL);
    }

    /**
     * Cursor and scratch buffer for one chunk's write. columns is held for the whole write, and
     * buf is reused for every column.
     */
    private static final class WriteState {
        final RLEColumn[] columns;
        final int minY, maxY, height;
        final int[] buf;
        int colIdx = 0, y = 0;

        WriteState(RLEColumn[] columns, int minY, int maxY) {
            this.columns = columns;
            this.minY = minY;
            this.maxY = maxY;
            // height is maxY - minY, so maxY itself is excluded, and buf holds one entry per block
            // of a column.
            this.height = maxY - minY;
            this.buf = new int[height];
        }

        /**
         * Finished once every column index from 0 to 255 has been passed.
         */
        boolean isFinished() {
            return colIdx >= COLUMNS_PER_CHUNK;
        }
    }
}
