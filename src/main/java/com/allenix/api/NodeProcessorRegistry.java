package com.allenix.api;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * NodeProcessorRegistry — Registry for NodeProcessor implementations.
 * <p>
 * Supports SPI-style registration: plugins can register custom node processors
 * by calling {@link #register(String, NodeProcessor)}, and can override any
 * previously registered processor.
 */
public final class NodeProcessorRegistry {

    /**
     * Shared by the whole JVM. Being a ConcurrentHashMap, it throws NullPointerException for a
     * null type or processor in register, get and the other lookups.
     */
    private static final Map<String, NodeProcessor> processors = new ConcurrentHashMap<>();

    private NodeProcessorRegistry() {}

    /**
     * Register a processor for a node type.
     * Overwrites any existing processor for the same type (allows plugin overrides).
     *
     * @param nodeType   the node type identifier
     * @param processor  the processor implementation
     */
    public static void register(String nodeType, NodeProcessor processor) {
        // processNode looks the processor up for each node, so a change here also affects compiles
        // already in progress.
        processors.put(nodeType, processor);
    }

    /**
     * Unregister a processor for a node type.
     *
     * @param nodeType the node type identifier
     */
    public static void unregister(String nodeType) {
        processors.remove(nodeType);
    }

    /**
     * Get the processor for a node type.
     *
     * @param nodeType the node type identifier
     * @return the processor, or null if none registered
     */
    public static NodeProcessor get(String nodeType) {
        return processors.get(nodeType);
    }

    /**
     * Check if a processor is registered for the given type.
     *
     * @param nodeType the node type identifier
     * @return true if a processor is registered
     */
    public static boolean isRegistered(String nodeType) {
        return processors.containsKey(nodeType);
    }

    /**
     * Get all registered node types.
     *
     * @return set of registered type identifiers
     */
    public static Set<String> getRegisteredTypes() {
        // This is a live view: later registrations show up in it, and removing a type from it
        // unregisters that processor.
        return processors.keySet();
    }
}
