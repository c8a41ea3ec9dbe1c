// Stand-in for Paper's Material: the few materials the plug-in, its runs and its tests use.
package org.bukkit;

public enum Material {
    AIR, ARROW, PAPER, STONE, DIRT, COBBLESTONE, DIAMOND;

    public boolean isAir() {
        return this == AIR;
    }
}
