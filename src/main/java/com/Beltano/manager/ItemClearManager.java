/*
 * Removes dropped items on a timer in worlds with clear-items enabled, and warns players in those
 * worlds first. start schedules a once-per-second tick only when a listed world has clearing on
 * and the interval is positive. tick counts down, sends each configured warning once per cycle,
 * sweeps at zero and resets the countdown. A sweep removes loaded items that are old enough and
 * not excluded. It then has ItemChunkTracker remove items in tracked unloaded chunks without the
 * age check. clearNow does the same sweep on demand, ignoring age for all items.
 */
package com.Beltano.manager;

import com.Beltano.DEVAbyss;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class ItemClearManager {

    private final DEVAbyss plugin;
    /**
     * Null whenever no timer is running.
     */
    private BukkitTask clearTask;
    /**
     * Seconds until the next sweep, decremented once per tick.
     */
    private int countdown;
    /**
     * Warning times already broadcast in the current cycle; cleared after each sweep and on start.
     */
    private final Set<Integer> sentWarnings = new HashSet<>();

    public ItemClearManager(DEVAbyss plugin) {
        this.plugin = plugin;
    }

    public void start() {
        ConfigManager config = plugin.getConfigManager();
        
        // Unlisted worlds never have clearing on, so with no listed clear world there is nothing
        // to sweep.
        if (!config.hasAnyClearWorld()) {
            plugin.getLogger().info("Item clear disabled (no worlds with clear-items)");
            return;
        }

        int interval = config.getClearInterval();
        
        // A zero or negative interval starts no timer.
        if (interval <= 0) {
            plugin.getLogger().info("Item clear: on-open mode (clears when abyss opens)");
            return;
        }

        countdown = interval;
        sentWarnings.clear();

        // First run after 20 ticks, then every 20 ticks, which is one second at the normal 20
        // ticks per second.
        clearTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
        plugin.getLogger().info("Item clear scheduler started (every " + interval + "s)");
    }

    private void tick() {
        ConfigManager config = plugin.getConfigManager();

        // Check warnings
        List<Integer> warningTimes = config.getClearWarningTimes();
        plugin.getLogger().fine("Clear tick: countdown=" + countdown + ", warnings=" + warningTimes);
        
        for (int warningTime : warningTimes) {
            // Checked before the decrement, against the seconds left after it: with interval 60,
            // the warning at 30 is sent on the 30th tick, 30 ticks before the clear. Times at or
            // above the interval never fire, and sentWarnings stops a duplicate time in the list
            // from sending twice.
            if (countdown - 1 == warningTime && !sentWarnings.contains(warningTime)) {
                sentWarnings.add(warningTime);
                plugin.getLogger().info("Sending clear warning: " + warningTime + "s remaining");
                broadcastWarning(warningTime);
            }
        }

        // With interval 60, the countdown reaches 0 on the 60th tick and the sweep runs then.
        countdown--;

        if (countdown <= 0) {
            plugin.getLogger().info("Clearing items now!");
            clearItems();
            // The next cycle length is re-read from the config, so a reloaded interval applies
            // from the next cycle without rescheduling the task.
            countdown = config.getClearInterval();
            sentWarnings.clear();
        }
    }

    private void broadcastWarning(int secondsLeft) {
        ConfigManager config = plugin.getConfigManager();
        MessageManager msg = plugin.getMessageManager();

        // The message is built once with %seconds% filled in, then sent to each player in a world
        // where clearing is enabled.
        Component message = msg.get("clearBroadcast", "%seconds%", String.valueOf(secondsLeft));
        
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (config.isClearEnabled(player.getWorld())) {
                player.sendMessage(message);
            }
        }
    }

    /**
     * Calling it again after the task is stopped does nothing.
     */
    public void stop() {
        if (clearTask != null) {
            clearTask.cancel();
            clearTask = null;
        }
    }

    /**
     * start re-reads the config, so the countdown restarts at the full interval.
     */
    public void restart() {
        stop();
        start();
    }

    /**
     * Loaded items must meet the minimum age. Items in unloaded chunks are cleared without it,
     * over later ticks, and are not part of these counts.
     */
    private void clearItems() {
        ConfigManager config = plugin.getConfigManager();
        ItemChunkTracker tracker = plugin.getItemChunkTracker();
        int totalCleared = 0;

        for (World world : Bukkit.getWorlds()) {
            if (!config.isClearEnabled(world)) {
                continue;
            }

            int cleared = 0;

            for (Entity entity : world.getEntities()) {
                if (entity instanceof Item item) {
                    if (clearItemEntity(item, true)) {
                        cleared++;
                    }
                }
            }

            tracker.processUnloadedChunks(world, candidate -> clearItemEntity(candidate, false));
            
            if (cleared > 0) {
                totalCleared += cleared;
                plugin.getLogger().fine("Cleared " + cleared + " items from " + world.getName());
            }
        }

        if (totalCleared > 0) {
            plugin.getLogger().fine("Total items cleared: " + totalCleared);
        }
    }

    /**
     * Checks run in order: the entity is live, its world has clearing enabled, it is old enough
     * (when respectAge is set), and it is not excluded. With minAge 100, an item that has lived 80
     * ticks is kept. The world check is repeated here because the tracker also calls this for
     * chunks it loads.
     */
    private boolean clearItemEntity(Item item, boolean respectAge) {
        if (item == null || !item.isValid() || item.isDead()) {
            return false;
        }

        ConfigManager config = plugin.getConfigManager();
        if (!config.isClearEnabled(item.getWorld())) {
            return false;
        }
        if (respectAge && item.getTicksLived() < config.getClearMinAge()) {
            return false;
        }
        if (plugin.getExcludeManager().isExcluded(item.getItemStack())) {
            return false;
        }

        item.remove();
        return true;
    }

    public int getCountdown() {
        return countdown;
    }

    /**
     * Ignores item age. The returned count covers only items in loaded chunks, because removals
     * from unloaded chunks finish on later ticks.
     */
    public int clearNow() {
        ConfigManager config = plugin.getConfigManager();
        ItemChunkTracker tracker = plugin.getItemChunkTracker();
        int totalCleared = 0;

        for (World world : Bukkit.getWorlds()) {
            if (!config.isClearEnabled(world)) continue;

            for (Entity entity : world.getEntities()) {
                if (entity instanceof Item item && clearItemEntity(item, false)) {
                    totalCleared++;
                }
            }

            tracker.processUnloadedChunks(world, candidate ->
                    clearItemEntity(candidate, false));
        }

        return totalCleared;
    }
}
