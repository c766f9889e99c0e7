/*
 * Loads terrain bundles from the mod's folder under the Forge config directory: each top-level
 * .json file is parsed, custom node types are registered as template-based processors, and an
 * optional node graph is compiled into a TerrainPreset and registered globally. A concurrent set
 * records every node type registered this way, and the next loadAll unregisters those before
 * reading files again. The returned number counts only graphs that compiled and registered; a file
 * that throws is counted as a failure and logged, and loading moves on to the next file.
 */
package com.allenix.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.allenix.config.TerrainPreset;
import com.allenix.config.TerrainPresets;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * 配置加载器 - 从 config/allenix/ 目录加载JSON配置文件
 * 支持 bundle 格式（包含预设 + 自定义节点 + 图）
 */
public final class ConfigLoader {
    private ConfigLoader() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** 配置文件存放目录名 */
    private static final String CONFIG_DIR = "allenix";

    // 追踪由配置文件注册的处理器（用于重载卸载）
    private static final Set<String> configRegisteredProcessors = ConcurrentHashMap.newKeySet();

    /**
     * 加载配置目录中的所有JSON文件
     * @return 成功加载的预设数量
     */
    public static int loadAll() {
        Path configPath = FMLPaths.CONFIGDIR.get();
        Path modConfigPath = configPath.resolve(CONFIG_DIR);

        if (!Files.exists(modConfigPath)) {
            try {
                Files.createDirectories(modConfigPath);
                LOGGER.info("[AlleNix] Created config directory: {}", modConfigPath);
                LOGGER.info("[AlleNix] Drop terrain bundle JSON files into this directory.");
            } catch (Exception e) {
                LOGGER.error("[AlleNix] Failed to create config directory", e);
            }
            return 0;
        }

        // 卸载上一轮由配置注册的处理器
        for (String procId : configRegisteredProcessors) {
            NodeProcessorRegistry.unregister(procId);
        }
        configRegisteredProcessors.clear();

        int presetCount = 0;
        int failCount = 0;
        // Files.list is not recursive, so only JSON files directly in the directory are read;
        // try-with-resources closes the directory stream.
        try (Stream<Path> files = Files.list(modConfigPath)) {
            // The suffix check is case-sensitive, so a file named "x.JSON" is skipped.
            List<Path> jsonFiles = files
                .filter(p -> p.toString().endsWith(".json"))
                .toList();

            LOGGER.info("[AlleNix] Found {} config files in {}", jsonFiles.size(), modConfigPath);

            for (Path file : jsonFiles) {
                try {
                    // If loadBundle throws after step 1, the custom nodes it registered stay
                    // registered and tracked, and the remaining files are still processed.
                    int count = loadBundle(file.toFile());
                    presetCount += count;
                } catch (Exception e) {
                    failCount++;
                    LOGGER.error("[AlleNix] Failed to load: {}", file, e);
                }
            }
        } catch (Exception e) {
            // On a listing error, the presets already counted are kept and returned.
            LOGGER.error("[AlleNix] Error scanning config directory", e);
        }

        if (failCount > 0) {
            LOGGER.warn("[AlleNix] {} config file(s) failed to load. Check errors above for details.", failCount);
        }
        LOGGER.info("[AlleNix] Loaded {} presets from config files", presetCount);
        return presetCount;
    }

    private static int loadBundle(File file) throws Exception {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            // A root that is not a JSON object makes getAsJsonObject throw, which loadAll counts
            // as a failed file.
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();

            // Check format
            String format = root.has("format") ? root.get("format").getAsString() : "";
            if (!"lightning-terrain-bundle".equals(format)) {
                LOGGER.warn("[AlleNix] Skipping {} (not a bundle format)", file.getName());
                return 0;
            }

            int count = 0;

            // 1. Register custom node type declarations
            if (root.has("customNodes")) {
                JsonObject customNodes = root.getAsJsonObject("customNodes");
                for (Map.Entry<String, JsonElement> entry : customNodes.entrySet()) {
                    String nodeType = entry.getKey();
                    JsonObject nodeDef = entry.getValue().getAsJsonObject();
                    // A node declaration without "template" gets the passthrough template.
                    String template = nodeDef.has("template") ? nodeDef.get("template").getAsString() : "passthrough";

                    // 使用可复用的 TemplateNodeProcessor
                    registerTemplateProcessor(nodeType, template);
                    LOGGER.info("[AlleNix] Registered custom node: {} (template: {})", nodeType, template);
                }
            }

            // 2. Parse and compile the graph
            if (root.has("graph")) {
                // Parse errors, such as a node without "id", propagate out of loadBundle and fail
                // the whole file. Compile errors are caught just below, so the file then returns 0
                // without counting as failed, and its custom nodes stay registered.
                NodeGraph graph = parseGraph(root.getAsJsonObject("graph"));
                try {
                    TerrainPreset preset = NodeGraphCompiler.compile(graph);
                    TerrainPresets.register(preset);
                    count++;
                    LOGGER.info("[AlleNix] Registered preset '{}' from {}", preset.getName(), file.getName());
                } catch (Exception e) {
                    LOGGER.error("[AlleNix] Failed to compile graph from {}", file.getName(), e);
                }
            }

            // 3. Biome configs for an existing preset (only counted and logged)
            if (root.has("biomes") && root.has("preset")) {
                String presetName = root.get("preset").getAsString();
                TerrainPreset existingPreset = TerrainPresets.get(presetName);
                if (existingPreset != null) {
                    JsonArray biomesArr = root.getAsJsonArray("biomes");
                    LOGGER.info("[AlleNix] Found {} biome configs for preset '{}' in {}",
                        biomesArr.size(), presetName, file.getName());
                }
            }

            return count;
        }
    }

    /**
     * 注册基于模板的处理器（委托给可复用的 TemplateNodeProcessor）
     */
    private static void registerTemplateProcessor(String nodeType, String template) {
        // An unknown template name falls back to the passthrough processor instead of failing the
        // file.
        NodeProcessor processor = TemplateNodeProcessor.create(template);
        if (processor != null) {
            NodeProcessorRegistry.register(nodeType, processor);
        } else {
            LOGGER.warn("[AlleNix] Unknown template '{}' for node '{}', using passthrough", template, nodeType);
            NodeProcessorRegistry.register(nodeType, TemplateNodeProcessor.create("passthrough"));
        }
        // The node type is recorded in either branch, so the next loadAll unregisters it.
        configRegisteredProcessors.add(nodeType);
    }

    private static NodeGraph parseGraph(JsonObject graphJson) {
        NodeGraph graph = new NodeGraph();

        if (graphJson.has("name")) {
            graph.setName(graphJson.get("name").getAsString());
        }

        // Parse nodes
        if (graphJson.has("nodes")) {
            for (JsonElement nodeElem : graphJson.getAsJsonArray("nodes")) {
                JsonObject n = nodeElem.getAsJsonObject();
                NodeGraph.NodeDef node = new NodeGraph.NodeDef();
                node.setId(n.get("id").getAsString());
                node.setType(n.get("type").getAsString());
                // An explicit JSON null for customName is treated the same as an absent key.
                if (n.has("customName") && !n.get("customName").isJsonNull()) {
                    node.setCustomName(n.get("customName").getAsString());
                }
                if (n.has("disabled")) {
                    node.setDisabled(n.get("disabled").getAsBoolean());
                }

                // Parse params
                if (n.has("params")) {
                    Map<String, Object> params = new HashMap<>();
                    JsonObject paramsObj = n.getAsJsonObject("params");
                    for (Map.Entry<String, JsonElement> entry : paramsObj.entrySet()) {
                        JsonElement val = entry.getValue();
                        // Only primitive values are kept; arrays, objects and JSON null params are
                        // dropped without a warning.
                        if (val.isJsonPrimitive()) {
                            if (val.getAsJsonPrimitive().isNumber()) {
                                // All numbers are stored as Double, so an integer 3 in JSON
                                // becomes 3.0.
                                params.put(entry.getKey(), val.getAsNumber().doubleValue());
                            } else if (val.getAsJsonPrimitive().isBoolean()) {
                                params.put(entry.getKey(), val.getAsBoolean());
                            } else {
                                params.put(entry.getKey(), val.getAsString());
                            }
                        }
                    }
                    node.setParams(params);
                }

                graph.getNodes().add(node);
            }
        }

        // Parse connections
        if (graphJson.has("connections")) {
            for (JsonElement connElem : graphJson.getAsJsonArray("connections")) {
                JsonObject c = connElem.getAsJsonObject();
                NodeGraph.ConnectionDef conn = new NodeGraph.ConnectionDef();
                // All four endpoint fields are required: Gson's get returns null for a missing
                // key, and calling getAsString on it throws, which fails the whole file.
                conn.setFromNode(c.get("fromNode").getAsString());
                conn.setFromPort(c.get("fromPort").getAsString());
                conn.setToNode(c.get("toNode").getAsString());
                conn.setToPort(c.get("toPort").getAsString());
                if (c.has("disabled")) {
                    conn.setDisabled(c.get("disabled").getAsBoolean());
                }
                graph.getConnections().add(conn);
            }
        }

        return graph;
    }
}
