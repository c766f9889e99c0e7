// Stand-in for Minecraft: not served by any registry reached here.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A feature that places one block where it is asked to. */
public class ConfiguredFeature<FC, F> {

    private final BlockState state;

    public ConfiguredFeature(BlockState state) {
        this.state = state;
    }

    public boolean place(ServerLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        return level.m_7731_(pos, state, 3);
    }
}
