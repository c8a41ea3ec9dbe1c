package com.Beltano.listener;

import com.Beltano.DEVAbyss;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ItemSpawnEvent;

/**
 * Tracks the chunk of every item that appears, so the Abyss collection and the ground clear can
 * still reach it after the chunk unloads.
 */
public class ItemSpawnListener implements Listener {

    private final DEVAbyss plugin;

    public ItemSpawnListener(DEVAbyss plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR with ignoreCancelled runs last and only for items that really appear.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemSpawn(ItemSpawnEvent event) {
        Item item = event.getEntity();
        Location location = item.getLocation();
        plugin.getItemChunkTracker().track(item.getWorld(), location.getBlockX(), location.getBlockZ());
    }
}
