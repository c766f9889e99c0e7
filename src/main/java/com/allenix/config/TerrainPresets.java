/*
 * Keeps a process-wide registry of terrain presets keyed by name. It is filled at class load with
 * five built-in presets and stays open to further registration. Lookups, existence checks and name
 * listings all read one concurrent map, and a separately stored default name points at one of its
 * entries. Registering a preset under an existing name replaces that entry, and the default then
 * resolves to the replacement.
 */
package com.allenix.config;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 预设地形注册中心
 * 管理所有可用的地形预设
 */
public class TerrainPresets {
    /**
     * ConcurrentHashMap rejects null keys and values, so registering a preset with a null name, or
     * calling get, exists or setDefaultPreset with null, throws NullPointerException.
     */
    private static final Map<String, TerrainPreset> PRESETS = new ConcurrentHashMap<>();
    /**
     * Volatile so that a default changed on one thread is seen by getDefault on others; it starts
     * at the name under which the classic preset registers.
     */
    private static volatile String defaultPreset = "classic";

    // 静态初始化，注册所有预设
    static {
        // This block runs after the static fields above are initialized because static
        // initializers execute in textual order; moved above them, it would register into a null
        // map.
        register(buildClassic());
        register(buildFloatingIslands());
        register(buildWasteland());
        register(buildAbyss());
        register(buildFlat());
    }

    private TerrainPresets() {}

    /**
     * 注册预设
     */
    public static void register(TerrainPreset preset) {
        PRESETS.put(preset.getName(), preset);
    }

    /**
     * 获取预设
     */
    public static TerrainPreset get(String name) {
        // Returns null for a name that was never registered.
        return PRESETS.get(name);
    }

    /**
     * 获取默认预设
     */
    public static TerrainPreset getDefault() {
        // setDefaultPreset only accepts registered names and this class never removes entries, so
        // this always finds a preset.
        return PRESETS.get(defaultPreset);
    }

    /**
     * 设置默认预设
     */
    public static void setDefaultPreset(String name) {
        // Unknown names are ignored silently and the previous default stays in place; a caller
        // that needs to know can check exists first.
        if (PRESETS.containsKey(name)) {
            defaultPreset = name;
        }
    }

    /**
     * 检查预设是否存在
     */
    public static boolean exists(String name) {
        return PRESETS.containsKey(name);
    }

    /**
     * 获取所有预设名称
     */
    public static String[] getAllNames() {
        // Returns a snapshot array; its order follows the map's iteration order, which is not
        // guaranteed.
        return PRESETS.keySet().toArray(new String[0]);
    }

    /**
     * 获取所有预设名称（Set）
     */
    public static Set<String> getAllNameSet() {
        // Unlike getAllNames, this returns a read-only live view, so presets registered later show
        // up in it.
        return Collections.unmodifiableSet(PRESETS.keySet());
    }

    /**
     * 获取所有预设
     */
    public static Map<String, TerrainPreset> getAllPresets() {
        // Also a live read-only view; the map cannot be changed through it.
        return Collections.unmodifiableMap(PRESETS);
    }

    // ============ 预设创建方法 ============

    /**
     * 经典预设
     */
    private static TerrainPreset buildClassic() {
        // No preset here sets detailFrequency, so each build derives it: 0.008 * 3 = 0.024 for
        // classic.
        return TerrainPreset.builder("classic")
            .minY(-64)
            .maxY(256)
            .seaLevel(62)
            .baseHeight(80)
            .heightScale(50.0f)
            .heightFrequency(0.008f)
            .octaves(6)
            .lacunarity(2.0f)
            .persistence(0.5f)
            // 默认层结构
            .addLayer("minecraft:grass_block", 1)
            .addLayer("minecraft:dirt", 4)
            .addLayer("minecraft:stone", 0)
            // 默认装饰物
            .addDecoration(DecorationConfig.tree("oak", 2.5f, 60, 200))
            .addDecoration(DecorationConfig.ore("coal", 20.0f, 5, 128, "minecraft:coal_ore"))
            .addDecoration(DecorationConfig.ore("iron", 10.0f, 5, 64, "minecraft:iron_ore"))
            .build();
    }

    /**
     * 浮空岛预设 - 漂浮的岛屿
     */
    private static TerrainPreset buildFloatingIslands() {
        return TerrainPreset.builder("floating")
            .minY(0)
            .maxY(256)
            .seaLevel(-1)  // 无海洋
            .baseHeight(120)
            .heightScale(80.0f)
            .heightFrequency(0.012f)
            .octaves(5)
            .lacunarity(2.2f)
            .persistence(0.55f)
            .islandMode(true)
            .islandThreshold(-0.15f)
            .addLayer("minecraft:grass_block", 1)
            .addLayer("minecraft:dirt", 5)
            .addLayer("minecraft:stone", 0)
            .addDecoration(DecorationConfig.tree("oak", 3.0f, 80, 200))
            .build();
    }

    /**
     * 荒废平原预设 - 平坦荒凉的平原
     */
    private static TerrainPreset buildWasteland() {
        return TerrainPreset.builder("wasteland")
            .minY(-64)
            .maxY(256)
            .seaLevel(40)
            .baseHeight(70)
            .heightScale(25.0f)
            .heightFrequency(0.006f)
            .octaves(4)
            .lacunarity(2.0f)
            .persistence(0.45f)
            .addLayer("minecraft:sand", 4)
            .addLayer("minecraft:stone", 0)
            .addDecoration(DecorationConfig.grass("dead_bush", 1.5f, 60, 200))
            .build();
    }

    /**
     * 深渊预设 - 巨大陡峭的洞穴世界
     */
    private static TerrainPreset buildAbyss() {
        // This is the only preset with a cave entry and a single layer; its cave band from -240 to
        // 40 sits inside the preset's own range of -256 to 64.
        return TerrainPreset.builder("abyss")
            .minY(-256)
            .maxY(64)
            .seaLevel(-1)  // 无海洋
            .baseHeight(0)
            .heightScale(40.0f)
            .heightFrequency(0.015f)
            .octaves(5)
            .lacunarity(2.0f)
            .persistence(0.5f)
            .addLayer("minecraft:deepslate", 0)
            .addCave(CaveConfig.builder("abyss_caves")
                .noiseType(CaveConfig.NoiseType.FBM)
                .threshold(0.35f)
                .frequency(0.04f)
                .octaves(3)
                .persistence(0.5f)
                .lacunarity(2.0f)
                .minY(-240)
                .maxY(40)
                .ceilingHeight(8)
                .floorHeight(5)
                .seed(0L)
                .build())
            .build();
    }

    /**
     * 平坦预设 - 超平坦世界
     */
    private static TerrainPreset buildFlat() {
        return TerrainPreset.builder("flat")
            .minY(-64)
            .maxY(256)
            .seaLevel(62)
            .baseHeight(64)
            .heightScale(0.0f)  // 无起伏
            .heightFrequency(0.01f)
            .octaves(1)
            .lacunarity(2.0f)
            .persistence(0.5f)
            .addLayer("minecraft:grass_block", 1)
            .addLayer("minecraft:dirt", 2)
            .addLayer("minecraft:stone", 0)
            .build();
    }
}
