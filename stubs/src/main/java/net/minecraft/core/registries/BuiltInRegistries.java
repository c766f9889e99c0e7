// Stand-in for Minecraft: not served by any registry reached here.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {

    /** Blocks by name, filled by {@code Blocks}; an unknown name answers air. */
    public static final Registry<Block> f_256975_ = new Registry<>(new ResourceLocation("air"));

    private BuiltInRegistries() {}
}
