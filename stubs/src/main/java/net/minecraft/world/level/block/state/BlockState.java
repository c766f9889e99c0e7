// Stand-in for Minecraft: not served by any registry reached here.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

/** A block's one state: states are compared by identity. */
public final class BlockState {

    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
