// Stand-in for the Bukkit API (no registry serves it): a loaded plugin, as other code sees it.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {

    File getDataFolder();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    FileConfiguration getConfig();

    void saveResource(String resourcePath, boolean replace);
}
