// Stand-in for Minecraft: not served by any registry reached here.
package net.minecraft.resources;

public record ResourceKey<T>(String location) {}
