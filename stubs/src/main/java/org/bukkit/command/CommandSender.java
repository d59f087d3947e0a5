// Stand-in for the Bukkit server API, written for this project from the calls the plug-in makes.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);
}
