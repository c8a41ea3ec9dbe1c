package com.Beltano.manager;

import com.Beltano.DEVAbyss;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Reads the newest version from update-url, off the main thread, and tells the log and joining
 * admins when it differs from the running one.
 */
public class UpdateChecker implements Listener {

    private final DEVAbyss plugin;
    /** Set by the async check, read by join events on the main thread. */
    private volatile String latestVersion;

    public UpdateChecker(DEVAbyss plugin) {
        this.plugin = plugin;
    }

    public void check() {
        ConfigManager config = plugin.getConfigManager();
        if (!config.isCheckForUpdates()) return;

        String updateUrl = config.getUpdateUrl();
        if (updateUrl.isEmpty()) {
            plugin.getLogger().info("Update check: no update source set (update-url)");
            return;
        }

        String current = plugin.getDescription().getVersion();
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // The newest version is the first line of plain text at the address.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new URL(updateUrl).openStream(), StandardCharsets.UTF_8))) {
                String line = reader.readLine();
                String version = line == null ? "" : line.trim();
                if (!version.isEmpty() && !version.equals(current)) {
                    latestVersion = version;
                    plugin.getLogger().warning("A new version is available: " + version + " (running " + current + ")");
                }
            } catch (IOException e) {
                plugin.getLogger().warning("Could not check for updates: " + e.getMessage());
            }
        });
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (latestVersion != null && player.hasPermission("abyss.admin")) {
            player.sendMessage(plugin.getMessageManager().get("updateAvailable",
                    "%version%", latestVersion,
                    "%current%", plugin.getDescription().getVersion()));
        }
    }
}
