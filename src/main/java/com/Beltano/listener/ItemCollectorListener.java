/*
 * Rescues dropped items that are about to despawn by copying them into the Abyss storage. This
 * only happens when collect-on-despawn is on, collecting is enabled for the item's world, the
 * Abyss is open, and the item is not excluded. The despawn event itself is left alone, so the
 * entity disappears either way. Running at MONITOR with ignoreCancelled means it acts only on
 * despawns that other handlers let through.
 */
package com.Beltano.listener;

import com.Beltano.DEVAbyss;
import com.Beltano.manager.AbyssManager;
import com.Beltano.manager.ConfigManager;

import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.inventory.ItemStack;

public class ItemCollectorListener implements Listener {

    private final DEVAbyss plugin;

    public ItemCollectorListener(DEVAbyss plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemDespawn(ItemDespawnEvent event) {
        ConfigManager config = plugin.getConfigManager();

        if (!config.isCollectOnDespawn()) {
            return;
        }

        Item itemEntity = event.getEntity();
        if (!config.isCollectEnabled(itemEntity.getWorld())) {
            return;
        }

        AbyssManager abyssManager = plugin.getAbyssManager();
        if (!abyssManager.isOpen()) {
            return;
        }

        ItemStack item = itemEntity.getItemStack();

        if (plugin.getExcludeManager().isExcluded(item)) {
            return;
        }

        // A clone is passed so the entity's own stack is not changed; whatever addItem hands back
        // as not stored is lost with the entity.
        ItemStack remaining = abyssManager.addItem(item.clone());

        // Logs at fine level when at least part was stored, for example 64 despawning items with
        // 20 left over.
        if (remaining == null || remaining.getAmount() < item.getAmount()) {
            plugin.getLogger().fine("Saved despawning item to abyss: " + item.getType());
        }
    }
}
