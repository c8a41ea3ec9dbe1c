/*
 * Sends each player a one-time warning about item clearing when they enter a world where clearing
 * is enabled, and another when they first drop an item in such a world. Both handlers do nothing
 * while clear warnings are turned off in the config. Sent warnings are remembered as "uuid:world"
 * and "uuid:world:drop" keys in one in-memory set, so the two kinds are tracked separately for
 * each world. The set only grows until clearCache empties it, which happens on plugin reload.
 */
package com.Beltano.listener;

import com.Beltano.DEVAbyss;
import com.Beltano.manager.ConfigManager;
import com.Beltano.manager.MessageManager;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;

public class ClearWarningListener implements Listener {

    private final DEVAbyss plugin;
    /**
     * Entries are never removed for players who log out, so a player is warned at most once per
     * world and kind until the next reload.
     */
    private final Set<String> warnedPlayers = new HashSet<>();

    public ClearWarningListener(DEVAbyss plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        ConfigManager config = plugin.getConfigManager();
        if (!config.isClearWarningEnabled()) return;

        Player player = event.getPlayer();
        String worldName = player.getWorld().getName();

        if (!config.isClearEnabled(player.getWorld())) return;

        String key = player.getUniqueId() + ":" + worldName;
        if (warnedPlayers.contains(key)) return;
        warnedPlayers.add(key);

        MessageManager msg = plugin.getMessageManager();
        player.sendMessage(msg.get("clearWarningWorld"));
    }

    @EventHandler
    public void onItemDrop(PlayerDropItemEvent event) {
        ConfigManager config = plugin.getConfigManager();
        if (!config.isClearWarningEnabled()) return;

        Player player = event.getPlayer();
        if (!config.isClearEnabled(player.getWorld())) return;

        String key = player.getUniqueId() + ":" + player.getWorld().getName() + ":drop";
        if (warnedPlayers.contains(key)) return;
        warnedPlayers.add(key);

        MessageManager msg = plugin.getMessageManager();
        int interval = config.getClearInterval();

        // An interval of zero or less makes the drop warning use the message that ties clearing to
        // the Abyss opening, instead of a countdown.
        if (interval <= 0) {
            player.sendMessage(msg.get("clearWarningDropOnOpen"));
        } else {
            int countdown = plugin.getItemClearManager().getCountdown();
            // The current countdown of the clear manager replaces %seconds%, giving the time until
            // the next clear at the moment of the drop.
            player.sendMessage(msg.get("clearWarningDrop", "%seconds%", String.valueOf(countdown)));
        }
    }

    public void clearCache() {
        warnedPlayers.clear();
    }
}
