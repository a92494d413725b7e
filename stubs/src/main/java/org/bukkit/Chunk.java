// Stands in for the Bukkit API: a 16 by 16 column of a world, loaded or not.
package org.bukkit;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.event.world.ChunkUnloadEvent;

public class Chunk {
    private final World world;
    private final int x;
    private final int z;
    private boolean loaded;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public World getWorld() {
        return world;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Ignores generate and always loads; Bukkit leaves an ungenerated chunk unloaded when generate
     * is false.
     */
    public boolean load(boolean generate) {
        loaded = true;
        return true;
    }

    public boolean unload() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        Bukkit.getServer().getPluginManager().callEvent(new ChunkUnloadEvent(this));
        return true;
    }

    public Entity[] getEntities() {
        return world.getEntities().stream()
                .filter(entity -> entity.getLocation().getBlockX() >> 4 == x && entity.getLocation().getBlockZ() >> 4 == z)
                .toArray(Entity[]::new);
    }

    /**
     * Always empty, unlike Bukkit's.
     */
    public BlockState[] getTileEntities() {
        return new BlockState[0];
    }
}
