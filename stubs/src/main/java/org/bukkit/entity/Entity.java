// Stands in for the Bukkit API: something that stands at a location.
package org.bukkit.entity;

import org.bukkit.Location;

public interface Entity {
    Location getLocation();
}
