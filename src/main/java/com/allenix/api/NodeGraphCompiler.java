package com.allenix.api;

import com.allenix.config.BiomeConfig;
import com.allenix.config.CaveConfig;
import com.allenix.config.DecorationConfig;
import com.allenix.config.LayerBlock;
import com.allenix.config.StructureConfig;
import com.allenix.config.TerrainPreset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Compiles a {@link NodeGraph} into an executable {@link TerrainPreset}.
 * <p>
 * The compilation process:
 * <ol>
 *   <li>Find the output node</li>
 *   <li>Resolve the sources of each output port depth-first, detecting cycles</li>
 *   <li>Process nodes, passing results along connections</li>
 *   <li>Collect the final output and build a TerrainPreset</li>
 * </ol>
 */
public final class NodeGraphCompiler {

    /**
     * Every compile passes this same seed to processors, so results do not depend on a world seed.
     */
    private static final long DEFAULT_SEED = 12345L;

    private NodeGraphCompiler() {}

    /**
     * Compile a node graph into a terrain preset.
     * @param graph the node graph to compile
     * @return a compiled TerrainPreset
     * @throws IllegalArgumentException if the graph has no output node
     * @throws IllegalStateException if the graph has cycles
     */
    public static TerrainPreset compile(NodeGraph graph) {
        // 1. Find output node
        NodeGraph.NodeDef outputNode = graph.getOutputNode();
        // A graph whose output nodes are all disabled also ends here.
        if (outputNode == null) {
            throw new IllegalArgumentException("No output node in graph");
        }

        // 2. Resolve dependencies depth-first, detecting cycles
        Map<String, Object> processedCache = new HashMap<>(); // node ID → processed result
        // Holds only the IDs on the current depth-first path. The cache, in contrast, is shared by
        // all output ports, so a node feeding several ports is processed once.
        Set<String> visiting = new HashSet<>();

        // 3. Process backward from each specific input port of the output node

        DefaultNodeProcessors.ShapeData shapeData = null;
        List<LayerBlock> layers = new ArrayList<>();
        List<DecorationConfig> decorations = new ArrayList<>();
        List<BiomeConfig> biomes = new ArrayList<>();
        List<StructureConfig> structures = new ArrayList<>();
        List<CaveConfig> caves = new ArrayList<>();

        // Process height input
        NodeGraph.NodeDef heightSource = graph.findSourceNode(outputNode.getId(), "height");
        if (heightSource != null) {
            Object result = processNode(graph, heightSource, processedCache, visiting);
            // A result of any other type, or null, is dropped and the preset keeps its default
            // height shape.
            if (result instanceof DefaultNodeProcessors.ShapeData) {
                shapeData = (DefaultNodeProcessors.ShapeData) result;
            }
        }

        // Process layer inputs (array)
        List<NodeGraph.NodeDef> layerSources = graph.findSourceNodes(outputNode.getId(), "layers");
        for (NodeGraph.NodeDef layerNode : layerSources) {
            Object result = processNode(graph, layerNode, processedCache, visiting);
            // Each layer node yields a list, and results are appended in connection order, which
            // sets the layer order.
            if (result instanceof List) {
                @SuppressWarnings("unchecked")
                List<LayerBlock> layerList = (List<LayerBlock>) result;
                layers.addAll(layerList);
            }
        }

        // Process decoration inputs
        List<NodeGraph.NodeDef> decorSources = graph.findSourceNodes(outputNode.getId(), "decor");
        for (NodeGraph.NodeDef decorNode : decorSources) {
            Object result = processNode(graph, decorNode, processedCache, visiting);
            // Sources whose result is not a DecorationConfig are dropped without error; biomes,
            // structures and caves below follow the same rule.
            if (result instanceof DecorationConfig) {
                decorations.add((DecorationConfig) result);
            }
        }

        // Process biome inputs
        List<NodeGraph.NodeDef> biomeSources = graph.findSourceNodes(outputNode.getId(), "biomes");
        for (NodeGraph.NodeDef biomeNode : biomeSources) {
            Object result = processNode(graph, biomeNode, processedCache, visiting);
            if (result instanceof BiomeConfig) {
                biomes.add((BiomeConfig) result);
            }
        }

        // Process structure inputs
        List<NodeGraph.NodeDef> structureSources = graph.findSourceNodes(outputNode.getId(), "structures");
        for (NodeGraph.NodeDef structNode : structureSources) {
            Object result = processNode(graph, structNode, processedCache, visiting);
            if (result instanceof StructureConfig) {
                structures.add((StructureConfig) result);
            }
        }

        // Process cave inputs
        List<NodeGraph.NodeDef> caveSources = graph.findSourceNodes(outputNode.getId(), "caves");
        for (NodeGraph.NodeDef caveNode : caveSources) {
            Object result = processNode(graph, caveNode, processedCache, visiting);
            if (result instanceof CaveConfig) {
                caves.add((CaveConfig) result);
            }
        }

        // 4. Build TerrainPreset
        TerrainPreset.Builder builder = TerrainPreset.builder(
                outputNode.getParamString("name", "custom_terrain")
        );

        // These are the same defaults processNode uses for the context, so processors and the
        // preset agree.
        builder.minY(outputNode.getParamInt("minY", -64));
        builder.maxY(outputNode.getParamInt("maxY", 256));
        builder.seaLevel(outputNode.getParamInt("seaLevel", 62));

        // Height shape
        if (shapeData != null) {
            builder.baseHeight(shapeData.baseHeight);
            builder.heightScale(shapeData.heightScale);
            // Island threshold and base Y are applied only when island mode is on.
            if (shapeData.islandMode) {
                builder.islandMode(true);
                builder.islandThreshold(shapeData.islandThreshold);
                builder.islandBaseY(shapeData.islandBaseY);
            }
        }

        // Layers
        if (!layers.isEmpty()) {
            // With no layer results, a single stone layer at 0 is added instead.
            for (LayerBlock layer : layers) {
                builder.addLayer(layer);
            }
        } else {
            // Default stone layer
            builder.addLayer("minecraft:stone", 0);
        }

        // Decorations
        for (DecorationConfig decor : decorations) {
            builder.addDecoration(decor);
        }

        // Biomes
        for (BiomeConfig biome : biomes) {
            builder.addBiome(biome);
        }

        // Structures
        for (StructureConfig struct : structures) {
            builder.addStructure(struct);
        }

        // Caves
        for (CaveConfig cave : caves) {
            builder.addCave(cave);
        }

        return builder.build();
    }

    /**
     * Process a single node: resolve its dependencies first (DFS), then process it.
     *
     * @param graph         the graph being compiled
     * @param node          the node to process
     * @param cache         result cache (node ID → processed result)
     * @param visiting      currently visiting set (for cycle detection)
     * @return processed result (null if the node is disabled or has no registered processor)
     */
    private static Object processNode(
            NodeGraph graph,
            NodeGraph.NodeDef node,
            Map<String, Object> cache,
            Set<String> visiting) {

        // Already processed?
        if (cache.containsKey(node.getId())) {
            // Uses containsKey rather than a null check, so cached null results from disabled or
            // unknown nodes are not processed again.
            return cache.get(node.getId());
        }

        // Node disabled?
        if (node.isDisabled()) {
            // Checked before the cycle test, so a disabled node inside a loop ends it without an
            // error.
            cache.put(node.getId(), null);
            return null;
        }

        // Cycle check
        if (!visiting.add(node.getId())) {
            // A node already on the current path means a cycle. A node reached twice through
            // separate branches is served from the cache instead.
            throw new IllegalStateException(
                    "Cyclic dependency detected in node graph at node: " + node.getId());
        }

        // The finally block removes the node from the path even when a processor throws.
        try {
            // Gather inputs from connected source nodes
            Map<String, Object> inputs = new HashMap<>();
            Map<String, List<NodeGraph.ConnectionDef>> incoming = graph.getIncomingConnections(node.getId());

            for (Map.Entry<String, List<NodeGraph.ConnectionDef>> entry : incoming.entrySet()) {
                String port = entry.getKey();
                List<NodeGraph.ConnectionDef> conns = entry.getValue();

                // One connection passes the source result as it is, while two or more pass a List,
                // so processors must accept both shapes for the same port.
                if (conns.size() == 1) {
                    // Single input
                    NodeGraph.NodeDef source = graph.getNodeById(conns.get(0).getFromNode());
                    if (source != null && !source.isDisabled()) {
                        Object sourceResult = processNode(graph, source, cache, visiting);
                        // A null source result leaves the port out of inputs entirely.
                        if (sourceResult != null) {
                            inputs.put(port, sourceResult);
                        }
                    }
                } else {
                    // Multiple inputs → collect into list
                    List<Object> results = new ArrayList<>();
                    for (NodeGraph.ConnectionDef conn : conns) {
                        NodeGraph.NodeDef source = graph.getNodeById(conn.getFromNode());
                        if (source != null && !source.isDisabled()) {
                            Object sourceResult = processNode(graph, source, cache, visiting);
                            if (sourceResult != null) {
                                results.add(sourceResult);
                            }
                        }
                    }
                    // A port with several connections still gets a List when only one source
                    // produced a result, and gets no entry when none did.
                    if (!results.isEmpty()) {
                        inputs.put(port, results);
                    }
                }
            }

            // Get processor via the registry
            NodeProcessor processor = NodeProcessorRegistry.get(node.getType());

            // Unknown types are cached as null, so this compile looks each one up only once.
            if (processor == null) {
                // No processor registered for this node type — return null
                cache.put(node.getId(), null);
                return null;
            }

            // Find preset parameters (minY, maxY, seaLevel from output node)
            NodeGraph.NodeDef outputNode = graph.getOutputNode();
            // Defaults match compile when the output node lacks these parameters.
            int minY = outputNode != null ? outputNode.getParamInt("minY", -64) : -64;
            int maxY = outputNode != null ? outputNode.getParamInt("maxY", 256) : 256;
            int seaLevel = outputNode != null ? outputNode.getParamInt("seaLevel", 62) : 62;

            // Chunk coordinates are fixed at 0, so worldX and worldZ return the local value
            // unchanged.
            NodeGraphContext context = new NodeGraphContext(DEFAULT_SEED, 0, 0, minY, maxY, seaLevel);

            // Process
            Object result = processor.process(node, inputs, context);
            // Later requests for this node in the same compile reuse this same result object.
            cache.put(node.getId(), result);
            return result;

        } finally {
            visiting.remove(node.getId());
        }
    }
}
