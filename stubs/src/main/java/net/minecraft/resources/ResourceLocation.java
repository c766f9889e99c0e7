// Stand-in for Minecraft: not served by any registry reached here.
package net.minecraft.resources;

/** A namespaced id; a bare path takes the minecraft namespace. */
public record ResourceLocation(String id) {

    public ResourceLocation {
        if (id.indexOf(':') < 0) id = "minecraft:" + id;
    }

    @Override
    public String toString() {
        return id;
    }
}
