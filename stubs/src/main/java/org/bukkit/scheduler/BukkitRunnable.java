// Stands in for the Bukkit API: a task that schedules itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    /**
     * Returns nothing here; Bukkit returns a BukkitTask.
     */
    public void runTaskTimer(Plugin plugin, long delay, long period) {
        Bukkit.getServer().runTaskTimer(plugin, this, delay, period);
    }

    public void runTaskAsynchronously(Plugin plugin) {
        Bukkit.getServer().runTaskAsynchronously(plugin, this);
    }
}
