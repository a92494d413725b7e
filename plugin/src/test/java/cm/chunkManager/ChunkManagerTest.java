/*
 * Drives the ChunkManager plug-in end to end on the test Server: each test may write a config.yml
 * into a fresh plugins folder, loads the plug-in, then feeds console lines and ticks and checks
 * replies, saved files, loaded chunks or the plug-in's private cache. Replies collect in the
 * shared messages list, which run clears before each command. run hands in a line, waits for async
 * work and runs one tick, so every call also moves the tick count on by one, which the monitor
 * test counts on. Players are added and moved with the server's join and tp lines.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChunkManagerTest {
    /**
     * Every command name the loops below try, both as an admin who must get an answer and as a
     * non-op who must be refused.
     */
    private static final String[] COMMANDS = {"chunkstatus", "chunkreload", "optimizechunks", "chunkgc", "chunksummary", "maintenance"};
    // Thresholds that no machine reaches, so that the performance monitor leaves maintenance mode alone.
    private static final String STEADY = "maintenance:\n  tick-time-threshold: 1000000.0\n  memory-threshold: 1000000.0\n";

    /**
     * JUnit injects a new empty directory for each test, used as the server's plugins folder, so a
     * config written by one test never reaches another.
     */
    @TempDir
    Path plugins;
    private Server server;
    private JavaPlugin plugin;
    /**
     * Holds only the replies since the last clear, from whichever sender records into it.
     */
    private final List<String> messages = new ArrayList<>();
    /**
     * Holds every permission and records replies instead of printing them as the server console
     * does.
     */
    private final CommandSender admin = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            messages.add(message);
        }
    };

    /**
     * The config file must exist before loading, since the plug-in reads it then; with null the
     * plug-in writes its defaults. A new Server also becomes the one Bukkit's static methods
     * return.
     */
    private void start(String config) throws Exception {
        if (config != null) {
            writeConfig(config);
        }
        server = new Server();
        plugin = server.load(getClass().getClassLoader(), plugins.toFile());
    }

    private void writeConfig(String config) throws Exception {
        // The plug-in's data folder may not exist yet on a first write.
        Files.createDirectories(plugins.resolve("ChunkManager"));
        Files.writeString(plugins.resolve("ChunkManager/config.yml"), config);
    }

    /**
     * The order matters: work handed to the async thread is awaited first, and the tick then runs
     * anything it scheduled back on the main thread. Returns the replies joined by newlines, empty
     * if none came.
     */
    private String run(CommandSender sender, String line) throws Exception {
        messages.clear();
        server.handle(sender, line);
        server.awaitAsync();
        server.tick();
        return String.join("\n", messages);
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    private List<String> loadedChunks() {
        // Sorting makes the list independent of the world's hash map order, so it can be compared
        // with an expected list.
        return Arrays.stream(Bukkit.getWorlds().get(0).getLoadedChunks()).map(chunk -> chunk.getX() + "," + chunk.getZ()).sorted().toList();
    }

    @Test
    void enablingSavesTheConfigAndStartsBStatsAndEveryCommandAnswers() throws Exception {
        start(null);
        // With no config present, enabling saves the defaults, radius 4 among them, and bStats
        // creates its own config holding a server id.
        assertTrue(Files.readString(plugins.resolve("ChunkManager/config.yml")).contains("chunk-loading-radius: 4"));
        assertTrue(Files.readString(plugins.resolve("bStats/config.yml")).contains("serverUuid"));
        for (String command : COMMANDS) {
            // Each command must send at least one message to a sender that holds every permission.
            assertFalse(run(admin, command).isEmpty(), command);
        }
    }

    @Test
    void chunkStatusFillsInTheNumbers() throws Exception {
        start(STEADY);
        server.handle(admin, "join bob");
        // Block 160,160 is chunk 10,10; radius 4 around it gives 9 by 9 = 81 chunks, and join
        // alone loads none.
        server.handle(admin, "tp bob 160 160");
        String status = run(admin, "/chunkstatus");
        assertTrue(status.contains("Online players: 1"), status);
        assertTrue(status.contains("Total loaded chunks: 81"), status);
        assertTrue(status.contains("Chunk loading radius: 4"), status);
        // Only the format is checked, because heap use differs from run to run.
        assertTrue(status.matches("(?s).*Heap memory usage: [0-9.]+ MB.*"), status);
    }

    @Test
    void reloadReadsTheSavedConfigAndFallsBackOnUnknownValues() throws Exception {
        // An unknown language code is present from the start, and the commands below must still
        // answer.
        start(STEADY + "language: xx\n");
        // The file changes after enabling, so only chunkreload can bring in radius 5 and level
        // FINE.
        writeConfig(STEADY + "chunk-loading-radius: 5\nlanguage: xx\nlogging-level: FINE\n");
        assertTrue(run(admin, "chunkreload").contains("ChunkManager configuration reloaded."));
        assertTrue(run(admin, "chunkstatus").contains("Chunk loading radius: 5"));
        // The JDK logger named ChunkManager takes its level from logging-level on reload.
        assertEquals(Level.FINE, Logger.getLogger("ChunkManager").getLevel());

        // LOUD is no java.util.logging level name, so the level must fall back to INFO.
        writeConfig(STEADY + "logging-level: LOUD\n");
        run(admin, "chunkreload");
        assertEquals(Level.INFO, Logger.getLogger("ChunkManager").getLevel());
    }

    @Test
    void maintenanceSwitchesTheRadiusAndCompletes() throws Exception {
        start(STEADY);
        assertTrue(run(admin, "maintenance on").contains("Maintenance mode enabled. Radius: 2"));
        // A second on is answered with the current state and radius.
        assertTrue(run(admin, "maintenance on").contains("mode: ENABLED, radius: 2"));
        assertTrue(run(admin, "maintenance off").contains("Maintenance mode disabled. Radius: 4"));
        assertTrue(run(admin, "maintenance").contains("mode: DISABLED"));
        // An unknown argument gets the usage line.
        assertTrue(run(admin, "maintenance sometimes").contains("Usage: /maintenance <on|off|status>"));
        // split with -1 keeps the empty word after the trailing space, so the completer is asked
        // for the first argument; chunkstatus offers nothing.
        assertEquals(List.of("on", "off", "status"), server.complete(admin, "maintenance "));
        assertEquals(List.of(), server.complete(admin, "chunkstatus "));
    }

    @Test
    void aMovingPlayerGetsTheChunksWithinTheRadiusLoaded() throws Exception {
        start(STEADY + "chunk-loading-radius: 3\n");
        server.handle(admin, "join bob");
        // Block 35,-20 is chunk 2,-2 (35 >> 4 = 2, -20 >> 4 = -2), so radius 3 loads x -1 to 5 and
        // z -5 to 1, 7 by 7 = 49 chunks.
        server.handle(admin, "tp bob 35 -20");
        List<String> expected = new ArrayList<>();
        for (int x = -1; x <= 5; x++) {
            for (int z = -5; z <= 1; z++) {
                expected.add(x + "," + z);
            }
        }
        assertEquals(expected.stream().sorted().toList(), loadedChunks());
        run(admin, "maintenance on");
        // Block 1000 is chunk 62; every old chunk is now more than 10 chunks away and unloads,
        // leaving 5 by 5 at the maintenance radius 2.
        server.handle(admin, "tp bob 1000 1000");
        assertEquals(25, loadedChunks().size());
    }

    @SuppressWarnings("unchecked")
    @Test
    void unloadedChunksAreCachedUpToTheLimitUntilTheyExpireOrAPlayerComesBack() throws Exception {
        // Radius 3 loads 49 chunks around 0,0, more than max-cache-size 40; with the negative
        // expiration time the cache is expected empty within 600 ticks.
        start(STEADY + "chunk-loading-radius: 3\nmax-cache-size: 40\ncache-expiration-time: -1\n");
        // chunkCache is private, so reflection reads the plug-in's live map and the assertions see
        // its changes as they happen.
        Field field = ChunkManager.class.getDeclaredField("chunkCache");
        field.setAccessible(true);
        Map<Chunk, Long> cache = (Map<Chunk, Long>) field.get(plugin);
        server.handle(admin, "join bob");
        // The jump to chunk 62,62 unloads all 49 chunks around 0,0, and the cache must stop at 40.
        server.handle(admin, "tp bob 0 0");
        server.handle(admin, "tp bob 1000 1000");
        assertEquals(40, cache.size());
        server.handle(admin, "join alice");
        // All cached chunks lie within radius 3 of alice at 0,0, so loading them again must drop
        // each from the cache.
        server.handle(admin, "tp alice 0 0");
        assertTrue(cache.isEmpty());
        // Chunk -63,0 (-1000 >> 4) is more than 10 chunks from both players, so the chunks around
        // 0,0 unload again and refill the cache to 40.
        server.handle(admin, "tp alice -1000 0");
        assertEquals(40, cache.size());
        tick(600);
        assertTrue(cache.isEmpty());
    }

    @Test
    void asyncReportsArriveOnceBackOnTheMainThread() throws Exception {
        start(STEADY);
        server.handle(admin, "join bob");
        server.handle(admin, "tp bob 0 0");
        messages.clear();
        // The report is built on the async thread, so after awaitAsync nothing has arrived yet and
        // only the next tick delivers it.
        server.handle(admin, "optimizechunks");
        server.awaitAsync();
        assertTrue(messages.isEmpty());
        server.tick();
        assertTrue(String.join("\n", messages).contains("Unloaded chunks: 0"), messages.toString());
        assertTrue(run(admin, "chunkgc").contains("Freed memory: "));
        String summary = run(admin, "chunksummary");
        // 81 is 9 by 9 chunks around chunk 0,0 at the default radius 4.
        assertTrue(summary.contains("Loaded chunks: 81") && summary.contains("Active chunks: 1") && summary.contains("Players: 1"), summary);
    }

    @Test
    void aPlayerWhoIsNotOpIsRefused() throws Exception {
        start(STEADY);
        // A non-op player answers false to every permission; the null location is never read,
        // since this player never joins or moves.
        Player player = new Player("bob", false, null) {
            @Override
            public void sendMessage(String message) {
                messages.add(message);
            }
        };
        for (String command : COMMANDS) {
            // The extra on argument would make maintenance change state, which must still be
            // refused.
            assertTrue(run(player, command + " on").contains("You do not have permission"), command);
        }
        // Completion also offers a non-op nothing.
        assertEquals(List.of(), server.complete(player, "maintenance "));
    }

    // Ticks run back to back here, so the average tick time drops far below 40 ms.
    @Test
    void thePerformanceMonitorSwitchesMaintenanceModeByItself() throws Exception {
        // Maintenance starts enabled and the memory threshold cannot be reached, so only tick time
        // can decide.
        start("maintenance:\n  enabled: true\n  tick-time-threshold: 40.0\n  memory-threshold: 1000000.0\n");
        // Run's own tick makes 200; the status read at tick 199 still shows ENABLED and the one
        // after tick 200 shows DISABLED, so the monitor acted on tick 200 and not before.
        tick(199);
        assertTrue(run(admin, "maintenance status").contains("mode: ENABLED"));
        assertTrue(run(admin, "maintenance status").contains("mode: DISABLED"));

        // Negative thresholds lie below any reading, so the monitor must turn maintenance on.
        writeConfig("maintenance:\n  tick-time-threshold: -1.0\n  memory-threshold: -1.0\n");
        run(admin, "chunkreload");
        // Ticks so far are 199 plus three runs = 202, plus 197 = 399, so the first status still
        // sees the old state and the second sees the switch made on tick 400.
        tick(197);
        assertTrue(run(admin, "maintenance status").contains("mode: DISABLED"));
        assertTrue(run(admin, "maintenance status").contains("mode: ENABLED, radius: 2"));

        // 100 MB in use is far below the default 80 % of the heap.
        byte[] inUse = new byte[100 << 20];
        writeConfig("maintenance:\n  enabled: true\n");
        run(admin, "chunkreload");
        // Ticks reach 402 + 197 = 599, so the switch again shows after tick 600, once neither
        // reading is above its default threshold.
        tick(197);
        assertTrue(run(admin, "maintenance status").contains("mode: ENABLED"));
        assertTrue(run(admin, "maintenance status").contains("mode: DISABLED"));
        // Keeps the array reachable up to here, so the garbage collector cannot free it before the
        // monitor measures memory.
        Reference.reachabilityFence(inUse);
    }
}
