// Stand-in for Paper's InventoryClickEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {

    private final InventoryView view;
    private final int rawSlot;
    private final boolean shiftClick;
    private final ItemStack cursor;
    private final int hotbarButton;

    public InventoryClickEvent(InventoryView view, int rawSlot, boolean shiftClick, ItemStack cursor, int hotbarButton) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.shiftClick = shiftClick;
        this.cursor = cursor;
        this.hotbarButton = hotbarButton;
    }

    public InventoryView getView() {
        return view;
    }

    public HumanEntity getWhoClicked() {
        return view.getPlayer();
    }

    public Inventory getClickedInventory() {
        return view.getInventory(rawSlot);
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public boolean isShiftClick() {
        return shiftClick;
    }

    /** The stack on the cursor, AIR when there is none. */
    public ItemStack getCursor() {
        return cursor;
    }

    /** The hotbar slot of a number-key click, else -1. */
    public int getHotbarButton() {
        return hotbarButton;
    }
}
