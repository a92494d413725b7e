/*
 * Keeps the chunks around moving players loaded, adjusts how far ahead it loads from measured tick
 * time and heap use, and provides admin commands for status, reload, optimization, garbage
 * collection and summaries. Player moves queue unloaded chunks into chunkQueue and mark them in
 * chunksToKeepLoaded. A per-tick loader drains the queue in batches, and a periodic unloader drops
 * kept chunks that no player is near. chunkCache holds timestamps for recently loaded or unloaded
 * chunks and is emptied by age and by size. A performance monitor changes dynamicRadius or
 * switches maintenance mode, which every loading pass reads.
 */
package cm.chunkManager;

import cm.chunkManager.shaded.bstats.bukkit.Metrics;

import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

@SuppressWarnings({"BooleanMethodIsAlwaysInverted", "ConstantConditions"})
public class ChunkManager extends JavaPlugin implements Listener, TabCompleter {
    // Chunks waiting to be loaded; filled by preloadChunksAround and onChunkUnload and drained by
    // the loader task.
    private final ConcurrentLinkedQueue<Chunk> chunkQueue = new ConcurrentLinkedQueue<>();
    // Chunks the plugin has queued and wants to stay loaded; onChunkUnload re-queues any chunk
    // still in this set when it unloads.
    private final Set<Chunk> chunksToKeepLoaded = ConcurrentHashMap.newKeySet();
    // Insertion-ordered map from chunk to the millisecond time it was loaded or seen unloading.
    // Once a put pushes the size past maxCacheSize, the oldest insertion is dropped, so with a
    // limit of 3 a fourth entry evicts the first one.
    private final Map<Chunk, Long> chunkCache = new LinkedHashMap<Chunk, Long>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Chunk, Long> eldest) {
            return size() > maxCacheSize;
        }
    };
    // Shows at most two decimals and drops trailing zeros, so 51.0 becomes "51" and 12.345 becomes
    // "12.35".
    private final DecimalFormat df = new DecimalFormat("#.##");
    // Age in milliseconds after which the cache cleaner drops an entry, compared directly with
    // System.currentTimeMillis differences.
    private int cacheExpirationTime;
    private int maxChunksToLoad;
    // Current preload radius in chunks; set from config, replaced by the maintenance radius, and
    // moved in steps of one by the performance monitor.
    private int dynamicRadius;
    private int maxCacheSize;
    // Runtime on/off state, which the command and the monitor flip; maintenanceModeEnabled only
    // holds the configured starting value.
    private boolean maintenanceMode;
    private boolean maintenanceModeEnabled;
    private int maintenanceModeRadius;
    private double maintenanceModeTickTimeThreshold;
    private double maintenanceModeMemoryThreshold;
    // Configured radius kept aside so leaving maintenance mode restores it instead of the reduced
    // or stepped value.
    private int defaultRadius;
    // Starts at construction time, so the first tick-time sample also includes the time until the
    // updater's first run.
    private long lastTickTime = System.currentTimeMillis();
    // Smoothed milliseconds per tick, seeded at 50, which is one tick at the nominal 20 ticks per
    // second.
    private double averageTickTime = 50;
    private FileConfiguration lang;

    @Override
    public void onEnable() {
        // The default config must be written and read before the tasks below start, because they
        // read the fields that loadConfigValues sets.
        saveDefaultConfig();
        loadConfigValues();
        loadLanguageFile();
        getServer().getPluginManager().registerEvents(this, this);
        // requireNonNull makes enabling fail at once if a command is not declared in the plugin
        // descriptor, instead of failing later on use.
        Objects.requireNonNull(getCommand("chunkstatus")).setExecutor(this);
        Objects.requireNonNull(getCommand("chunkstatus")).setTabCompleter(this);
        Objects.requireNonNull(getCommand("chunkreload")).setExecutor(this);
        Objects.requireNonNull(getCommand("chunkreload")).setTabCompleter(this);
        Objects.requireNonNull(getCommand("optimizechunks")).setExecutor(this);
        Objects.requireNonNull(getCommand("optimizechunks")).setTabCompleter(this);
        Objects.requireNonNull(getCommand("chunkgc")).setExecutor(this);
        Objects.requireNonNull(getCommand("chunkgc")).setTabCompleter(this);
        Objects.requireNonNull(getCommand("chunksummary")).setExecutor(this);
        Objects.requireNonNull(getCommand("chunksummary")).setTabCompleter(this);
        PluginCommand maintenanceCmd = Objects.requireNonNull(getCommand("maintenance"));
        maintenanceCmd.setExecutor(this);
        maintenanceCmd.setTabCompleter(this);

        // The loader and tick updater run every tick, the unloader every 100 ticks, the
        // performance monitor every 200 and the cache cleaner every 600.
        startChunkLoaderTask();
        startChunkUnloaderTask();
        startCacheCleanerTask();
        startTickTimeUpdater();
        startPerformanceMonitor();

        // Fixed identifier passed to the shaded bStats Metrics class, which starts metrics
        // reporting for this plugin.
        int pluginId = 22717;
        new Metrics(this, pluginId);
    }

    private void loadConfigValues() {
        FileConfiguration config = getConfig();

        // An unparsable level name falls back to INFO with a warning instead of stopping the load.
        String logLevelStr = config.getString("logging-level", "INFO");
        Level logLevel;
        try {
            logLevel = Level.parse(logLevelStr.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            logLevel = Level.INFO;
            getLogger().warning("Invalid logging-level in config.yml. Defaulting to INFO.");
        }
        getLogger().setLevel(logLevel);

        // These getInt calls have no default, so a missing key gives 0. A max-chunks-to-load of 0
        // stops all queued loading.
        cacheExpirationTime = config.getInt("cache-expiration-time");
        maxChunksToLoad = config.getInt("max-chunks-to-load");
        dynamicRadius = config.getInt("chunk-loading-radius");
        maxCacheSize = config.getInt("max-cache-size");

        maintenanceModeEnabled = config.getBoolean("maintenance.enabled", false);
        maintenanceModeRadius = config.getInt("maintenance.radius", 2);
        maintenanceModeTickTimeThreshold = config.getDouble("maintenance.tick-time-threshold", 70.0);
        maintenanceModeMemoryThreshold = config.getDouble("maintenance.memory-threshold", 80.0);

        // A reload resets the runtime state to the configured values, which discards any radius
        // steps the monitor made and any manual maintenance toggle.
        maintenanceMode = maintenanceModeEnabled;
        defaultRadius = dynamicRadius;

        if (maintenanceMode) {
            dynamicRadius = maintenanceModeRadius;
        }
    }

    // Loads the chosen language YAML from the plugin jar and falls back to the bundled English
    // file. If neither exists, lang keeps its previous value.
    private void loadLanguageFile() {
        String language = getConfig().getString("language", "en");
        Reader resourceReader = getTextResource("lang/" + language + ".yml");

        if (resourceReader == null) {
            getLogger().warning("Could not find language file for '" + language + "'. Falling back to 'en.yml'.");
            resourceReader = getTextResource("lang/en.yml");
        }

        if (resourceReader != null) {
            lang = YamlConfiguration.loadConfiguration(resourceReader);
        } else {
            getLogger().severe("Could not find default language file 'lang/en.yml' in the JAR. Plugin may not function properly.");
        }
    }

    // Looks up a message key, uses a "Missing message" text when absent, and turns '&' colour
    // codes into chat colours.
    private String getLangMessage(String key) {
        return ChatColor.translateAlternateColorCodes('&', lang.getString(key, "Missing message for: " + key));
    }

    // Replaces each %key% token with its value before translating colours. With "Radius: %radius%"
    // and radius=4 the result is "Radius: 4". Tokens without a matching entry stay as written.
    private String getLangMessage(String key, Map<String, String> placeholders) {
        String message = lang.getString(key, "Missing message for: " + key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            message = message.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Lower-casing the registered command name lets each branch match regardless of case.
        // Every branch requires chunkmanager.admin.
        String cmdName = command.getName().toLowerCase(Locale.ROOT);

        switch (cmdName) {
            case "chunkstatus":
                if (sender.hasPermission("chunkmanager.admin")) {
                    displayChunkInfo(sender);
                } else {
                    sender.sendMessage(ChatColor.RED + getLangMessage("no-permission"));
                }
                return true;
            case "chunkreload":
                if (sender.hasPermission("chunkmanager.admin")) {
                    reloadConfigValues(sender);
                } else {
                    sender.sendMessage(ChatColor.RED + getLangMessage("no-permission"));
                }
                return true;
            case "optimizechunks":
                if (sender.hasPermission("chunkmanager.admin")) {
                    optimizeChunks(sender);
                } else {
                    sender.sendMessage(ChatColor.RED + getLangMessage("no-permission"));
                }
                return true;
            case "chunkgc":
                if (sender.hasPermission("chunkmanager.admin")) {
                    runChunkGC(sender);
                } else {
                    sender.sendMessage(ChatColor.RED + getLangMessage("no-permission"));
                }
                return true;
            case "chunksummary":
                if (sender.hasPermission("chunkmanager.admin")) {
                    generateChunkSummary(sender);
                } else {
                    sender.sendMessage(ChatColor.RED + getLangMessage("no-permission"));
                }
                return true;
            case "maintenance":
                if (!sender.hasPermission("chunkmanager.admin")) {
                    sender.sendMessage(ChatColor.RED + getLangMessage("no-permission"));
                    return true;
                }
                handleMaintenanceCommand(sender, args);
                return true;
        }
        // Returning false for an unknown name lets Bukkit print the command's usage text.
        return false;
    }

    // With no arguments it shows the status, the same as "status". Only the first argument is
    // read.
    private void handleMaintenanceCommand(CommandSender sender, String[] args) {
        if (args.length == 0) {
            showMaintenanceStatus(sender);
            return;
        }

        String subCmd = args[0].toLowerCase(Locale.ROOT);

        switch (subCmd) {
            case "on":
                setMaintenanceMode(true, sender);
                break;
            case "off":
                setMaintenanceMode(false, sender);
                break;
            case "status":
                showMaintenanceStatus(sender);
                break;
            default:
                sender.sendMessage(ChatColor.RED + "Usage: /maintenance <on|off|status>");
                break;
        }
    }

    // Asking for the state that is already active only reports the status, so the radius is not
    // reset. The monitor calls this with the console sender, so automatic switches are reported to
    // the console.
    private void setMaintenanceMode(boolean enable, CommandSender sender) {
        if (maintenanceMode == enable) {
            showMaintenanceStatus(sender);
            return;
        }

        maintenanceMode = enable;
        Map<String, String> placeholders = new HashMap<>();

        if (enable) {
            // Entering maintenance forces the configured maintenance radius; leaving it restores
            // defaultRadius, not the last value the monitor chose.
            dynamicRadius = maintenanceModeRadius;
            placeholders.put("radius", String.valueOf(dynamicRadius));
            sender.sendMessage(ChatColor.GREEN + getLangMessage("maintenance-mode-enabled", placeholders));
            getLogger().info(getLangMessage("maintenance-mode-enabled", placeholders));
        } else {
            dynamicRadius = defaultRadius;
            placeholders.put("radius", String.valueOf(dynamicRadius));
            sender.sendMessage(ChatColor.RED + getLangMessage("maintenance-mode-disabled", placeholders));
            getLogger().info(getLangMessage("maintenance-mode-disabled", placeholders));
        }
    }

    private void showMaintenanceStatus(CommandSender sender) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("status", maintenanceMode ? "ENABLED" : "DISABLED");
        placeholders.put("radius", String.valueOf(dynamicRadius));
        sender.sendMessage(getLangMessage("maintenance-mode-status", placeholders));
    }

    // Rereads config.yml from disk before reapplying values, so edits made while the server runs
    // take effect.
    private void reloadConfigValues(CommandSender sender) {
        reloadConfig();
        loadConfigValues();
        loadLanguageFile(); // Also reload language
        sender.sendMessage(ChatColor.AQUA + getLangMessage("config-reloaded"));
        getLogger().info(getLangMessage("config-reloaded"));
    }

    private void displayChunkInfo(CommandSender sender) {
        int queueSize = chunkQueue.size();
        int loadedChunksSize = chunksToKeepLoaded.size();
        int onlinePlayers = Bukkit.getOnlinePlayers().size();
        int totalLoadedChunks = getTotalLoadedChunks();
        double averageTickTime = getAverageTickTime();
        MemoryUsage memoryUsage = getMemoryUsage();
        int dynamicRadius = getDynamicRadius();

        sender.sendMessage(ChatColor.GRAY + "----- " + ChatColor.AQUA + "ChunkManager Info" + ChatColor.GRAY + " -----");
        sender.sendMessage(ChatColor.AQUA + getLangMessage("chunks-in-queue", Collections.singletonMap("size", String.valueOf(queueSize))));
        sender.sendMessage(ChatColor.AQUA + getLangMessage("chunks-kept-loaded", Collections.singletonMap("size", String.valueOf(loadedChunksSize))));
        sender.sendMessage(ChatColor.AQUA + getLangMessage("online-players", Collections.singletonMap("count", String.valueOf(onlinePlayers))));
        sender.sendMessage(ChatColor.AQUA + getLangMessage("total-loaded-chunks", Collections.singletonMap("count", String.valueOf(totalLoadedChunks))));
        sender.sendMessage(ChatColor.AQUA + getLangMessage("average-tick-time", Collections.singletonMap("time", df.format(averageTickTime))));
        // Divides bytes by 1024*1024 to get MiB, so 1610612736 bytes prints as "1536".
        sender.sendMessage(ChatColor.AQUA + getLangMessage("heap-memory-usage", Collections.singletonMap("usage", df.format(memoryUsage.getUsed() / (1024.0 * 1024.0)))));
        sender.sendMessage(ChatColor.AQUA + getLangMessage("non-heap-memory-usage", Collections.singletonMap("usage", df.format(getNonHeapMemoryUsage().getUsed() / (1024.0 * 1024.0)))));
        sender.sendMessage(ChatColor.AQUA + getLangMessage("dynamic-radius", Collections.singletonMap("radius", String.valueOf(dynamicRadius))));
        sender.sendMessage(ChatColor.GRAY + "---------------------------------");
    }

    // Sums loaded chunks over every world, which includes chunks loaded by the server or other
    // plugins and not only those tracked here.
    private int getTotalLoadedChunks() {
        return Bukkit.getWorlds().stream().mapToInt(world -> world.getLoadedChunks().length).sum();
    }

    private double getAverageTickTime() {
        return averageTickTime;
    }

    private MemoryUsage getMemoryUsage() {
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
    }

    private MemoryUsage getNonHeapMemoryUsage() {
        return ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
    }

    // Runs once per tick and keeps an exponential moving average with weight 1/20. With an average
    // of 50 and a 70 ms gap it becomes (50*19+70)/20 = 51, so one slow tick moves the average only
    // slightly.
    private void startTickTimeUpdater() {
        new BukkitRunnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                long timeSpent = currentTime - lastTickTime;
                averageTickTime = (averageTickTime * 19 + timeSpent) / 20.0;
                lastTickTime = currentTime;
            }
        }.runTaskTimer(this, 1L, 1L);
    }

    // Fires on every movement event, including small position and head changes, so the scan below
    // is repeated often for each moving player.
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        preloadChunksAround(event.getPlayer().getLocation());
    }

    // Visits the (2r+1)^2 chunk square centred on the player's chunk, so radius 3 covers 49
    // chunks.
    private void preloadChunksAround(Location location) {
        World world = location.getWorld();
        if (world == null) return;

        int radius = getDynamicRadius();
        // Shifting right by 4 divides by 16 and rounds toward negative infinity, so block -20 maps
        // to chunk -2 and block 100 to chunk 6.
        int centerX = location.getBlockX() >> 4;
        int centerZ = location.getBlockZ() >> 4;

        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                Chunk chunk = world.getChunkAt(centerX + x, centerZ + z);

                // Only an unloaded chunk that is neither queued nor already kept is added, so a
                // chunk is never queued twice from here.
                if (!chunk.isLoaded() && !chunkQueue.contains(chunk) && !chunksToKeepLoaded.contains(chunk)) {
                    chunkQueue.add(chunk);
                    chunksToKeepLoaded.add(chunk);
                } else {
                    // A chunk near a player is still in use, so its cache timestamp is cleared and
                    // it leaves the cache's expiry tracking.
                    if (chunkCache.containsKey(chunk)) {
                        chunkCache.remove(chunk);
                    }
                }
            }
        }
    }

    private int getDynamicRadius() {
        return dynamicRadius;
    }

    // Each tick takes up to maxChunksToLoad chunks from the queue and schedules a separate
    // main-thread task for each one. The counter counts scheduled loads, not completed ones, and a
    // chunk already loaded by then is skipped without a cache entry.
    private void startChunkLoaderTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                int chunksLoaded = 0;
                while (chunksLoaded < maxChunksToLoad && !chunkQueue.isEmpty()) {
                    Chunk chunk = chunkQueue.poll();
                    if (chunk != null) {
                        Bukkit.getScheduler().runTask(ChunkManager.this, () -> {
                            try {
                                if (!chunk.isLoaded()) {
                                    // The true argument lets the server generate the chunk if it
                                    // has never been created.
                                    chunk.load(true);
                                    chunkCache.put(chunk, System.currentTimeMillis());
                                }
                            } catch (Exception ex) {
                                // A failed load is only logged; the chunk is not queued again, but
                                // it stays in chunksToKeepLoaded.
                                getLogger().severe(getLangMessage("chunk-load-failed", Collections.singletonMap("chunk", chunk.toString())));
                            }
                        });
                        chunksLoaded++;
                    }
                }
            }
        }.runTaskTimer(this, 1L, 1L);
    }

    // Every 100 ticks, unloads kept chunks that are more than three chunks away on either axis
    // from every player in their world. The radius here is fixed at 3 and ignores dynamicRadius.
    private void startChunkUnloaderTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Iterating over a copy keeps the set of chunks checked stable while the loop
                // removes entries from the live set.
                Set<Chunk> loadedChunksSnapshot = new HashSet<>(chunksToKeepLoaded);
                for (Chunk chunk : loadedChunksSnapshot) {
                    boolean shouldUnload = true;
                    for (Player player : chunk.getWorld().getPlayers()) {
                        if (isChunkNearby(chunk, player.getLocation())) {
                            shouldUnload = false;
                            break;
                        }
                    }
                    if (shouldUnload && chunk.isLoaded()) {
                        try {
                            // The chunk leaves the kept set before unloading, so if the unload
                            // raises ChunkUnloadEvent, onChunkUnload does not treat it as kept and
                            // queue it for loading again.
                            chunksToKeepLoaded.remove(chunk);
                            chunk.unload();
                        } catch (Exception ex) {
                            getLogger().severe(getLangMessage("chunk-unload-failed", Collections.singletonMap("chunk", chunk.toString())));
                        }
                    }
                }
            }
        }.runTaskTimer(this, 100L, 100L);
    }

    // Every 600 ticks, drops cache entries older than cacheExpirationTime milliseconds. With a
    // value of 300000 an entry recorded five minutes and one second ago is removed; the chunk
    // itself is not touched.
    private void startCacheCleanerTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                chunkCache.entrySet().removeIf(entry -> currentTime - entry.getValue() > cacheExpirationTime);
            }
        }.runTaskTimer(this, 600L, 600L);
    }

    // Compares chunk coordinates on each axis separately, making a 7 by 7 chunk square around the
    // player. A player at block (100, -20) is in chunk (6, -2), so chunk (9, -5) is nearby and
    // chunk (10, -2) is not.
    private boolean isChunkNearby(Chunk chunk, Location location) {
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        int deltaX = chunk.getX() - chunkX;
        int deltaZ = chunk.getZ() - chunkZ;
        return deltaX >= -3 && deltaX <= 3 && deltaZ >= -3 && deltaZ <= 3;
    }

    // Reacts to any chunk unload. A chunk still marked as kept is unmarked and queued so the
    // loader brings it back; any other chunk gets an unload timestamp unless it already has one.
    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        Chunk c = event.getChunk();
        if (chunksToKeepLoaded.contains(c)) {
            chunksToKeepLoaded.remove(c);
            chunkQueue.add(c);
        } else if (!chunkCache.containsKey(c)) {
            chunkCache.put(c, System.currentTimeMillis());
        }
    }

    // Checks performance every 200 ticks, about ten seconds at 20 ticks per second.
    private void startPerformanceMonitor() {
        new BukkitRunnable() {
            @Override
            public void run() {
                adjustSettingsBasedOnPerformance();
            }
        }.runTaskTimer(this, 200L, 200L);
    }

    private void adjustSettingsBasedOnPerformance() {
        double currentTickTime = getAverageTickTime();
        // Heap use as a percentage of the maximum heap. If the JVM reports no maximum, getMax is
        // -1 and the percentage is negative, so the memory thresholds are never passed.
        double memoryUsage = getMemoryUsage().getUsed() * 100.0 / getMemoryUsage().getMax();

        // Leaving maintenance needs both readings below their thresholds, while entering needs
        // only one above. With thresholds 70 and 80, readings of 72 ms and 60% keep the mode on.
        if (maintenanceMode) {
            if (currentTickTime < maintenanceModeTickTimeThreshold && memoryUsage < maintenanceModeMemoryThreshold) {
                setMaintenanceMode(false, Bukkit.getConsoleSender());
            }
        } else {
            if (currentTickTime > maintenanceModeTickTimeThreshold || memoryUsage > maintenanceModeMemoryThreshold) {
                setMaintenanceMode(true, Bukkit.getConsoleSender());
            } else if (currentTickTime > 50 || memoryUsage > 75) {
                if (dynamicRadius > 3) {
                    dynamicRadius--;
                    getLogger().info(getLangMessage("radius-reduced", Collections.singletonMap("radius", String.valueOf(dynamicRadius))));
                }
            } else if (currentTickTime < 40 && memoryUsage < 60) {
                if (dynamicRadius < 6) {
                    dynamicRadius++;
                    getLogger().info(getLangMessage("radius-increased", Collections.singletonMap("radius", String.valueOf(dynamicRadius))));
                }
            }
        }
    }

    // Starts an asynchronous task that immediately schedules its work on the main thread, so all
    // chunk access and messages happen there. It uses the same selection and removal order as the
    // periodic unloader, but counts and reports the unloaded chunks.
    private void optimizeChunks(final CommandSender sender) {
        new BukkitRunnable() {
            @Override
            public void run() {
                Bukkit.getScheduler().runTask(ChunkManager.this, () -> {
                    int unloadedChunks = 0;
                    Set<Chunk> loadedChunksCopy = new HashSet<>(chunksToKeepLoaded);

                    for (Chunk chunk : loadedChunksCopy) {
                        boolean shouldUnload = true;
                        for (Player player : chunk.getWorld().getPlayers()) {
                            if (isChunkNearby(chunk, player.getLocation())) {
                                shouldUnload = false;
                                break;
                            }
                        }

                        if (shouldUnload && chunk.isLoaded()) {
                            try {
                                chunksToKeepLoaded.remove(chunk);
                                chunk.unload();
                                unloadedChunks++;
                            } catch (Exception ex) {
                                getLogger().severe(getLangMessage("chunk-unload-failed", Collections.singletonMap("chunk", chunk.toString())));
                            }
                        }
                    }

                    // Reports heap use in MiB here, whereas the monitor works with a percentage of
                    // the maximum.
                    double memoryUsage = getMemoryUsage().getUsed() / (1024.0 * 1024.0);
                    double averageTickTime = getAverageTickTime();

                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("unloaded_chunks", String.valueOf(unloadedChunks));
                    placeholders.put("memory_usage", df.format(memoryUsage));
                    placeholders.put("average_tick_time", df.format(averageTickTime));

                    sender.sendMessage(ChatColor.GRAY + "----- " + ChatColor.AQUA + "Chunk Optimization" + ChatColor.GRAY + " -----");
                    sender.sendMessage(ChatColor.AQUA + getLangMessage("unloaded-chunks", placeholders));
                    sender.sendMessage(ChatColor.AQUA + getLangMessage("current-memory-usage", placeholders));
                    sender.sendMessage(ChatColor.AQUA + getLangMessage("current-average-tick-time", placeholders));
                    sender.sendMessage(ChatColor.GRAY + "---------------------------------");
                    getLogger().info(getLangMessage("chunk-optimization-complete", placeholders));
                });
            }
        }.runTaskAsynchronously(this);
    }

    // Reads heap use and requests garbage collection on an async thread, then reports on the main
    // thread. The figure after collection is read once the report task runs, so it can include
    // memory allocated in between.
    private void runChunkGC(final CommandSender sender) {
        new BukkitRunnable() {
            @Override
            public void run() {
                double beforeGC = getMemoryUsage().getUsed() / (1024.0 * 1024.0);
                System.gc();

                Bukkit.getScheduler().runTask(ChunkManager.this, () -> {
                    double afterGC = getMemoryUsage().getUsed() / (1024.0 * 1024.0);
                    // Using the absolute difference means the freed amount is shown as positive
                    // even when heap use grew. Going from 900 to 1000 MiB reports 100.
                    double freedMemory = Math.abs(beforeGC - afterGC);

                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("before_gc", df.format(beforeGC));
                    placeholders.put("after_gc", df.format(afterGC));
                    placeholders.put("freed_memory", df.format(freedMemory));

                    sender.sendMessage(ChatColor.GRAY + "----- " + ChatColor.AQUA + "Garbage Collection" + ChatColor.GRAY + " -----");
                    sender.sendMessage(ChatColor.AQUA + getLangMessage("memory-before-gc", placeholders));
                    sender.sendMessage(ChatColor.AQUA + getLangMessage("memory-after-gc", placeholders));
                    sender.sendMessage(ChatColor.AQUA + getLangMessage("freed-memory", placeholders));
                    sender.sendMessage(ChatColor.GRAY + "---------------------------------");
                    getLogger().info(getLangMessage("garbage-collection-complete", placeholders));
                });
            }
        }.runTaskAsynchronously(this);
    }

    // Builds a summary of every world in one string and sends it as a single message, with
    // newlines separating the lines.
    private void generateChunkSummary(final CommandSender sender) {
        new BukkitRunnable() {
            @Override
            public void run() {
                Bukkit.getScheduler().runTask(ChunkManager.this, () -> {
                    StringBuilder summary = new StringBuilder();
                    summary.append(ChatColor.GRAY).append("----- ").append(ChatColor.AQUA).append("Chunk Summary").append(ChatColor.GRAY).append(" -----\n");

                    for (World world : Bukkit.getWorlds()) {
                        summary.append(ChatColor.AQUA).append(getLangMessage("world-name", Collections.singletonMap("world", world.getName()))).append("\n");
                        summary.append(ChatColor.AQUA).append(getLangMessage("loaded-chunks", Collections.singletonMap("count", String.valueOf(world.getLoadedChunks().length)))).append("\n");

                        int totalEntities = 0;
                        int totalTileEntities = 0;
                        int activeChunks = 0;

                        // Fetches the loaded chunk array again, so its count can differ from the
                        // one printed above if chunks loaded or unloaded in between.
                        Chunk[] worldChunks = world.getLoadedChunks();
                        for (Chunk chunk : worldChunks) {
                            int entitiesInChunk = chunk.getEntities().length;
                            int tileEntitiesInChunk = chunk.getTileEntities().length;

                            totalEntities += entitiesInChunk;
                            totalTileEntities += tileEntitiesInChunk;

                            // A chunk counts as active when it holds at least one entity or tile
                            // entity.
                            if (entitiesInChunk > 0 || tileEntitiesInChunk > 0) {
                                activeChunks++;
                            }
                        }

                        Map<String, String> placeholders = new HashMap<>();
                        placeholders.put("active_chunks", String.valueOf(activeChunks));
                        placeholders.put("total_entities", String.valueOf(totalEntities));
                        placeholders.put("total_tile_entities", String.valueOf(totalTileEntities));

                        summary.append(ChatColor.AQUA).append(getLangMessage("active-chunks", placeholders)).append("\n");
                        summary.append(ChatColor.AQUA).append(getLangMessage("total-entities", placeholders)).append("\n");
                        summary.append(ChatColor.AQUA).append(getLangMessage("total-tile-entities", placeholders)).append("\n");

                        int totalPlayers = world.getPlayers().size();
                        int totalLoadedEntities = world.getEntities().size();
                        // Sums tile entities over a fresh list of loaded chunks, so it matches
                        // total_tile_entities unless the set of loaded chunks changed during the
                        // loop.
                        int totalTileEntitiesWorld = Arrays.stream(world.getLoadedChunks()).mapToInt(c -> c.getTileEntities().length).sum();

                        // The same placeholder map is reused, so the later messages can also use
                        // the per-chunk totals added above.
                        placeholders.put("total_players", String.valueOf(totalPlayers));
                        placeholders.put("total_loaded_entities", String.valueOf(totalLoadedEntities));
                        placeholders.put("total_tile_entities_world", String.valueOf(totalTileEntitiesWorld));

                        summary.append(ChatColor.AQUA).append(getLangMessage("total-players", placeholders)).append("\n");
                        summary.append(ChatColor.AQUA).append(getLangMessage("total-loaded-entities", placeholders)).append("\n");
                        summary.append(ChatColor.AQUA).append(getLangMessage("total-tile-entities-world", placeholders)).append("\n\n");
                    }

                    summary.append(ChatColor.GRAY).append("---------------------------------");
                    sender.sendMessage(summary.toString());
                    getLogger().info(getLangMessage("chunk-summary-generated"));
                });
            }
        }.runTaskAsynchronously(this);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only suggests the maintenance subcommands, only to admins, and only for the first
        // argument.
        if (command.getName().equalsIgnoreCase("maintenance")) {
            if (sender.hasPermission("chunkmanager.admin")) {
                if (args.length == 1) {
                    return Arrays.asList("on", "off", "status");
                }
            }
        }
        // Returning null hands completion back to Bukkit's default behaviour, which suggests
        // online player names.
        return null;
    }
}
