// Stand-in for the Bukkit server API, written for this project from the calls the plug-in makes.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's event, this stub has no getBlock(), only the clicked block and its face.
 */
public final class PlayerBucketEmptyEvent extends Event implements Cancellable {
    private final Player player;
    private final Block blockClicked;
    private final BlockFace blockFace;
    private final Material bucket;

    public PlayerBucketEmptyEvent(Player player, Block blockClicked, BlockFace blockFace, Material bucket) {
        this.player = player;
        this.blockClicked = blockClicked;
        this.blockFace = blockFace;
        this.bucket = bucket;
    }

    public Player getPlayer() {
        return player;
    }

    public Block getBlockClicked() {
        return blockClicked;
    }

    public BlockFace getBlockFace() {
        return blockFace;
    }

    public Material getBucket() {
        return bucket;
    }
}
