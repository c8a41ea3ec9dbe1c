/*
 * Runs a timed cycle in which item stacks lying on the ground are swept into a shared chest-style
 * GUI that players may open only during a limited window, after which everything collected is
 * discarded. A repeating task, run about once a second, starts a cycle once enough players are
 * online, sets nextOpenTime, sends reminder and clear-warning broadcasts, and calls open when that
 * time arrives. open collects items, may clear ground items, and schedules close. Items live
 * either directly in one fixed inventory or, with pagination on, in the allItems list, which is
 * drawn into fresh 54-slot page inventories with three navigation slots. The scheduler, open,
 * close, reload and openFor share isOpen, cycleInProgress, nextOpenTime and the two sent-sets.
 */
package com.Beltano.manager;

import com.Beltano.DEVAbyss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;

/**
 * Holder for every inventory it creates, the fixed one and each page inventory alike, while
 * getInventory returns only the fixed one.
 */
public class AbyssManager implements InventoryHolder {

    private final DEVAbyss plugin;
    private Inventory abyssInventory;
    /**
     * True from open until close; reminders, warnings and the open check run only while it is
     * false.
     */
    private boolean isOpen = false;
    /**
     * Epoch milliseconds of the next opening; it is only recomputed when a cycle starts, on close,
     * or on reload after it has passed.
     */
    private long nextOpenTime = 0;

    private BukkitTask schedulerTask;
    private BukkitTask closeTask;
    /**
     * Stays false until the minimum player count is met, and is reset by close when players drop
     * below it.
     */
    private boolean cycleInProgress = false;

    /**
     * Reminder minute values already announced this countdown, so each fires once.
     */
    private final Set<Integer> sentReminders = new HashSet<>();
    /**
     * Clear-warning second values already announced this countdown.
     */
    private final Set<Integer> sentClearWarnings = new HashSet<>();
    private final Set<Player> viewers = new HashSet<>();

    /**
     * Holds collected stacks only in pagination mode; each page shows a slice of it.
     */
    private final List<ItemStack> allItems = new ArrayList<>();
    /**
     * Page each player last opened, used to turn pages and cleared whenever inventories are
     * rebuilt or closed.
     */
    private final Map<Player, Integer> playerPages = new HashMap<>();

    public AbyssManager(DEVAbyss plugin) {
        this.plugin = plugin;
        createInventory();
    }

    private void createInventory() {
        ConfigManager config = plugin.getConfigManager();
        MessageManager msg = plugin.getMessageManager();

        Component title = msg.parseColors(config.getGuiName());
        int size = config.getGuiSize();
        // Rounds down to a whole number of rows and clamps to 9..54, for example 50 becomes 45, 60
        // becomes 54 and 5 becomes 9.
        size = (size / 9) * 9;
        if (size < 9) size = 9;
        if (size > 54) size = 54;

        abyssInventory = Bukkit.createInventory(this, size, title);
    }

    private void calculateNextOpenTime() {
        // getOpenDuration is read in seconds and used as the wait before the next opening.
        nextOpenTime = System.currentTimeMillis() + (plugin.getConfigManager().getOpenDuration() * 1000L);
    }

    public void startScheduler() {
        // Cancels any running timer first so two countdowns never run side by side.
        if (schedulerTask != null) {
            schedulerTask.cancel();
        }

        schedulerTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            ConfigManager config = plugin.getConfigManager();
            int minPlayers = config.getMinPlayers();

            if (!cycleInProgress) {
                // Below the minimum, the tick returns before any countdown, reminder or opening
                // logic runs.
                if (minPlayers > 0 && Bukkit.getOnlinePlayers().size() < minPlayers) {
                    return;
                }

                cycleInProgress = true;
                calculateNextOpenTime();
                sentReminders.clear();
                sentClearWarnings.clear();

                if (minPlayers > 0) {
                    plugin.getLogger().info("Enough players online (" + Bukkit.getOnlinePlayers().size() + "/" + minPlayers + ") - starting abyss cycle");
                }
            }

            long currentTime = System.currentTimeMillis();
            long timeUntilOpen = nextOpenTime - currentTime;
            // Integer division truncates, so 299 999 ms counts as 299 seconds.
            long secondsUntilOpen = timeUntilOpen / 1000;

            if (!isOpen) {
                for (int reminderMinutes : config.getReminders()) {
                    int reminderSeconds = reminderMinutes * 60;
                    // Each reminder has a two-second window; a 5-minute reminder fires when
                    // secondsUntilOpen is 300 or 299, so a roughly one-second tick still lands in
                    // it, and the set stops a second send.
                    if (!sentReminders.contains(reminderMinutes) &&
                            secondsUntilOpen <= reminderSeconds &&
                            secondsUntilOpen > reminderSeconds - 2) {
                        broadcastMessage("reminder", "%time%", String.valueOf(reminderMinutes));
                        sentReminders.add(reminderMinutes);
                    }
                }

                // Per-second clear warnings apply only in on-open clear mode, meaning a clear
                // interval of zero or less with at least one world set to clear.
                if (config.getClearInterval() <= 0 && config.hasAnyClearWorld()) {
                    for (int warningSeconds : config.getClearWarningTimes()) {
                        if (!sentClearWarnings.contains(warningSeconds) &&
                                secondsUntilOpen <= warningSeconds &&
                                secondsUntilOpen > warningSeconds - 2) {
                            broadcastClearWarningSeconds(warningSeconds);
                            sentClearWarnings.add(warningSeconds);
                        }
                    }
                }
            }

            if (!isOpen && currentTime >= nextOpenTime) {
                open();
            }

        }, 0L, 20L);
    }

    public void open() {
        if (isOpen) return;

        isOpen = true;
        // Emptied so the next countdown can send its reminders again.
        sentReminders.clear();
        sentClearWarnings.clear();

        // Collection runs before the ground clear, so collected stacks are already out of the
        // world when clearNow runs.
        int collected = collectAllGroundItems();
        plugin.getLogger().info("Collected " + collected + " item stacks from ground");

        ConfigManager config = plugin.getConfigManager();
        if (config.getClearInterval() <= 0 && config.hasAnyClearWorld()) {
            broadcastClearWarning();
            int cleared = plugin.getItemClearManager().clearNow();
            if (cleared > 0) {
                plugin.getLogger().info("Cleared " + cleared + " items from ground (on-open mode)");
            }
        }

        broadcastMessage("openMessage");

        int openTime = plugin.getConfigManager().getOpenTime();
        // Open time is in seconds and the scheduler counts ticks at 20 per second, so 60 seconds
        // becomes 1200 ticks.
        closeTask = Bukkit.getScheduler().runTaskLater(plugin, this::close, openTime * 20L);

        plugin.getLogger().info("Abyss opened for " + openTime + " seconds");
    }

    /**
     * Sweeps loaded item entities with the minimum-age rule, then hands unloaded-chunk items to
     * the tracker without it; the returned count covers only the loaded sweep, and it stops early
     * once no space is left.
     */
    private int collectAllGroundItems() {
        ConfigManager config = plugin.getConfigManager();
        ItemChunkTracker tracker = plugin.getItemChunkTracker();
        int collected = 0;

        for (World world : Bukkit.getWorlds()) {
            if (!config.isCollectEnabled(world)) continue;

            for (Item itemEntity : world.getEntitiesByClass(Item.class)) {
                if (collectItemEntity(itemEntity, true)) {
                    collected++;
                }

                // Checked after every entity so a full abyss ends the whole sweep at once.
                if (!hasSpace()) {
                    return collected;
                }
            }

            tracker.processUnloadedChunks(world, item -> collectItemEntity(item, false));
        }

        return collected;
    }

    /**
     * Returns true when at least part of the stack was stored. For example a 64 stack where the
     * inventory takes 40 leaves 24 on the ground and counts as collected.
     */
    private boolean collectItemEntity(Item itemEntity, boolean respectAge) {
        if (itemEntity == null || !itemEntity.isValid() || itemEntity.isDead()) {
            return false;
        }

        ConfigManager config = plugin.getConfigManager();
        if (!config.isCollectEnabled(itemEntity.getWorld())) {
            return false;
        }

        // Age is compared in ticks lived, so freshly dropped items stay on the ground during a
        // loaded sweep.
        if (respectAge && itemEntity.getTicksLived() < config.getMinItemAge()) {
            return false;
        }

        ItemStack item = itemEntity.getItemStack();
        if (plugin.getExcludeManager().isExcluded(item)) {
            return false;
        }

        if (!hasSpace()) {
            return false;
        }

        // A clone is stored so the entity's own stack is not shared with the inventory.
        ItemStack remaining = addItem(item.clone());
        if (remaining == null) {
            itemEntity.remove();
            return true;
        } else if (remaining.getAmount() < item.getAmount()) {
            itemEntity.setItemStack(remaining);
            return true;
        }
        return false;
    }

    public void close() {
        if (!isOpen) return;

        isOpen = false;

        // Loops over a copy so changes to viewers while inventories close do not disturb the loop.
        for (Player viewer : new HashSet<>(viewers)) {
            viewer.closeInventory();
        }
        viewers.clear();
        playerPages.clear();

        // All collected items, in either storage mode, are discarded at close.
        abyssInventory.clear();
        allItems.clear();

        int minPlayers = plugin.getConfigManager().getMinPlayers();
        int onlinePlayers = Bukkit.getOnlinePlayers().size();

        // Below the minimum the cycle ends, the scheduler waits for players again, and the
        // time-left placeholder becomes "...".
        if (minPlayers > 0 && onlinePlayers < minPlayers) {
            cycleInProgress = false;
            plugin.getLogger().info("Abyss closed. Not enough players (" + onlinePlayers + "/" + minPlayers + ") - waiting for players to start next cycle.");

            if (onlinePlayers > 0) {
                broadcastMessage("closeMessage", "%timeleft%", "...");
            }
        } else {
            // Otherwise the next countdown starts from this moment.
            calculateNextOpenTime();
            String timeLeft = formatTime((nextOpenTime - System.currentTimeMillis()) / 1000);
            broadcastMessage("closeMessage", "%timeleft%", timeLeft);

            plugin.getLogger().info("Abyss closed. Next opening in " + timeLeft);
        }
    }

    /**
     * Rebuilds the fixed inventory from the current config while keeping its contents, and, if the
     * abyss is open, gives it a fresh full open period.
     */
    public void reload() {
        if (closeTask != null) {
            closeTask.cancel();
            closeTask = null;
        }

        // Viewers are closed out first, so no one can take an item from the old inventory after it
        // has been copied.
        for (Player viewer : new HashSet<>(viewers)) {
            viewer.closeInventory();
        }
        viewers.clear();

        ItemStack[] contents = abyssInventory.getContents();
        createInventory();

        // Copies only slots that fit the new size; shrinking from 54 to 27 drops whatever sat in
        // slots 27 to 53.
        for (int i = 0; i < Math.min(contents.length, abyssInventory.getSize()); i++) {
            if (contents[i] != null) {
                abyssInventory.setItem(i, contents[i]);
            }
        }

        playerPages.clear();

        // A future opening time is kept as is; only one already passed is moved forward.
        if (!isOpen) {
            if (nextOpenTime < System.currentTimeMillis()) {
                calculateNextOpenTime();
            }
        } else {
            int openTime = plugin.getConfigManager().getOpenTime();
            closeTask = Bukkit.getScheduler().runTaskLater(plugin, this::close, openTime * 20L);
        }

        // Clearing lets reminders still inside the remaining countdown fire again.
        sentReminders.clear();
        sentClearWarnings.clear();
    }

    /**
     * Cancels both timers and closes views; the fixed inventory's contents are left as they are.
     */
    public void shutdown() {
        if (schedulerTask != null) {
            schedulerTask.cancel();
        }
        if (closeTask != null) {
            closeTask.cancel();
        }

        for (Player viewer : new HashSet<>(viewers)) {
            viewer.closeInventory();
        }
        viewers.clear();
        playerPages.clear();
        allItems.clear();
    }

    /**
     * Returns null when the whole stack was stored, otherwise what was not stored; null or air
     * also returns null and excluded stacks come back unchanged.
     */
    public ItemStack addItem(ItemStack item) {
        if (item == null || item.getType().isAir()) return null;

        if (plugin.getExcludeManager().isExcluded(item)) {
            return item;
        }

        ConfigManager config = plugin.getConfigManager();

        if (config.isPaginationEnabled()) {
            // The page limit counts stacks, not item amounts, and a stack is stored whole or not
            // at all.
            if (config.hasPageLimit() && allItems.size() >= config.getMaxItems()) {
                return item;
            }
            allItems.add(item.clone());
            return null;
        } else {
            // Bukkit returns a map of leftover stacks, empty when everything fit; only its first
            // value is returned.
            HashMap<Integer, ItemStack> result = abyssInventory.addItem(item);
            if (result.isEmpty()) return null;
            return result.values().iterator().next();
        }
    }

    public boolean hasSpace() {
        ConfigManager config = plugin.getConfigManager();

        if (config.isPaginationEnabled()) {
            if (config.hasPageLimit()) {
                return allItems.size() < config.getMaxItems();
            }
            return true;
        } else {
            // firstEmpty is -1 when no slot is empty, even if a partial stack could still take
            // more.
            return abyssInventory.firstEmpty() != -1;
        }
    }

    /**
     * A player command can also start the cycle when enough players are online; before opening it
     * only reports the remaining time.
     */
    public void openFor(Player player) {
        int minPlayers = plugin.getConfigManager().getMinPlayers();
        int onlinePlayers = Bukkit.getOnlinePlayers().size();

        if (!cycleInProgress) {
            if (minPlayers > 0 && onlinePlayers < minPlayers) {
                int needed = minPlayers - onlinePlayers;
                player.sendMessage(plugin.getMessageManager().get("notEnoughPlayers", "%needed%", String.valueOf(needed)));
                return;
            }

            cycleInProgress = true;
            calculateNextOpenTime();
            sentReminders.clear();
            sentClearWarnings.clear();
            plugin.getLogger().info("Player used command - starting abyss cycle");
        }

        if (!isOpen) {
            long timeUntilOpen = (nextOpenTime - System.currentTimeMillis()) / 1000;
            String timeLeft = formatTime(timeUntilOpen);
            player.sendMessage(plugin.getMessageManager().get("waitingToOpenMessage", "%timeleft%", timeLeft));
            return;
        }

        if (plugin.getConfigManager().isPaginationEnabled()) {
            openPage(player, 0);
        } else {
            player.openInventory(abyssInventory);
            viewers.add(player);
        }
    }

    public void openPage(Player player, int page) {
        int totalPages = getTotalPages();
        if (page < 0) page = 0;
        // Clamps the page into range, so asking for page 5 of 3 shows page index 2.
        if (page >= totalPages && totalPages > 0) page = totalPages - 1;

        playerPages.put(player, page);

        Inventory pageInv = createPageInventory(page);
        player.openInventory(pageInv);
        viewers.add(player);
    }

    public void nextPage(Player player) {
        int currentPage = playerPages.getOrDefault(player, 0);
        int totalPages = getTotalPages();

        // Does nothing on the last page.
        if (currentPage < totalPages - 1) {
            openPage(player, currentPage + 1);
        }
    }

    public void prevPage(Player player) {
        int currentPage = playerPages.getOrDefault(player, 0);

        // Does nothing on the first page.
        if (currentPage > 0) {
            openPage(player, currentPage - 1);
        }
    }

    public int getTotalPages() {
        // An empty list still counts as one page, so an empty first page can be shown.
        if (allItems.isEmpty()) return 1;
        int itemsPerPage = plugin.getConfigManager().getItemsPerPage();
        // Rounds up, for example 120 items at 45 per page gives 3 pages.
        return (int) Math.ceil((double) allItems.size() / itemsPerPage);
    }

    public int getPlayerPage(Player player) {
        return playerPages.getOrDefault(player, 0);
    }

    /** Dedicated slots for pagination navigation. */
    private static final int[] NAV_SLOTS = {45, 49, 53};

    /** Pre-computed item slots (0-53, excluding nav slots). */
    private static final int[] ITEM_SLOTS = new int[51];
    static {
        // Fills the 51 entries with slots 0 to 53 in order while skipping 45, 49 and 53, so entry
        // 45 maps to slot 46.
        int idx = 0;
        for (int i = 0; i < 54; i++) {
            if (i != 45 && i != 49 && i != 53) {
                ITEM_SLOTS[idx++] = i;
            }
        }
    }

    private Inventory createPageInventory(int page) {
        ConfigManager config = plugin.getConfigManager();
        MessageManager msg = plugin.getMessageManager();

        int itemsPerPage = config.getItemsPerPage();
        int totalPages = getTotalPages();

        String baseTitle = config.getGuiName();
        // Page number is shown one-based, for example " [2/3]" for index 1 of 3 pages.
        String pageInfoStr = " &7[" + (page + 1) + "/" + totalPages + "]";
        Component title = msg.parseColors(baseTitle + pageInfoStr);

        Inventory inv = Bukkit.createInventory(this, 54, title);

        // Page 1 at 45 per page shows list items 45 to 89.
        int startIndex = page * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, allItems.size());

        for (int i = startIndex; i < endIndex; i++) {
            int slotIndex = i - startIndex;
            // Only the 51 item slots are filled, whatever the configured items per page.
            if (slotIndex < ITEM_SLOTS.length) {
                inv.setItem(ITEM_SLOTS[slotIndex], allItems.get(i));
            }
        }

        addNavigationButtons(inv, page, totalPages);

        return inv;
    }

    /**
     * Both arrows are always placed; nextPage and prevPage ignore moves past either end.
     */
    private void addNavigationButtons(Inventory inv, int currentPage, int totalPages) {
        MessageManager msg = plugin.getMessageManager();

        ItemStack prevButton = new ItemStack(Material.ARROW);
        ItemMeta prevMeta = prevButton.getItemMeta();
        prevMeta.displayName(msg.get("prevPageButton"));
        prevButton.setItemMeta(prevMeta);
        inv.setItem(45, prevButton);

        ItemStack pageInfo = new ItemStack(Material.PAPER);
        ItemMeta pageMeta = pageInfo.getItemMeta();
        pageMeta.displayName(msg.get("pageInfoButton",
                "%page%", String.valueOf(currentPage + 1),
                "%total%", String.valueOf(totalPages)));
        pageMeta.lore(List.of(msg.get("pageInfoLore",
                "%items%", String.valueOf(allItems.size()))));
        pageInfo.setItemMeta(pageMeta);
        inv.setItem(49, pageInfo);

        ItemStack nextButton = new ItemStack(Material.ARROW);
        ItemMeta nextMeta = nextButton.getItemMeta();
        nextMeta.displayName(msg.get("nextPageButton"));
        nextButton.setItemMeta(nextMeta);
        inv.setItem(53, nextButton);
    }

    /**
     * Returns the position of the slot in ITEM_SLOTS, or -1 for a navigation slot or any slot not
     * in it.
     */
    private int slotToItemIndex(int slot) {
        for (int i = 0; i < ITEM_SLOTS.length; i++) {
            if (ITEM_SLOTS[i] == slot) return i;
        }
        return -1;
    }

    /**
     * Removes the item at the given GUI slot for the given page.
     *
     * @param slot       the raw GUI slot (item display area)
     * @param page       the page the player was on
     */
    public void removeItem(int slot, int page) {
        // Index is page times items per page plus slot position, so slot 2 on page 1 at 45 per
        // page removes list item 47 and shifts later items down one.
        int slotIndex = slotToItemIndex(slot);
        if (slotIndex == -1) return;

        int itemsPerPage = plugin.getConfigManager().getItemsPerPage();
        int index = page * itemsPerPage + slotIndex;
        if (index >= 0 && index < allItems.size()) {
            allItems.remove(index);
        }
    }

    /**
     * Returns the item at the given GUI slot for the given page (without removing it).
     *
     * @param slot       the raw GUI slot (item display area)
     * @param page       the page the player was on
     * @return the item, or null if the slot is not an item slot or empty
     */
    public ItemStack getItem(int slot, int page) {
        // Uses the same mapping as removeItem and returns the stored list element itself.
        int slotIndex = slotToItemIndex(slot);
        if (slotIndex == -1) return null;

        int itemsPerPage = plugin.getConfigManager().getItemsPerPage();
        int index = page * itemsPerPage + slotIndex;
        if (index >= 0 && index < allItems.size()) {
            return allItems.get(index);
        }
        return null;
    }

    public void removeViewer(Player player) {
        viewers.remove(player);
    }

    public boolean isViewer(Player player) {
        return viewers.contains(player);
    }

    private void broadcastMessage(String key, String... replacements) {
        // Sent only to players whose current world allows the command.
        Component message = plugin.getMessageManager().get(key, replacements);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (plugin.getConfigManager().isCommandAllowed(player.getWorld())) {
                player.sendMessage(message);
            }
        }
    }

    private void broadcastClearWarning() {
        // Sent only to players standing in worlds where clearing is enabled.
        Component message = plugin.getMessageManager().get("clearBroadcastOnOpen");
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (plugin.getConfigManager().isClearEnabled(player.getWorld())) {
                player.sendMessage(message);
            }
        }
    }

    private void broadcastClearWarningSeconds(int secondsLeft) {
        Component message = plugin.getMessageManager().get("clearReminderSeconds", "%seconds%", String.valueOf(secondsLeft));
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (plugin.getConfigManager().isClearEnabled(player.getWorld())) {
                player.sendMessage(message);
            }
        }
    }

    /**
     * Negative input shows as "0s"; 3725 seconds gives "1h 2m 5s" and 125 gives "2m 5s".
     */
    private String formatTime(long seconds) {
        if (seconds < 0) seconds = 0;

        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;

        if (hours > 0) {
            return String.format("%dh %dm %ds", hours, minutes, secs);
        } else if (minutes > 0) {
            return String.format("%dm %ds", minutes, secs);
        } else {
            return String.format("%ds", secs);
        }
    }

    public boolean isOpen() {
        return isOpen;
    }

    public long getNextOpenTime() {
        return nextOpenTime;
    }

    public long getTimeUntilOpen() {
        // Milliseconds, never below zero even when nextOpenTime has passed.
        return Math.max(0, nextOpenTime - System.currentTimeMillis());
    }

    @Override
    public Inventory getInventory() {
        // Always the fixed inventory, even when pagination shows separate page inventories.
        return abyssInventory;
    }

    public Inventory getAbyssInventory() {
        return abyssInventory;
    }

    public boolean isCycleInProgress() {
        return cycleInProgress;
    }
}
