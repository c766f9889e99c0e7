// Stand-in for Minecraft: not served by any registry reached here.
package net.minecraft.world.level.chunk;

/** The level's own generator, handed to features; the stand-in generates nothing itself. */
public class ChunkGenerator {}
