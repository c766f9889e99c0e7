// Stand-in for Minecraft: not served by any registry reached here.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;

/** Every block the project names, registered by name. */
public final class Blocks {

    /**
     * Only these eleven blocks and two ores are registered here, unlike Minecraft, which registers
     * every vanilla block.
     */
    public static final Block f_50016_ = register("minecraft:air");
    public static final Block f_50069_ = register("minecraft:stone");
    public static final Block f_50493_ = register("minecraft:dirt");
    public static final Block f_50440_ = register("minecraft:grass_block");
    public static final Block f_49992_ = register("minecraft:sand");
    public static final Block f_49994_ = register("minecraft:gravel");
    public static final Block f_49990_ = register("minecraft:water");
    public static final Block f_152550_ = register("minecraft:deepslate");
    public static final Block f_50752_ = register("minecraft:bedrock");
    public static final Block f_50127_ = register("minecraft:snow_block");
    public static final Block f_50126_ = register("minecraft:ice");

    static {
        register("minecraft:coal_ore");
        register("minecraft:iron_ore");
    }

    private Blocks() {}

    private static Block register(String id) {
        return BuiltInRegistries.f_256975_.register(id, new Block(id));
    }
}
