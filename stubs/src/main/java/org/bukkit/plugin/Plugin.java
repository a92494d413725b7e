// Stands in for the Bukkit API: what the server and libraries know of a plug-in.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    boolean isEnabled();

    File getDataFolder();

    PluginDescriptionFile getDescription();

    Logger getLogger();
}
