// Stands in for the Bukkit API: static access to the running stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static List<World> getWorlds() {
        // Always the one world; Bukkit lists every loaded world.
        return List.of(server.world);
    }

    public static BukkitScheduler getScheduler() {
        return server;
    }

    public static CommandSender getConsoleSender() {
        return server.console;
    }

    public static String getName() {
        return "ChunkManager stand-in server";
    }

    public static String getVersion() {
        return "stand-in";
    }

    public static boolean getOnlineMode() {
        // Fixed, not read from settings.
        return false;
    }
}
