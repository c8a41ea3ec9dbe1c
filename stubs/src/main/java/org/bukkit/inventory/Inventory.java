// Stand-in for Paper's Inventory: slots that stack like a server's (same type and meta merge up to 64).
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    /** Host side: the title it was created with. */
    public Component getTitle() {
        return title;
    }

    public int getSize() {
        return slots.length;
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    public void clear() {
        java.util.Arrays.fill(slots, null);
    }

    public int firstEmpty() {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null || slots[i].getType().isAir()) {
                return i;
            }
        }
        return -1;
    }

    /** Fills matching stacks first, then empty slots; what does not fit comes back keyed by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int amount = item.getAmount();
            for (int slot = 0; slot < slots.length && amount > 0; slot++) {
                ItemStack present = slots[slot];
                // Every material stacks to 64 here; Paper caps each at the material's own max
                // stack size, such as 16 for ender pearls or 1 for tools.
                if (present != null && present.isSimilar(item) && present.getAmount() < ItemStack.MAX_STACK) {
                    int moved = Math.min(amount, ItemStack.MAX_STACK - present.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int slot = firstEmpty(); slot != -1 && amount > 0; slot = firstEmpty()) {
                ItemStack placed = item.clone();
                placed.setAmount(Math.min(amount, ItemStack.MAX_STACK));
                slots[slot] = placed;
                amount -= placed.getAmount();
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }
}
