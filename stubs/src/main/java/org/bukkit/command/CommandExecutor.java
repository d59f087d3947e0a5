// Stand-in for the Bukkit server API, written for this project from the calls the plug-in makes.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
