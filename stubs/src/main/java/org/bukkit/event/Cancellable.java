// Stand-in for the Bukkit server API, written for this project from the calls the plug-in makes.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancelled);
}
