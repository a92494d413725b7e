// Stands in for the Bukkit server: one world, its players, the scheduler, the plug-in loader and the console.
package org.bukkit;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.jline.reader.Candidate;
import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.UserInterruptException;

public class Server implements BukkitScheduler {
    private static final Logger LOGGER = Logger.getLogger("Server");
    final World world = new World("world");
    final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            System.out.println(message);
        }
    };
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Queue<Task> tasks = new ConcurrentLinkedQueue<>();
    /**
     * One thread, so async tasks run one at a time in order; Bukkit runs them on a pool, possibly
     * at once.
     */
    private final ExecutorService async = Executors.newSingleThreadExecutor();
    private volatile long currentTick;

    public Server() {
        Bukkit.server = this;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    public JavaPlugin load(ClassLoader loader, File pluginsFolder) throws ReflectiveOperationException {
        JavaPlugin plugin = JavaPlugin.load(loader, pluginsFolder);
        plugins.add(plugin);
        return plugin;
    }

    private PluginCommand getCommand(String name) {
        return plugins.stream().map(plugin -> plugin.getCommand(name)).filter(command -> command != null).findFirst().orElse(null);
    }

    /** Runs one console line: join, tp, stop or a plug-in command, with or without its slash. */
    public void handle(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split(" ");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        switch (words[0]) {
            case "join" -> players.put(args[0], new Player(args[0], false, new Location(world, 0, 0)));
            case "tp" -> move(players.get(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
            // Exits at once without disabling plug-ins or saving, unlike a Bukkit server's stop.
            case "stop" -> System.exit(0);
            default -> {
                PluginCommand command = getCommand(words[0]);
                if (command == null) {
                    sender.sendMessage("Unknown command: " + words[0]);
                } else {
                    command.execute(sender, words[0], args);
                }
            }
        }
    }

    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = getCommand(words[0]);
        List<String> completions = command == null ? null : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        // No completions give an empty list here, whereas Bukkit falls back to online player
        // names.
        return completions == null ? List.of() : completions;
    }

    private void move(Player player, int x, int z) {
        player.teleport(new Location(world, x, z));
        // Fired after the player has moved and cannot prevent it; Bukkit fires
        // PlayerTeleportEvent, a PlayerMoveEvent, before a teleport.
        pluginManager.callEvent(new PlayerMoveEvent(player));
        // Each move at once unloads every loaded chunk more than 10 chunks from all players on
        // either axis; Bukkit unloads on its own schedule.
        for (Chunk chunk : world.getLoadedChunks()) {
            if (players.values().stream().allMatch(other -> Math.abs(chunk.getX() - (other.getLocation().getBlockX() >> 4)) > 10
                    || Math.abs(chunk.getZ() - (other.getLocation().getBlockZ() >> 4)) > 10)) {
                chunk.unload();
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 1, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Task scheduled = new Task(task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    /**
     * Returns nothing here; Bukkit returns the BukkitTask.
     */
    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        async.execute(() -> run(task));
    }

    /** Waits until every task handed to runTaskAsynchronously so far has run. */
    public void awaitAsync() throws InterruptedException, ExecutionException {
        async.submit(() -> { }).get();
    }

    public void tick() {
        currentTick++;
        for (Task task : tasks) {
            if (task.due <= currentTick) {
                if (task.period > 0) {
                    task.due += task.period;
                } else {
                    tasks.remove(task);
                }
                run(task.runnable);
            }
        }
    }

    private static void run(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "A task threw an exception", e);
        }
    }

    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long due;

        private Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Server server = new Server();
        File pluginsFolder = new File("plugins");
        File[] jars = pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()), pluginsFolder);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Could not load " + jar, e);
            }
        }
        LineReader reader = LineReaderBuilder.builder()
                .completer((lineReader, line, candidates) -> server.complete(server.console, line.line().substring(0, line.cursor()))
                        .forEach(word -> candidates.add(new Candidate(word))))
                .build();
        new Thread(() -> {
            String line = "";
            while (!line.equals("stop")) {
                try {
                    line = reader.readLine("> ").trim();
                } catch (UserInterruptException | EndOfFileException e) {
                    line = "stop";
                }
                String command = line;
                if (!command.isEmpty()) {
                    server.runTask(null, () -> server.handle(server.console, command));
                }
            }
        }).start();
        while (true) {
            long start = System.currentTimeMillis();
            server.tick();
            Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - start)));
        }
    }
}
