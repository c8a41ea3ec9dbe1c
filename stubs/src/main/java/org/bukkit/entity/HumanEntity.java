// Stand-in for Paper's HumanEntity: an entity with an inventory and an open inventory view.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public abstract class HumanEntity extends Entity {

    private final PlayerInventory inventory = new PlayerInventory();
    private InventoryView openView;

    protected HumanEntity(Location location) {
        super(location);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Null while no inventory is open. */
    public InventoryView getOpenInventory() {
        // Null here when nothing is open; Paper instead returns the player's own crafting view.
        return openView;
    }

    public InventoryView openInventory(Inventory top) {
        closeInventory();
        openView = new InventoryView(top, inventory, this);
        return openView;
    }

    public void closeInventory() {
        if (openView != null) {
            Bukkit.getServer().getPluginManager().callEvent(new InventoryCloseEvent(openView));
            openView = null;
        }
    }
}
