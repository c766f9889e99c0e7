/*
 * Maps block names to compact int ids and maps ids to BlockStates for the generation buffers.
 * Eleven fixed ids are put into both maps in the static initializer. Any other name is looked up
 * in the built-in block registry on first use and given an id counting up from 100. Both maps are
 * concurrent and ids come from an atomic counter, so resolveId can run on several threads at once.
 * Empty names, unknown names and names that resolve to the block used for AIR fall back to STONE.
 */
package com.allenix.generator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockResolver {

    public static final int AIR = 0;
    public static final int STONE = 1;
    public static final int DIRT = 2;
    public static final int GRASS = 3;
    public static final int SAND = 4;
    public static final int GRAVEL = 5;
    public static final int WATER = 6;
    public static final int DEEPSLATE = 7;
    public static final int BEDROCK = 8;
    public static final int SNOW = 9;
    public static final int ICE = 10;

    private BlockResolver() {}

    /**
     * Caches failed lookups as well as found ones: a name that failed the registry lookup is
     * stored as STONE, so the registry is asked only once per name.
     */
    private static final Map<String, Integer> nameToId = new ConcurrentHashMap<>();
    private static final Map<Integer, BlockState> idToState = new ConcurrentHashMap<>();
    /**
     * Dynamic ids start at 100, which keeps them clear of the built-in ids 0 to 10.
     */
    private static final AtomicInteger nextDynamicId = new AtomicInteger(100);

    static {
        registerBuiltIn(AIR, Blocks.f_50016_.m_49966_());
        registerBuiltIn(STONE, Blocks.f_50069_.m_49966_());
        registerBuiltIn(DIRT, Blocks.f_50493_.m_49966_());
        registerBuiltIn(GRASS, Blocks.f_50440_.m_49966_());
        registerBuiltIn(SAND, Blocks.f_49992_.m_49966_());
        registerBuiltIn(GRAVEL, Blocks.f_49994_.m_49966_());
        registerBuiltIn(WATER, Blocks.f_49990_.m_49966_());
        registerBuiltIn(DEEPSLATE, Blocks.f_152550_.m_49966_());
        registerBuiltIn(BEDROCK, Blocks.f_50752_.m_49966_());
        registerBuiltIn(SNOW, Blocks.f_50127_.m_49966_());
        registerBuiltIn(ICE, Blocks.f_50126_.m_49966_());

        nameToId.put("minecraft:air", AIR);
        nameToId.put("minecraft:stone", STONE);
        nameToId.put("minecraft:dirt", DIRT);
        nameToId.put("minecraft:grass_block", GRASS);
        nameToId.put("minecraft:sand", SAND);
        nameToId.put("minecraft:gravel", GRAVEL);
        nameToId.put("minecraft:water", WATER);
        nameToId.put("minecraft:deepslate", DEEPSLATE);
        nameToId.put("minecraft:bedrock", BEDROCK);
        nameToId.put("minecraft:snow_block", SNOW);
        nameToId.put("minecraft:ice", ICE);
    }

    private static void registerBuiltIn(int id, BlockState state) {
        idToState.put(id, state);
    }

    public static int resolveId(String blockName) {
        // A null or empty name returns STONE without being cached.
        if (blockName == null || blockName.isEmpty()) return STONE;

        Integer cached = nameToId.get(blockName);
        if (cached != null) return cached;

        ResourceLocation rl = new ResourceLocation(blockName);
        Block block = BuiltInRegistries.f_256975_.m_7745_(rl);

        // This check applies only to names other than "minecraft:air", because that name is
        // already cached as AIR. Any other name that comes back as the AIR block is treated as
        // unknown.
        if (block == null || block == Blocks.f_50016_) {
            nameToId.putIfAbsent(blockName, STONE);
            return STONE;
        }

        int id = nextDynamicId.getAndIncrement();
        BlockState state = block.m_49966_();
        // The state is stored before the name is published, so any thread that reads this id from
        // nameToId already finds its state in idToState.
        idToState.put(id, state);

        // If two threads resolve the same new name at once, both take an id. The loser removes its
        // state and returns the winner's id, so its id stays unused and dynamic ids can have gaps.
        Integer existing = nameToId.putIfAbsent(blockName, id);
        if (existing != null) {
            idToState.remove(id);
            return existing;
        }

        return id;
    }

    public static BlockState getState(int id) {
        BlockState state = idToState.get(id);
        // An id with no state falls back to the state of the block registered for STONE.
        return state != null ? state : Blocks.f_50069_.m_49966_();
    }

    /**
     * Checks the cache and then the registry, but unlike resolveId it never caches a result or
     * allocates an id.
     */
    public static boolean exists(String blockName) {
        if (blockName == null || blockName.isEmpty()) return false;
        if (nameToId.containsKey(blockName)) return true;
        ResourceLocation rl = new ResourceLocation(blockName);
        Block block = BuiltInRegistries.f_256975_.m_7745_(rl);
        return block != null && block != Blocks.f_50016_;
    }

    /**
     * Counts every id that has a state: the eleven built-ins plus the dynamic ones. During a race,
     * an id that is about to be removed can be counted briefly.
     */
    public static int getRegisteredCount() {
        return idToState.size();
    }
}
