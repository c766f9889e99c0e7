/*
 * Places a feature named by config.featureId() a density-driven number of times at random
 * positions in one chunk, and returns how many placements reported success. The id is looked up
 * first in the f_256988_ registry, then in f_256911_. A configured feature is wrapped in a
 * PlacedFeature with no modifiers. Randomness comes entirely from the caller's RandomSource, and
 * any exception from a single placement is swallowed so the remaining tries still run.
 */
package com.allenix.generator;

import com.allenix.config.DecorationConfig;

import java.util.Collections;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * Places vanilla placed/configured features referenced by id from registries.
 * Requires live Level access.
 */
public final class FeatureReferencePlacer {

    private FeatureReferencePlacer() {}

    public static int place(ServerLevel level, DecorationConfig config,
                             int chunkX, int chunkZ, RandomSource random) {

        // Without a feature reference, no registry is touched and 0 is returned.
        if (!config.hasFeatureReference()) return 0;

        // Try placed feature first, then configured feature
        PlacedFeature placed = lookup(level, Registries.f_256988_, config.featureId());
        ConfiguredFeature<?, ?> configured = null;

        if (placed == null) {
            configured = lookup(level, Registries.f_256911_, config.featureId());
            if (configured == null) return 0;
        }

        ChunkGenerator gen = level.m_7726_().m_8481_();
        // Block coordinates of the chunk's minimum corner; chunk -1 gives -16.
        int bx = chunkX << 4;
        int bz = chunkZ << 4;
        // The integer part of density is the base try count. The fraction is the chance of one
        // extra try: 2.3 gives 2 tries, or 3 when the m_188501_ draw is below 0.3.
        int tries = (int) config.density();
        if (random.m_188501_() < config.density() - tries) tries++;

        int placedCount = 0;
        for (int i = 0; i < tries; i++) {
            int x = bx + random.m_188503_(16);
            int z = bz + random.m_188503_(16);
            // The bound is at least 1, so an empty or inverted band places at minHeight.
            int y = config.minHeight() + random.m_188503_(
                    Math.max(1, config.maxHeight() - config.minHeight()));

            BlockPos pos = new BlockPos(x, y, z);
            try {
                boolean done;
                if (placed != null) {
                    done = placed.m_226357_(level, gen, random, pos);
                } else {
                    // A new wrapper with an empty modifier list is built for every try.
                    done = new PlacedFeature(Holder.m_205709_(configured), Collections.emptyList())
                            .m_226357_(level, gen, random, pos);
                }
                if (done) placedCount++;
            } catch (Exception e) {
                // Silently continue — feature failed to place at this position
            }
        }

        return placedCount;
    }

    private static <T> T lookup(ServerLevel level,
                                  ResourceKey<? extends Registry<T>> key,
                                  String id) {
        try {
            // Any exception, such as an id that is not a valid ResourceLocation, makes the lookup
            // return null.
            Registry<T> reg = level.m_9598_().m_255025_(key);
            return reg.m_7745_(new ResourceLocation(id));
        } catch (Exception e) {
            return null;
        }
    }
}
