// Stand-in for Paper's PlayerInventory: the 36 storage slots of a player.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class PlayerInventory extends Inventory {

    public PlayerInventory() {
        super(null, 36, Component.text("Inventory"));
    }
}
