// Stand-in for the Bukkit server API, written for this project from the calls the plug-in makes.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    String getName();

    Location getLocation();
}
