/*
 * Runs chunk generation on a background executor and writes the results into the world in bounded
 * batches. requestGeneration returns the shared ChunkGenResult from the cache at once, loading it
 * from disk storage when one is set, and queues a task. A small pool of worker loops drains the
 * priority queue and fills stages in P0, P1, P2 order. tickPlacement walks every cached result and
 * sets blocks from its placement lists, resuming each list from its saved index.
 */
package com.allenix.phase;

import com.allenix.cache.GenerationCache;
import com.allenix.cache.TerrainNbtStorage;
import com.allenix.config.DecorationConfig;
import com.allenix.config.StructureConfig;
import com.allenix.generator.BlockResolver;
import com.allenix.generator.ColumnData;
import com.allenix.generator.ColumnTerrainGenerator;
import com.allenix.generator.FeatureReferencePlacer;
import com.allenix.generator.RLEColumn;
import com.allenix.generator.StructureGenerator;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * 分阶段地形生成器。
 *
 * 区块生成在后台线程中运行。
 * requestGeneration() 不等待生成完成即返回 ChunkGenResult，后台线程逐阶段填充数据。
 * tickPlacement() 每次调用最多放置 500 个方块。
 * 最多 MAX_WORKERS 个工作循环线程并发执行。
 */
public class PhasedGenerator {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final ColumnTerrainGenerator terrainGenerator;
    private final GenerationCache cache;
    private final ExecutorService executor;
    private final PriorityBlockingQueue<GenTask> taskQueue;
    private final AtomicLong taskSeq = new AtomicLong(0);

    /**
     * Counts worker loops that have been submitted and not yet finished; the compare-and-set in
     * trySpawnWorker keeps it at or below MAX_WORKERS.
     */
    private final AtomicInteger activeWorkers = new AtomicInteger(0);

    /** ChunkGenResult 落盘存储层（可选，为 null 时不落盘） */
    private volatile TerrainNbtStorage nbtStorage = null;

    /**
     * 设置 NBT 存储层。
     */
    public void setNbtStorage(TerrainNbtStorage storage) {
        this.nbtStorage = storage;
    }

    /** 最大并发工作循环线程数 */
    private static final int MAX_WORKERS = Math.max(2, Math.min(8, Runtime.getRuntime().availableProcessors()));
    /** 每 tick 最多放置方块数 */
    private static final int MAX_BLOCKS_PER_TICK = 500;

    /** 结构文件目录 */
    private final Path structuresDir;

    public PhasedGenerator(ColumnTerrainGenerator terrainGenerator, GenerationCache cache, ExecutorService executor) {
        this.terrainGenerator = terrainGenerator;
        this.cache = cache;
        this.executor = executor;
        // Structure files come from allenix/structures under the Forge config directory, and this
        // path is handed to StructureGenerator in P2.
        this.structuresDir = FMLPaths.CONFIGDIR.get().resolve("allenix").resolve("structures");

        // Orders by priority ordinal first, so PLAYER_NEAR runs before BACKGROUND, and then by
        // seq: a PREGEN task with seq 3 runs before a PREGEN task with seq 9, but after any
        // PLAYER_AROUND task.
        this.taskQueue = new PriorityBlockingQueue<>(128, (a, b) -> {
            int cmp = Integer.compare(a.priority().ordinal(), b.priority().ordinal());
            if (cmp != 0) return cmp;
            return Long.compare(a.seq, b.seq);
        });
    }

    /**
     * 请求区块生成至指定阶段。不等待生成完成即返回 ChunkGenResult。
     * 分两步：1) 尝试从磁盘加载（同步）；2) 加入后台队列等待生成。
     */
    public ChunkGenResult requestGeneration(int chunkX, int chunkZ, GenerationPhase phase, GenPriority priority) {
        // 第一步：尝试从磁盘加载（如果内存缓存没有）
        ChunkGenResult result = cache.computeIfAbsent(chunkX, chunkZ, (k) -> {
            // The volatile field is read once into a local, because setNbtStorage may replace it;
            // the disk load runs synchronously on the caller's thread.
            TerrainNbtStorage storage = this.nbtStorage;
            if (storage != null) {
                ChunkGenResult loaded = storage.tryLoad(chunkX, chunkZ);
                if (loaded != null) {
                    return loaded;
                }
            }
            return new ChunkGenResult(chunkX, chunkZ);
        });

        // Skips queuing when the cached result is already past the requested stage. With P0 done
        // and P1 not, the current stage is P1 (id 1), so a P0 request returns at once while a P1
        // request is queued.
        if (result.isFullyGenerated() || result.getCurrentPhase().id() > phase.id()) return result;

        // 第二步：加入后台队列生成（不阻塞）
        GenTask task = new GenTask(chunkX, chunkZ, phase, priority, taskSeq.getAndIncrement());
        // Tasks for the same chunk are not merged; a duplicate finds its stages complete in
        // processTask and does nothing.
        taskQueue.offer(task);
        trySpawnWorker();
        return result;
    }

    /** 尝试启动一个工作循环（如果未达到上限） */
    private void trySpawnWorker() {
        int current;
        // Retries the compare-and-set until it wins or the count reaches MAX_WORKERS, which is the
        // processor count clamped to 2..8 (1 core gives 2, 16 give 8). At the limit nothing is
        // submitted and running loops take the task.
        while ((current = activeWorkers.get()) < MAX_WORKERS) {
            if (activeWorkers.compareAndSet(current, current + 1)) {
                executor.submit(this::workerLoop);
                return;
            }
        }
    }

    /** 工作循环：持续从队列取任务执行，空了就退出 */
    private void workerLoop() {
        try {
            GenTask task;
            // Exits as soon as poll finds the queue empty instead of blocking, so an idle loop
            // does not hold an executor thread.
            while ((task = taskQueue.poll()) != null) {
                try {
                    // Errors are logged per task, so one failing chunk does not end the loop; the
                    // stage that threw stays incomplete.
                    processTask(task);
                } catch (Exception e) {
                    LOGGER.error("[AlleNix] Error generating chunk ({}, {}), phase: {}",
                            task.chunkX, task.chunkZ, task.phase, e);
                }
            }
        } finally {
            activeWorkers.decrementAndGet();
            // 退出前如果队列里还有任务，尝试再启动一个
            if (!taskQueue.isEmpty()) trySpawnWorker();
        }
    }

    private void processTask(GenTask task) {
        // Uses the cache entry that callers already hold, or a fresh empty one if the cache has
        // none, so stages accumulate on that object.
        ChunkGenResult result = cache.computeIfAbsent(task.chunkX, task.chunkZ, (k) -> new ChunkGenResult(task.chunkX, task.chunkZ));

        // Each stage is checked without the lock and then again inside synchronized(result), so
        // two workers on one chunk generate a stage only once. Stages run in order because later
        // ones read the P0 column data.
        if (task.phase.isAtLeast(GenerationPhase.P0_BASE_TERRAIN) && !result.isP0Complete()) {
            synchronized (result) {
                if (!result.isP0Complete()) {
                    // One slot per column of the 16 by 16 chunk; the generator fills both arrays
                    // in place.
                    RLEColumn[] columns = new RLEColumn[256];
                    ColumnData[] colData = new ColumnData[256];
                    terrainGenerator.generateChunk(task.chunkX, task.chunkZ, columns, colData);
                    result.setP0Data(columns, colData);
                    // P0 完成后异步落盘
                    TerrainNbtStorage storage = this.nbtStorage;
                    if (storage != null) {
                        storage.saveAsync(task.chunkX, task.chunkZ, result);
                    }
                }
            }
        }

        if (task.phase.isAtLeast(GenerationPhase.P1_SURFACE_DECOR) && !result.isP1Complete()) {
            synchronized (result) {
                if (!result.isP1Complete()) {
                    ColumnData[] colData = result.getColumnData();
                    if (colData != null) {
                        // 缓存 feature-ref 装饰配置
                        List<DecorationConfig> featureDecors = terrainGenerator.getPreset().getDecorations().stream()
                                .filter(DecorationConfig::hasFeatureReference)
                                .toList();
                        if (!featureDecors.isEmpty()) {
                            result.setFeatureDecorations(featureDecors);
                        }

                        ChunkGenResult.PlacementEntry[] placements = terrainGenerator.generateDecorations(colData, task.chunkX, task.chunkZ, terrainGenerator.getSeed());
                        result.setP1Placements(placements);
                    } else {
                        // Without column data an empty list is stored, so P1 still counts as
                        // complete and placement does not wait on it.
                        result.setP1Placements(new ChunkGenResult.PlacementEntry[0]);
                    }
                }
            }
        }

        if (task.phase.isAtLeast(GenerationPhase.P2_LARGE_STRUCTURE) && !result.isP2Complete()) {
            synchronized (result) {
                if (!result.isP2Complete()) {
                    ColumnData[] colData = result.getColumnData();
                    if (colData != null) {
                        List<StructureConfig> structures = terrainGenerator.getPreset().getStructures();
                        String[] biomeNames = null;
                        // Biome names are collected only when the first column has one; otherwise
                        // null is passed, and a column with no data leaves its slot null.
                        if (colData[0] != null && colData[0].biomeName() != null) {
                            biomeNames = new String[colData.length];
                            for (int i = 0; i < colData.length; i++) {
                                if (colData[i] != null) biomeNames[i] = colData[i].biomeName();
                            }
                        }
                        List<ChunkGenResult.PlacementEntry> allPlacements = StructureGenerator.generateStructures(
                                structures, colData, task.chunkX, task.chunkZ,
                                terrainGenerator.getSeed(),
                                terrainGenerator.getPreset().getMinY(),
                                biomeNames, structuresDir);
                        result.setP2Placements(allPlacements.toArray(new ChunkGenResult.PlacementEntry[0]));
                    } else {
                        result.setP2Placements(new ChunkGenResult.PlacementEntry[0]);
                    }
                }
            }
        }
    }

    /**
     * 每 tick 调用，限额放置方块。
     */
    public int tickPlacement(ServerLevel level) {
        // The 500-block budget is shared across all chunks in one call; the return value is the
        // number of blocks actually set.
        int totalPlaced = 0;
        Set<Map.Entry<Long, ChunkGenResult>> entries = cache.getAllEntries();
        for (Map.Entry<Long, ChunkGenResult> entry : entries) {
            ChunkGenResult result = entry.getValue();
            if (result == null || result.isAllPlacementDone()) continue;

            if (result.isP1Complete() && !result.isP1FullyPlaced()) {
                ChunkGenResult.PlacementEntry[] p1 = result.getP1Placements();
                int idx = result.getP1PlacementIndex();
                // Resumes at the saved index. An entry with no resolvable state advances the index
                // but uses no budget. With 480 already set this tick and 100 entries left, 20 are
                // set and the call stops there.
                while (idx < p1.length && totalPlaced < MAX_BLOCKS_PER_TICK) {
                    ChunkGenResult.PlacementEntry p = p1[idx];
                    BlockState state = BlockResolver.getState(p.blockId());
                    if (state != null) {
                        // flags = 3 (Update Neighbors | Update Clients)
                        level.m_7731_(new BlockPos(result.chunkX() * 16 + p.x(), p.y(), result.chunkZ() * 16 + p.z()), state, 3);
                        totalPlaced++;
                    }
                    idx++;
                }
                result.setP1PlacementIndex(idx);
                if (idx >= p1.length) {
                    result.setP1FullyPlaced(true);
                }
                // === Feature 引用装饰（P1 全部放置后一次性放置）===
                if (result.isP1FullyPlaced() && !result.isFeaturesPlaced()) {
                    List<DecorationConfig> feats = result.getFeatureDecorations();
                    if (feats != null && !feats.isEmpty()) {
                        // The random source is seeded from the generator seed XORed with each
                        // chunk coordinate multiplied by its own constant.
                        RandomSource rnd = RandomSource.m_216335_(terrainGenerator.getSeed() ^ result.chunkX() * 341873128712L ^ result.chunkZ() * 132897987541L);
                        int count = 0;
                        for (DecorationConfig fd : feats) {
                            // Only the first two feature decorations in the list are placed for a
                            // chunk.
                            if (count++ >= 2) break; // 每区块最多 2 次
                            FeatureReferencePlacer.place(level, fd, result.chunkX(), result.chunkZ(), rnd);
                        }
                    }
                    // Marked done even when there are no feature decorations, so this step runs
                    // once per chunk.
                    result.setFeaturesPlaced(true);
                }
            }
            // Stops before this chunk's P2 list once the budget is used; the next call continues
            // from the saved indices.
            if (totalPlaced >= MAX_BLOCKS_PER_TICK) break;

            // Uses the same resumable loop as the P1 list, with its own index and flag.
            if (result.isP2Complete() && !result.isP2FullyPlaced()) {
                ChunkGenResult.PlacementEntry[] p2 = result.getP2Placements();
                int idx = result.getP2PlacementIndex();
                while (idx < p2.length && totalPlaced < MAX_BLOCKS_PER_TICK) {
                    ChunkGenResult.PlacementEntry p = p2[idx];
                    BlockState state = BlockResolver.getState(p.blockId());
                    if (state != null) {
                        // flags = 3 (Update Neighbors | Update Clients)
                        level.m_7731_(new BlockPos(result.chunkX() * 16 + p.x(), p.y(), result.chunkZ() * 16 + p.z()), state, 3);
                        totalPlaced++;
                    }
                    idx++;
                }
                result.setP2PlacementIndex(idx);
                if (idx >= p2.length) {
                    result.setP2FullyPlaced(true);
                }
            }
            if (totalPlaced >= MAX_BLOCKS_PER_TICK) break;
        }
        return totalPlaced;
    }

    /**
     * seq comes from taskSeq and only breaks ties between tasks of equal priority.
     */
    private record GenTask(int chunkX, int chunkZ, GenerationPhase phase, GenPriority priority, long seq) {}

    /**
     * Declaration order is queue order: a lower ordinal runs first.
     */
    public enum GenPriority {
        PLAYER_NEAR,
        PLAYER_AROUND,
        PREGEN,
        BACKGROUND
    }

    public int getQueueSize() { return taskQueue.size(); }
    public int getActiveWorkerCount() { return activeWorkers.get(); }
}
