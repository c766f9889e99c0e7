package com.allenix.cache;

import com.allenix.noise.NoiseUtil;
import com.allenix.phase.ChunkGenResult;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.LongFunction;

/**
 * 地形生成缓存（线程安全 / 滑动缓存）。
 * <p>
 * 滑动缓存策略：
 * <ul>
 *   <li>近期访问的 chunk 保持在缓存中（访问操作触发 LRU 提升）。</li>
 *   <li>长时间未访问的 chunk 逐渐被淘汰（LRU 淘汰）。</li>
 *   <li>computeIfAbsent 保证同一 chunk 的结果只创建一次。</li>
 * </ul>
 * 使用 {@link LinkedHashMap} 作为 access-order LRU 缓存实现滑动效果。
 */
public class GenerationCache {

    /** 线程安全的缓存，基于 access-order 的 LinkedHashMap（即滑动缓存效果） */
    private final Map<Long, ChunkGenResult> chunkCache;

    /** 缓存容量上限（chunk 数） */
    private static final int MAX_CACHE_SIZE = 512;

    /**
     * Initial capacity 1024 at load factor 0.75 resizes at 768 entries, which is above the 512
     * cap, so the table never rehashes. The third argument, true, orders entries by access rather
     * than by insertion.
     */
    public GenerationCache() {
        // access-order = true 实现 LRU 提升
        this.chunkCache = Collections.synchronizedMap(
                new LinkedHashMap<Long, ChunkGenResult>(1024, 0.75f, true) {
                    @Override
                    protected boolean removeEldestEntry(Map.Entry<Long, ChunkGenResult> eldest) {
                        // Called after every put. Evicting the least recently accessed entry once
                        // size passes 512 keeps at most 512 chunks.
                        return size() > MAX_CACHE_SIZE;
                    }
                }
        );
    }

    /**
     * 获取指定 chunk 的缓存结果。
     * 访问后会提升到 LRU 队尾（滑动效果：近期访问不会被淘汰）。
     *
     * @param chunkX 区块 X
     * @param chunkZ 区块 Z
     * @return 缓存结果，不存在则返回 null
     */
    public ChunkGenResult get(int chunkX, int chunkZ) {
        long key = NoiseUtil.packPos(chunkX, chunkZ);
        return chunkCache.get(key);
    }

    /**
     * 放入或获取缓存（computeIfAbsent）。
     * 如果不存在，调用 mappingFunction 创建并缓存。
     * **重要**: mappingFunction 在缓存锁内执行。
     *
     * @param chunkX           区块 X
     * @param chunkZ           区块 Z
     * @param mappingFunction  创建缓存的方法
     * @return 缓存中的值
     */
    public ChunkGenResult computeIfAbsent(int chunkX, int chunkZ, LongFunction<ChunkGenResult> mappingFunction) {
        long key = NoiseUtil.packPos(chunkX, chunkZ);
        // 检查与写入必须在同一把锁内完成，保证原子性
        synchronized (chunkCache) {
            // Locking the wrapper shares its own lock, so no other cache call can run between this
            // get and the put. A hit also moves the entry to the recent end.
            ChunkGenResult existing = chunkCache.get(key);
            if (existing != null) {
                return existing;
            }
            // The function runs while the lock is held. A null result is stored but reads back as
            // a miss, so the next call runs the function again.
            ChunkGenResult created = mappingFunction.apply(key);
            chunkCache.put(key, created);
            return created;
        }
    }

    /**
     * 直接放入缓存。
     */
    public void put(int chunkX, int chunkZ, ChunkGenResult result) {
        long key = NoiseUtil.packPos(chunkX, chunkZ);
        chunkCache.put(key, result);
    }

    /**
     * 移除指定 chunk 的缓存。
     */
    public void remove(int chunkX, int chunkZ) {
        long key = NoiseUtil.packPos(chunkX, chunkZ);
        chunkCache.remove(key);
    }

    /**
     * 检查是否包含指定 chunk（不会提升 LRU）。
     */
    public boolean contains(int chunkX, int chunkZ) {
        long key = NoiseUtil.packPos(chunkX, chunkZ);
        return chunkCache.containsKey(key);
    }

    /**
     * 清空缓存。
     */
    public void clear() {
        chunkCache.clear();
    }

    /**
     * 缓存大小。
     */
    public int size() {
        return chunkCache.size();
    }

    /**
     * 估算当前缓存总内存（字节）。
     * 按每个 chunk 约 10KB 估算。
     */
    public long estimateMemoryBytes() {
        // At the 512 cap this gives 512 × 10240 = 5,242,880 bytes.
        return (long) chunkCache.size() * 10 * 1024;
    }

    /**
     * 获取所有缓存条目（快照）。
     */
    public Set<Map.Entry<Long, ChunkGenResult>> getAllEntries() {
        synchronized (chunkCache) {
            // Iterating a synchronized map's view requires holding its lock. The copy lets callers
            // iterate without holding it.
            return new HashSet<>(chunkCache.entrySet());
        }
    }
}
