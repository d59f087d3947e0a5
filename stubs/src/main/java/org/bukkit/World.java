// Stand-in for the Bukkit server API, written for this project from the calls the plug-in makes.
// A flat world: stone up to y 63 and air above, except for the blocks that were changed.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;

public final class World {
    private final String name;
    private final Map<String, Material> changed = new HashMap<String, Material>();

    public World(String name) {
        this.name = name;
    }

    /**
     * The id comes from the name, so it stays the same from one start to the next, as a saved
     * world keeps it.
     */
    public UUID getUID() {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        return changed.getOrDefault(x + "," + y + "," + z, y <= 63 ? Material.STONE : Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) {
        changed.put(x + "," + y + "," + z, type);
    }
}
