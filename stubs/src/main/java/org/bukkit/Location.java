// Stands in for the Bukkit API: a block position in a world.
package org.bukkit;

/**
 * Lacks Bukkit's y coordinate.
 */
public class Location {
    private final World world;
    private final int blockX;
    private final int blockZ;

    public Location(World world, int blockX, int blockZ) {
        this.world = world;
        this.blockX = blockX;
        this.blockZ = blockZ;
    }

    public World getWorld() {
        return world;
    }

    public int getBlockX() {
        return blockX;
    }

    public int getBlockZ() {
        return blockZ;
    }
}
