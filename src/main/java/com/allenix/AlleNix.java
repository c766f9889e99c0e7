/*
 * Serves as the mod's entry point: the constructor registers this object and a world-gen hook on
 * the Forge event bus, registers the default node processors and then loads JSON presets, so
 * config files can build on processors that are already present. On server start it reads the
 * world seed and builds the cache, the terrain generator and the phased generator on the shared
 * executor. On server stop it logs cache statistics, clears the cache and shuts down the shared
 * pool. The static instance and generators are read through getters, and generateChunk throws
 * until server start has built the generators.
 */
package com.allenix;

import com.allenix.api.ConfigLoader;
import com.allenix.api.DefaultNodeProcessors;
import com.allenix.cache.GenerationCache;
import com.allenix.config.TerrainPresets;
import com.allenix.core.SharedThreadPool;
import com.allenix.generator.ColumnTerrainGenerator;
import com.allenix.hook.WorldGenHook;
import com.allenix.phase.ChunkGenResult;
import com.allenix.phase.GenerationPhase;
import com.allenix.phase.PhasedGenerator;
import com.mojang.logging.LogUtils;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * 闪电地形 - 多线程地形MOD
 * 
 * 核心组件:
 * - 共享线程池
 * - 多阶段生成
 * - 生成缓存
 */
@Mod(AlleNix.MOD_ID)
public class AlleNix {

    public static final String MOD_ID = "allenix";
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Assigned only at the end of the constructor, so getInstance returns null until registration
     * and config loading have finished; volatile so other threads see the assignment.
     */
    private static volatile AlleNix instance;
    
    // 核心组件
    private volatile GenerationCache cache;
    /**
     * These fields are written by initializeGenerators on server start and read through the
     * getters, possibly from other threads, hence volatile; they stay null before the first server
     * start.
     */
    private volatile ColumnTerrainGenerator terrainGenerator;
    private volatile PhasedGenerator phasedGenerator;
    
    // 世界种子（从服务器获取）
    private volatile long worldSeed = 0;

    public AlleNix() {
        // The returned mod event bus is not kept or used here.
        FMLJavaModLoadingContext.get().getModEventBus();

        // 注册服务器事件
        MinecraftForge.EVENT_BUS.register(this);

        // 注册地形生成钩子
        MinecraftForge.EVENT_BUS.register(new WorldGenHook());

        LOGGER.info("[AlleNix] Initializing...");
        LOGGER.info("[AlleNix] Thread pool size: {}", SharedThreadPool.getThreadCount());

        // 注册所有默认处理器（确保首次加载 JSON 配置前处理器已就绪）
        DefaultNodeProcessors.register();
        LOGGER.info("[AlleNix] Node processors registered: {}", DefaultNodeProcessors.class.getSimpleName());

        // 加载 JSON 配置预设（覆盖/新增处理器 + 注册预设）
        int loadedCount = ConfigLoader.loadAll();
        if (loadedCount > 0) {
            LOGGER.info("[AlleNix] Loaded {} custom presets from config files", loadedCount);
        }

        LOGGER.info("[AlleNix] Built-in presets: {}", String.join(", ", TerrainPresets.getAllNames()));

        instance = this;
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // 获取世界种子
        worldSeed = event.getServer().m_129783_().m_7328_();
        
        // 初始化生成器
        initializeGenerators();
        
        LOGGER.info("[AlleNix] Server starting, seed: {}", worldSeed);
        LOGGER.info("[AlleNix] Default preset: {}", TerrainPresets.getDefault().getName());
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        LOGGER.info("[AlleNix] Server stopping, shutting down...");
        
        // 清理缓存
        if (cache != null) {
            LOGGER.info("[AlleNix] Cache size: {} chunks, ~{} KB", 
                cache.size(), cache.estimateMemoryBytes() / 1024);
            // Statistics are logged before clearing so they reflect the cache contents at
            // shutdown.
            cache.clear();
        }
        
        // 关闭共享线程池
        SharedThreadPool.shutdown();
        
        LOGGER.info("[AlleNix] Shutdown complete.");
    }

    /**
     * Each call builds a fresh cache and generators and drops the previous ones; the phased
     * generator is built last because it takes the other two as inputs.
     */
    private void initializeGenerators() {
        // 创建缓存
        cache = new GenerationCache();
        
        // 创建地形生成器（使用默认预设和种子）
        terrainGenerator = new ColumnTerrainGenerator(TerrainPresets.getDefault(), worldSeed);
        
        // 创建多阶段生成器，使用共享线程池
        phasedGenerator = new PhasedGenerator(terrainGenerator, cache, SharedThreadPool.getExecutor());
    }

    public static AlleNix getInstance() {
        return instance;
    }
    
    public PhasedGenerator getPhasedGenerator() {
        return phasedGenerator;
    }
    
    public GenerationCache getCache() {
        return cache;
    }
    
    public ColumnTerrainGenerator getTerrainGenerator() {
        return terrainGenerator;
    }

    public long getWorldSeed() {
        return worldSeed;
    }

    /**
     * 请求区块生成
     */
    public ChunkGenResult generateChunk(int chunkX, int chunkZ, GenerationPhase phase) {
        // Guards callers that arrive before the first server start, when phasedGenerator is still
        // null.
        if (phasedGenerator == null) {
            throw new IllegalStateException("Generator not initialized yet");
        }
        
        // Every request from this method uses PLAYER_AROUND priority regardless of the phase asked
        // for.
        return phasedGenerator.requestGeneration(chunkX, chunkZ, phase, PhasedGenerator.GenPriority.PLAYER_AROUND);
    }
}
