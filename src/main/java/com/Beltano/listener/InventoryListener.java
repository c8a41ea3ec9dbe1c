package com.Beltano.listener;

import com.Beltano.DEVAbyss;
import com.Beltano.manager.AbyssManager;

import java.util.HashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps the Abyss GUI from receiving items. With pagination on, items are only taken through this
 * listener.
 */
public class InventoryListener implements Listener {
    
    private final DEVAbyss plugin;
    
    public InventoryListener(DEVAbyss plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        
        AbyssManager abyssManager = plugin.getAbyssManager();
        Inventory topInventory = event.getView().getTopInventory();
        
        // Check if it's the Abyss inventory (top = container GUI)
        if (topInventory.getHolder() != abyssManager) {
            return;
        }
        
        // Pagination mode
        if (plugin.getConfigManager().isPaginationEnabled()) {
            // Shift-click from player inventory → block
            if (event.getClickedInventory() == player.getInventory() && event.isShiftClick()) {
                // A shift-click from the player's inventory would move items into the Abyss, so it
                // is cancelled.
                event.setCancelled(true);
                return;
            }
            
            // Player inventory → allow normal interaction
            if (event.getClickedInventory() == player.getInventory()) {
                return;
            }
            
            // Top inventory clicks
            int slot = event.getRawSlot();
            
            // Prev/Page/Next buttons
            if (slot == 45 || slot == 49 || slot == 53) {
                // This layout assumes a 54-slot top inventory. Slot 45 goes to the previous page
                // and 53 to the next, while a click on 49 is only cancelled.
                event.setCancelled(true);
                if (slot == 45) {
                    abyssManager.prevPage(player);
                } else if (slot == 53) {
                    abyssManager.nextPage(player);
                }
                return;
            }
            
            // Other top inventory slot → take item from abyss storage
            if (slot >= 0 && slot < 54 && slot != 45 && slot != 49 && slot != 53) {
                // The click is cancelled and the item is handed out by hand, so the stored list,
                // not the displayed slot, decides what the player gets.
                event.setCancelled(true);
                int page = abyssManager.getPlayerPage(player);
                ItemStack itemInList = abyssManager.getItem(slot, page);
                if (itemInList != null) {
                    // Give item to player
                    HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(itemInList.clone());
                    // Items that do not fit into the player's inventory are dropped at the
                    // player's location rather than lost.
                    if (!leftover.isEmpty()) {
                        for (ItemStack item : leftover.values()) {
                            player.getWorld().dropItemNaturally(player.getLocation(), item);
                        }
                    }
                    // The item is removed from storage only after the player received it.
                    abyssManager.removeItem(slot, page);
                    // Refresh display after one tick so removal is visible
                    plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                        // The page is redrawn only if the Abyss is still open and the player still
                        // views it one tick later.
                        if (abyssManager.isOpen() && abyssManager.isViewer(player)) {
                            abyssManager.openPage(player, page);
                        }
                    }, 1L);
                }
                return;
            }
            
            return;
        }
        
        // Pagination off
        if (event.getClickedInventory() == player.getInventory() && event.isShiftClick()) {
            // Block shift-clicking items into the Abyss
            event.setCancelled(true);
        } else if (event.getClickedInventory() == topInventory && (!event.getCursor().getType().isAir()
                || event.getHotbarButton() >= 0 && player.getInventory().getItem(event.getHotbarButton()) != null)) {
            // A stack on the cursor, or in the hotbar slot of a number key, would be put into the Abyss
            event.setCancelled(true);
        }
    }
    
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        
        AbyssManager abyssManager = plugin.getAbyssManager();
        Inventory topInventory = event.getView().getTopInventory();
        
        // Check if it's the Abyss inventory
        if (topInventory.getHolder() != abyssManager) {
            return;
        }
        
        // Check if any affected slot is in the top inventory (0-53)
        for (int slot : event.getRawSlots()) {
            // Any drag touching top slots 0-53 is cancelled as a whole, while drags limited to the
            // player's inventory go through.
            if (slot >= 0 && slot < 54) {
                event.setCancelled(true);
                break;
            }
        }
    }
    
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        
        AbyssManager abyssManager = plugin.getAbyssManager();
        // This stops tracking the player as a viewer once their inventory closes.
        if (abyssManager.isViewer(player)) {
            abyssManager.removeViewer(player);
        }
    }
}
