// Stand-in for Minecraft: not served by any registry reached here.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {}
