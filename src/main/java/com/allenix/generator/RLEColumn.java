package com.allenix.generator;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Run-Length Encoded column for memory-efficient chunk storage.
 *
 * Instead of storing individual block IDs, this stores
 * sequences of (blockId, length) runs.
 *
 * Supports NBT serialization for disk persistence.
 */
public class RLEColumn {

    private static final int INITIAL_CAPACITY = 8;

    /**
     * Parallel arrays; only the first count entries are used, ordered bottom-up from minY.
     */
    private int[] blockIds;
    private int[] lengths;
    private int count;

    public RLEColumn() {
        this.blockIds = new int[INITIAL_CAPACITY];
        this.lengths = new int[INITIAL_CAPACITY];
        this.count = 0;
    }

    /**
     * Add a run of a block ID. Merges with previous run if same ID.
     * Must add runs from bottom (minY) to top.
     */
    public void addRun(int blockId, int length) {
        // Non-positive lengths are ignored, so every stored run is at least 1 long.
        if (length <= 0) return;

        // Merge with last run if same block ID
        if (count > 0 && blockIds[count - 1] == blockId) {
            lengths[count - 1] += length;
            return;
        }

        // Grow if needed
        if (count >= blockIds.length) {
            // Capacity doubles: 8, 16, 32 and so on.
            int newCap = blockIds.length * 2;
            int[] newIds = new int[newCap];
            int[] newLens = new int[newCap];
            System.arraycopy(blockIds, 0, newIds, 0, count);
            System.arraycopy(lengths, 0, newLens, 0, count);
            blockIds = newIds;
            lengths = newLens;
        }

        blockIds[count] = blockId;
        lengths[count] = length;
        count++;
    }

    /**
     * Get the block ID at a Y level (counting from minY).
     */
    public int getBlockAt(int y, int minY) {
        int currentY = minY;
        for (int i = 0; i < count; i++) {
            int endY = currentY + lengths[i];
            // A y below minY returns the first run's id. A y at or above the column's top returns
            // AIR.
            if (y < endY) {
                return blockIds[i];
            }
            currentY = endY;
        }
        return BlockResolver.AIR;
    }

    /**
     * Get the surface height (Y just above the highest non-air run).
     */
    public int getSurfaceHeight(int minY) {
        int currentY = minY;
        // An empty or all-air column reports minY. For example, stone 10, air 5, dirt 3 from 0
        // gives 18.
        int lastSolid = minY;
        for (int i = 0; i < count; i++) {
            if (blockIds[i] != BlockResolver.AIR) {
                lastSolid = currentY + lengths[i];
            }
            currentY += lengths[i];
        }
        return lastSolid;
    }

    /**
     * Get stone depth below surface at a given Y.
     */
    public int getStoneDepth(int surfaceY, int minY) {
        int currentY = minY;
        for (int i = 0; i < count; i++) {
            int endY = currentY + lengths[i];
            // Depth is from surfaceY down to the top of the nearest stone or deepslate run. Stone
            // 0..10 under dirt 10..14 with surfaceY 12 gives 2. With no stone below it gives
            // surfaceY - minY; a surfaceY outside the column gives 0.
            if (surfaceY >= currentY && surfaceY < endY) {
                // We're in this run, count downward
                int depth = 0;
                for (int j = i; j >= 0; j--) {
                    if (isStone(blockIds[j])) return depth;
                    if (j == i) {
                        depth += surfaceY - currentY;
                    } else {
                        depth += lengths[j];
                    }
                }
                return depth;
            }
            currentY = endY;
        }
        return 0;
    }

    private boolean isStone(int id) {
        return id == BlockResolver.STONE || id == BlockResolver.DEEPSLATE;
    }

    /**
     * Expand to a flat array of block IDs.
     * Array must cover [minY, maxY).
     */
    public void expand(int[] out, int minY, int maxY) {
        // Runs past maxY are cut off. Cells beyond the column's top are left untouched.
        int height = maxY - minY;
        if (out.length < height) {
            throw new IllegalArgumentException("Output array too small");
        }

        int currentY = minY;
        for (int i = 0; i < count; i++) {
            int len = lengths[i];
            int id = blockIds[i];
            int startIdx = currentY - minY;
            int endIdx = Math.min(startIdx + len, height);
            if (endIdx > startIdx) {
                Arrays.fill(out, startIdx, endIdx, id);
            }
            currentY += len;
            // Runs above maxY contribute nothing, so the loop stops early.
            if (currentY >= maxY) break;
        }
    }

    /**
     * Expand to BlockState array for direct chunk writing.
     */
    public void writeToStates(BlockState[] out, int minY, int maxY) {
        // Unlike expand, there is no size check: out must hold maxY - minY entries or Arrays.fill
        // throws.
        int height = maxY - minY;
        int currentY = minY;
        for (int i = 0; i < count; i++) {
            int len = lengths[i];
            int startIdx = currentY - minY;
            int endIdx = Math.min(startIdx + len, height);
            if (endIdx > startIdx) {
                // The state is resolved once per run, not once per block.
                BlockState state = BlockResolver.getState(blockIds[i]);
                Arrays.fill(out, startIdx, endIdx, state);
            }
            currentY += len;
            if (currentY >= maxY) break;
        }
    }

    public int totalHeight() {
        int total = 0;
        for (int i = 0; i < count; i++) {
            total += lengths[i];
        }
        return total;
    }

    public int runCount() { return count; }

    public int estimateMemory() {
        // Counts allocated capacity rather than count, plus the count field, and leaves out object
        // headers. A fresh column gives 68.
        return blockIds.length * 4 + lengths.length * 4 + 4; // bytes
    }

    // ==================== NBT Serialization ====================

    /**
     * Serialize to NBT CompoundTag.
     */
    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        ListTag runs = new ListTag();
        for (int i = 0; i < count; i++) {
            CompoundTag run = new CompoundTag();
            // Keys "b" and "l" must match fromNbt.
            run.m_128405_("b", blockIds[i]);
            run.m_128405_("l", lengths[i]);
            runs.add(run);
        }
        tag.m_128365_("runs", runs);
        return tag;
    }

    /**
     * Deserialize from NBT CompoundTag.
     */
    public static RLEColumn fromNbt(CompoundTag tag) {
        RLEColumn col = new RLEColumn();
        // 10 is the NBT compound tag type, matching the run compounds written by toNbt.
        ListTag runs = tag.m_128437_("runs", 10);
        for (int i = 0; i < runs.size(); i++) {
            CompoundTag run = runs.m_128728_(i);
            // Runs are rebuilt through addRun, so zero-length runs are dropped and adjacent equal
            // ids merge.
            col.addRun(run.m_128451_("b"), run.m_128451_("l"));
        }
        return col;
    }
}
