// Stand-in for the Bukkit server API, written for this project from the calls the plug-in makes.
package org.bukkit;

public enum Material {
    AIR(false),
    STONE(true),
    DIRT(true),
    WATER(false),
    LAVA(false),
    LAVA_BUCKET(false);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }
}
