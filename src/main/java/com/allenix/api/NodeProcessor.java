package com.allenix.api;

import java.util.Map;

/**
 * NodeProcessor — Interface for processing individual node types.
 * <p>
 * Each node type implements this interface to define how it transforms
 * its inputs into its output. The processor receives resolved inputs from
 * connected source nodes.
 */
@FunctionalInterface
public interface NodeProcessor {

    /**
     * Process a single node and return its output.
     *
     * @param node      The node definition (type + params)
     * @param inputs    Resolved inputs from connected nodes (key = port name, value = resolved data)
     * @param context   Shared context for the graph compilation
     * @return the processed output (type depends on node type)
     */
    Object process(NodeGraph.NodeDef node, Map<String, Object> inputs, NodeGraphContext context);
}
