// Stand-in for the Bukkit server API, written for this project from the calls the plug-in makes.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();
}
