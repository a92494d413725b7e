// Stands in for the Bukkit API: a tile entity; the stand-in world holds none.
package org.bukkit.block;

public interface BlockState {
}
