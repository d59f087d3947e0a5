// Stand-in for the Bukkit server API, written for this project from the calls the plug-in makes.
// The cancelled flag lives here for brevity; only events that implement Cancellable use it.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
