/*
 * Plays three games in the same directory to check the on-disk P0 cache. The first game, on the
 * classic preset, writes chunk (3, 4) to a file. A second game with the same seed but the flat
 * preset reads back the classic heights. A third game with another seed gets the flat height of 64
 * in every column.
 */
package com.allenix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allenix.api.AlleNixAPI;
import com.allenix.core.SharedThreadPool;
import com.allenix.generator.ColumnData;
import com.allenix.phase.ChunkGenResult;

import example.ExampleServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** P0 results saved to disk and loaded by the next game with the same seed. */
class DiskCacheTest {

    /** Plays one game: start with the preset and seed, load chunk (3, 4), stop once its P0 is done. */
    private static int[] surfaceHeights(Path game, String preset, long seed) throws InterruptedException {
        ExampleServer.launch(game);
        AlleNixAPI.setDefaultPreset(preset);
        ExampleServer server = ExampleServer.start(seed);
        server.load(3, 4);
        assertTrue(server.tickUntil(() -> {
            ChunkGenResult r = ExampleServer.result(3, 4);
            return r != null && r.isP0Complete();
        }, 500));
        int[] heights = Arrays.stream(ExampleServer.result(3, 4).getColumnData()).mapToInt(ColumnData::surfaceHeight).toArray();
        // The pool is fetched before stop so the test can wait on that same instance to finish its
        // pending saves.
        ExecutorService pool = SharedThreadPool.getExecutor();
        server.stop();
        // Waiting here makes sure the cache file is complete before the next game starts.
        assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
        return heights;
    }

    @Test
    void nextGameWithTheSameSeedLoadsSavedTerrainInsteadOfGenerating(@TempDir Path game) throws Exception {
        int[] classic = surfaceHeights(game, "classic", 99L);
        assertTrue(Files.exists(game.resolve("allenix/allenix/cache/3_4.nbt")));
        // More than one distinct height shows that classic terrain is not flat, so the later match
        // cannot come from the flat preset.
        assertTrue(Arrays.stream(classic).distinct().count() > 1);

        assertArrayEquals(classic, surfaceHeights(game, "flat", 99L));
        // A different seed does not reuse the saved file, so the flat preset's own height of 64
        // shows through.
        assertTrue(Arrays.stream(surfaceHeights(game, "flat", 100L)).allMatch(h -> h == 64));
    }
}
