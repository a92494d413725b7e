// Stands in for the Bukkit API: a world whose chunks load when asked for and whose only entities are its players.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class World {
    private final String name;
    private final Map<List<Integer>, Chunk> chunks = new HashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Chunk getChunkAt(int x, int z) {
        Chunk chunk = chunks.computeIfAbsent(List.of(x, z), key -> new Chunk(this, x, z));
        chunk.load(true);
        return chunk;
    }

    public Chunk[] getLoadedChunks() {
        return chunks.values().stream().filter(Chunk::isLoaded).toArray(Chunk[]::new);
    }

    public List<Player> getPlayers() {
        return new ArrayList<>(Bukkit.getOnlinePlayers());
    }

    /**
     * Only players; Bukkit also lists every other entity.
     */
    public List<Entity> getEntities() {
        return new ArrayList<>(getPlayers());
    }
}
