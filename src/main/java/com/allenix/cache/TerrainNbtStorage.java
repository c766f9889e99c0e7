/*
 * Saves per-chunk terrain results as one NBT file per chunk under the world's allenix/cache folder
 * and reads them back. saveAsync hands save to the shared thread pool so the write happens off the
 * caller's thread. save writes a root tag holding the format version, seed and chunk coordinates,
 * plus two 256-entry lists: one of RLE columns and one of column data. tryLoad reverses this and
 * returns null when the file is absent, when the version or seed differs, or when reading throws.
 * invalidate deletes the file. The only shared state is the cache directory and seed, both fixed
 * at construction.
 */
package com.allenix.cache;

import com.allenix.core.SharedThreadPool;
import com.allenix.generator.ColumnData;
import com.allenix.generator.RLEColumn;
import com.allenix.phase.ChunkGenResult;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;

import org.slf4j.Logger;

/**
 * 地形数据 NBT 异步存储。
 * <p>
 * 将 P0 生成结果（RLE 地层数据 + ColumnData）异步保存为 NBT 文件，
 * 下次加载区域时直接从磁盘读取，跳过噪声计算。
 * <p>
 * 缓存目录: {@code <world>/allenix/cache/}
 * 每个 chunk 一个文件，命名: {@code <cx>_<cz>.nbt}
 */
public class TerrainNbtStorage {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** NBT 文件版本号 */
    private static final int FORMAT_VERSION = 1;

    /** 每个 chunk 的列数（16×16） */
    private static final int COLUMNS_PER_CHUNK = 256;

    /** NBT 数据根路径 */
    private final Path cacheDir;

    /** 当前世界种子（用于缓存校验） */
    private final long seed;

    /**
     * The directory is created eagerly. A failure is only logged, so construction never throws for
     * it, and later file operations run against a directory that may not exist.
     */
    public TerrainNbtStorage(Path worldDir, long seed) {
        this.cacheDir = worldDir.resolve("allenix").resolve("cache");
        this.seed = seed;
        try {
            Files.createDirectories(cacheDir);
        } catch (IOException e) {
            LOGGER.warn("[AlleNix] Failed to create NBT cache dir {}: {}", cacheDir, e.toString());
        }
    }

    /**
     * 获取 chunk NBT 文件路径。
     */
    private Path chunkFile(int cx, int cz) {
        // The name comes from the raw coordinates, so chunk (-3, 12) maps to "-3_12.nbt". The
        // minus sign is kept, so positive and negative coordinates never share a file.
        return cacheDir.resolve(cx + "_" + cz + ".nbt");
    }

    /**
     * 异步保存 chunk 地形数据到 NBT 文件。
     *
     * @param cx     Chunk X
     * @param cz     Chunk Z
     * @param result 生成结果（含 P0 数据）
     */
    public void saveAsync(int cx, int cz, ChunkGenResult result) {
        // The lambda captures result and reads it later on a pool thread. Any exception from save
        // is caught and logged inside the task, so the caller is never told that a write failed.
        SharedThreadPool.submit(() -> {
            try {
                save(cx, cz, result);
            } catch (Exception e) {
                LOGGER.warn("[AlleNix] NBT save failed for chunk ({},{}): {}",
                        cx, cz, e.toString());
            }
        });
    }

    /**
     * 同步保存（也可直接调用，不推荐在服务器 tick 中使用）。
     *
     * @param cx     Chunk X
     * @param cz     Chunk Z
     * @param result 生成结果
     */
    public void save(int cx, int cz, ChunkGenResult result) throws IOException {
        // These header entries let tryLoad reject files written with another format version or
        // world seed.
        CompoundTag root = new CompoundTag();
        root.m_128405_("version", FORMAT_VERSION);
        root.m_128356_("seed", seed);
        root.m_128405_("cx", cx);
        root.m_128405_("cz", cz);

        RLEColumn[] columns = result.getColumns();
        ListTag colList = new ListTag();
        // Exactly 256 entries are written whatever the array holds, so list index i is always
        // column i. A null array or null slot becomes an empty compound so that positions do not
        // shift. A non-null array must have at least 256 elements.
        for (int i = 0; i < COLUMNS_PER_CHUNK; i++) {
            if (columns != null && columns[i] != null) {
                colList.add(columns[i].toNbt());
            } else {
                colList.add(new CompoundTag()); // 空列占位
            }
        }
        root.m_128365_("columns", colList);

        ColumnData[] colData = result.getColumnData();
        ListTag dataList = new ListTag();
        // This uses the same fixed 256-slot layout. An absent ColumnData leaves an empty compound,
        // and tryLoad recognises that case by the missing "sh" key. The biome name is written only
        // when it is non-null.
        for (int i = 0; i < COLUMNS_PER_CHUNK; i++) {
            CompoundTag d = new CompoundTag();
            if (colData != null && colData[i] != null) {
                d.m_128405_("sh", colData[i].surfaceHeight());
                d.m_128405_("sd", colData[i].stoneDepth());
                d.m_128405_("bi", colData[i].biomeId());
                String bn = colData[i].biomeName();
                if (bn != null) d.m_128359_("bn", bn);
                d.m_128405_("eb", colData[i].elementBias());
                d.m_128405_("cd", colData[i].caveDensity());
                d.m_128405_("so", colData[i].seaLevelOffset());
            }
            dataList.add(d);
        }
        root.m_128365_("colData", dataList);

        NbtIo.m_128944_(root, chunkFile(cx, cz).toFile());
    }

    /**
     * 尝试从 NBT 文件加载 chunk 地形数据。
     *
     * @param cx Chunk X
     * @param cz Chunk Z
     * @return 生成结果，加载失败或不存在则返回 null
     */
    public ChunkGenResult tryLoad(int cx, int cz) {
        Path file = chunkFile(cx, cz);
        // A missing file returns null before any read, and no warning is logged.
        if (!Files.exists(file)) return null;

        try {
            CompoundTag root = NbtIo.m_128937_(file.toFile());

            // 校验版本与种子
            if (root.m_128451_("version") != FORMAT_VERSION) return null;
            if (root.m_128454_("seed") != seed) return null;

            // 解析列数据
            RLEColumn[] columns = new RLEColumn[COLUMNS_PER_CHUNK];
            // Both loops stop at 256 or at the list size, whichever is smaller, so a shorter list
            // leaves its trailing slots null instead of failing. Empty compounds stay null, which
            // mirrors the placeholders that save writes.
            ListTag colList = root.m_128437_("columns", 10); // 10 = CompoundTag
            for (int i = 0; i < COLUMNS_PER_CHUNK && i < colList.size(); i++) {
                CompoundTag colTag = colList.m_128728_(i);
                if (!colTag.m_128456_()) { // 非空
                    columns[i] = RLEColumn.fromNbt(colTag);
                }
            }

            ColumnData[] colData = new ColumnData[COLUMNS_PER_CHUNK];
            ListTag dataList = root.m_128437_("colData", 10);
            for (int i = 0; i < COLUMNS_PER_CHUNK && i < dataList.size(); i++) {
                CompoundTag d = dataList.m_128728_(i);
                // Only entries containing "sh" are rebuilt. "bn" is optional and comes back as
                // null when absent, matching how save skips a null biome name.
                if (d.m_128441_("sh")) {
                    colData[i] = new ColumnData(
                            d.m_128451_("sh"),
                            d.m_128451_("sd"),
                            d.m_128451_("bi"),
                            d.m_128441_("bn") ? d.m_128461_("bn") : null,
                            d.m_128451_("eb"),
                            d.m_128451_("cd"),
                            d.m_128451_("so")
                    );
                }
            }

            // Only the P0 column arrays are restored; every other field of the result is whatever
            // its constructor sets.
            ChunkGenResult result = new ChunkGenResult(cx, cz);
            result.setP0Data(columns, colData);
            return result;

        } catch (Exception e) {
            // Any exception, including from a corrupt file, is logged and turned into null, so a
            // bad file behaves like a missing one. The file itself is left on disk.
            LOGGER.warn("[AlleNix] NBT load failed for chunk ({},{}): {}",
                    cx, cz, e.toString());
            return null;
        }
    }

    /**
     * 删除 chunk 的 NBT 缓存文件。
     *
     * @param cx Chunk X
     * @param cz Chunk Z
     */
    public void invalidate(int cx, int cz) {
        try {
            // deleteIfExists makes invalidating a chunk with no file a no-op rather than an error.
            Files.deleteIfExists(chunkFile(cx, cz));
        } catch (IOException e) {
            LOGGER.warn("[AlleNix] Failed to delete cache for chunk ({},{}): {}",
                    cx, cz, e.toString());
        }
    }
}
