// Stand-in for Minecraft: not served by any registry reached here.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class Registries {

    /**
     * Keeps only the bare path, unlike Minecraft's namespaced registry key.
     */
    public static final ResourceKey<Registry<ConfiguredFeature<?, ?>>> f_256911_ =
            new ResourceKey<>("worldgen/configured_feature");
    public static final ResourceKey<Registry<PlacedFeature>> f_256988_ =
            new ResourceKey<>("worldgen/placed_feature");

    private Registries() {}
}
