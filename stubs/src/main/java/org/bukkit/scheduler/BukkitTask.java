// Stands in for the Bukkit API: a scheduled task.
package org.bukkit.scheduler;

/**
 * Empty here; Bukkit's task offers getTaskId and cancel.
 */
public interface BukkitTask {
}
