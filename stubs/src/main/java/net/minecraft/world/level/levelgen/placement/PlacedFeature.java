// Stand-in for Minecraft: not served by any registry reached here.
package net.minecraft.world.level.levelgen.placement;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/** A configured feature with placement modifiers; the stand-in places it at the position given. */
public class PlacedFeature {

    private final Holder<ConfiguredFeature<?, ?>> feature;

    /**
     * Modifiers are dropped here; the game's PlacedFeature applies them to choose positions.
     */
    public PlacedFeature(Holder<ConfiguredFeature<?, ?>> feature, List<?> modifiers) {
        this.feature = feature;
    }

    public boolean m_226357_(ServerLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        return feature.value().place(level, generator, random, pos);
    }
}
