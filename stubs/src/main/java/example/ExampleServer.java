// The example start: it does Forge's and the server's part (no part of Minecraft or of the mod), for the
// stand-in host in stubs/. Usage: ExampleServer <game folder> <seed> [preset]
package example;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.allenix.AlleNix;
import com.allenix.api.AlleNixAPI;
import com.allenix.generator.ColumnData;
import com.allenix.phase.ChunkGenResult;
import com.allenix.phase.GenerationPhase;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.loading.FMLPaths;

public final class ExampleServer {

    /**
     * Ticks here are 10 ms apart, unlike a Minecraft server, which aims at 20 ticks a second, 50
     * ms each.
     */
    private static final long TICK_MILLIS = 10;

    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player = new ServerPlayer();

    private ExampleServer(long seed) {
        this.server = new MinecraftServer(seed);
        this.level = server.m_129783_();
    }

    /** A new game process: no listeners on the bus yet, the game folder set, the mod constructed as Forge does. */
    public static AlleNix launch(Path gameDir) {
        MinecraftForge.EVENT_BUS.reset();
        FMLPaths.setGameDir(gameDir);
        return new AlleNix();
    }

    public static ExampleServer start(long seed) {
        ExampleServer game = new ExampleServer(seed);
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(game.server));
        return game;
    }

    /** Loads a chunk with the player watching it. */
    public LevelChunk load(int chunkX, int chunkZ) {
        LevelChunk chunk = level.m_6325_(chunkX, chunkZ);
        level.m_7726_().watch(player, chunk.m_7697_());
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk));
        return chunk;
    }

    /** Runs server ticks until {@code done} holds, at most {@code maxTicks}; answers whether it holds. */
    public boolean tickUntil(BooleanSupplier done, int maxTicks) {
        for (int i = 0; i < maxTicks && !done.getAsBoolean(); i++) {
            // Nothing runs between the START and END events here, unlike a Minecraft server, which
            // ticks its levels, entities and chunks between them.
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            try {
                Thread.sleep(TICK_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return done.getAsBoolean();
    }

    public void stop() {
        // Only the stopping event is posted, unlike a Forge server, which also saves its levels
        // and then posts ServerStoppedEvent.
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    public static ChunkGenResult result(int chunkX, int chunkZ) {
        return AlleNix.getInstance().getCache().get(chunkX, chunkZ);
    }

    /** Whether the chunk's terrain is written and its decorations (P1 and features) placed. */
    public static boolean placed(int chunkX, int chunkZ) {
        ChunkGenResult r = result(chunkX, chunkZ);
        return r != null && r.isP1FullyPlaced() && r.isFeaturesPlaced();
    }

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: ExampleServer <game folder> <seed> [preset]");
            System.exit(2);
        }
        launch(Path.of(args[0]));
        if (args.length > 2 && !AlleNixAPI.setDefaultPreset(args[2])) {
            System.err.println("unknown preset: " + args[2]);
        }
        ExampleServer game = start(Long.parseLong(args[1]));

        List<ChunkPos> chunks = List.of(new ChunkPos(0, 0), new ChunkPos(1, 0), new ChunkPos(0, 1), new ChunkPos(1, 1));
        for (ChunkPos pos : chunks) game.load(pos.f_45578_, pos.f_45579_);
        boolean placed = game.tickUntil(() -> chunks.stream().allMatch(p -> placed(p.f_45578_, p.f_45579_)), 2000);
        System.out.println("terrain and decorations placed: " + placed);

        for (ChunkPos pos : chunks) {
            AlleNixAPI.requestGeneration(pos.f_45578_, pos.f_45579_, GenerationPhase.P2_LARGE_STRUCTURE,
                    AlleNixAPI.GenPriority.PLAYER_NEAR);
        }
        boolean structures = game.tickUntil(() -> chunks.stream().allMatch(p -> {
            ChunkGenResult r = result(p.f_45578_, p.f_45579_);
            return r != null && r.isP2FullyPlaced();
        }), 2000);
        System.out.println("structures placed: " + structures);

        for (ChunkPos pos : chunks) {
            System.out.println("chunk " + pos + ": " + game.level.m_6325_(pos.f_45578_, pos.f_45579_).blockCounts());
        }
        ColumnData column = AlleNixAPI.getColumnData(game.level, 0, 0);
        if (column != null) {
            System.out.println("column (0, 0): surface " + column.surfaceHeight() + ", stone depth " + column.stoneDepth()
                    + ", biome " + column.biomeName() + ", sea level offset " + column.seaLevelOffset());
        }
        game.stop();
    }
}
