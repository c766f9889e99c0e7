// Stand-in for Minecraft: not served by any registry reached here.
package net.minecraft.world.level;

public abstract class Level {}
