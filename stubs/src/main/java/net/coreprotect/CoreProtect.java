// Stand-in for the CoreProtect block-logging plug-in, written for this project from the calls the
// plug-in makes: it logs every block a player places or breaks, for CoreProtectAPI to look up.
package net.coreprotect;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class CoreProtect extends JavaPlugin implements Listener {
    private final CoreProtectAPI api = new CoreProtectAPI(this);

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
    }

    public CoreProtectAPI getAPI() {
        return api;
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        api.log(event.getPlayer().getName(), event.getBlockPlaced(), 1);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        api.log(event.getPlayer().getName(), event.getBlock(), 0);
    }
}
