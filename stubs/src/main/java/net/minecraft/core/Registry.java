// Stand-in for Minecraft: not served by any registry reached here.
package net.minecraft.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** Values by id; an unknown id answers the default entry, or null where there is none. */
public class Registry<T> {

    private final Map<ResourceLocation, T> entries = new ConcurrentHashMap<>();
    private final ResourceLocation defaultId;

    public Registry(ResourceLocation defaultId) {
        this.defaultId = defaultId;
    }

    /**
     * A null id throws here, since ConcurrentHashMap rejects null keys; the game's lookup answers
     * the default or null.
     */
    public T m_7745_(ResourceLocation id) {
        T value = entries.get(id);
        return value != null || defaultId == null ? value : entries.get(defaultId);
    }

    public T register(String id, T value) {
        entries.put(new ResourceLocation(id), value);
        return value;
    }
}
