// Stand-in for Minecraft: not served by any registry reached here.
package net.minecraft.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;

/** A level's data-driven registries (features and the like), one by key. */
public class RegistryAccess {

    private final Map<ResourceKey<?>, Registry<?>> registries = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <E> Registry<E> m_255025_(ResourceKey<? extends Registry<? extends E>> key) {
        // An unknown key gets a new empty registry here; the game's lookup throws.
        return (Registry<E>) registries.computeIfAbsent(key, k -> new Registry<>(null));
    }
}
