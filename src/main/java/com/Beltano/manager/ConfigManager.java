/*
 * Reads the plugin's YAML configuration into cached fields and answers per-world questions from
 * that cache. The constructor and reload both refill the fields through cacheValues, so getters
 * return what was read at the last load or reload, not the current file. Per-world rules come from
 * an optional worlds.list section keyed by lower-cased world name, and worlds missing from it fall
 * back to defaults chosen by worlds.mode. Several values are defaulted or clamped while caching,
 * and guiSize and the item cap are clamped or derived when read.
 */
package com.Beltano.manager;

import com.Beltano.DEVAbyss;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {

    private final DEVAbyss plugin;
    private FileConfiguration config;

    // Cached values
    private String language;
    private String mainCommand;
    private List<String> aliases;
    private int minPlayers;
    private int openDuration;
    private int openTime;
    private String guiName;
    private int guiSize;
    private List<Integer> reminders;

    private String worldMode;
    /**
     * Rebuilt as a new map on each cacheValues, so a map obtained from getWorldSettings() before a
     * reload keeps the old entries.
     */
    private Map<String, WorldSettings> worldSettings;

    /**
     * Immutable set of three flags for one world, either parsed from worlds.list or built as a
     * fallback in getWorldSettings(String).
     */
    public static class WorldSettings {
        public final boolean allowCommand;
        public final boolean collectItems;
        public final boolean clearItems;
        
        public WorldSettings(boolean allowCommand, boolean collectItems, boolean clearItems) {
            this.allowCommand = allowCommand;
            this.collectItems = collectItems;
            this.clearItems = clearItems;
        }
    }

    private int minItemAge;
    private boolean collectOnDespawn;
    
    // Item clear settings
    private int clearInterval;
    private int clearMinAge;
    private boolean clearWarningEnabled;
    private List<Integer> clearWarningTimes;
    
    private boolean paginationEnabled;
    private int itemsPerPage;
    private int pageLimit;

    
    private boolean checkForUpdates;
    private String updateUrl;

    public ConfigManager(DEVAbyss plugin) {
        this.plugin = plugin;
        load();
    }

    public void load() {
        // saveDefaultConfig writes the bundled config.yml only when none exists yet, so an
        // existing file is never overwritten here.
        plugin.saveDefaultConfig();
        config = plugin.getConfig();
        cacheValues();
    }

    public void reload() {
        // The configuration object is fetched again after reloadConfig so that cacheValues reads
        // the freshly loaded one.
        plugin.reloadConfig();
        config = plugin.getConfig();
        cacheValues();
    }

    private void cacheValues() {

        // Language is upper-cased and the command name lower-cased, so their case in the file does
        // not matter.
        language = config.getString("language", "EN").toUpperCase();
        mainCommand = config.getString("mainCommand", "abyss").toLowerCase();
        aliases = config.getStringList("aliases");
        minPlayers = config.getInt("minPlayers", 1);
        // Negative values are raised to 0. There is no upper bound.
        if (minPlayers < 0) minPlayers = 0;
        openDuration = config.getInt("openDuration", 1800);
        openTime = config.getInt("openTime", 45);
        guiName = config.getString("guiName", "&#2d2d2d▌ &#c41e3a&lTHE VOID &#2d2d2d▐");
        guiSize = config.getInt("guiSize", 54);
        // A missing key and an explicitly empty list both yield an empty list, and both are
        // replaced by the fixed default 15, 5, 1, which is an unmodifiable list.
        reminders = config.getIntegerList("reminders");
        if (reminders.isEmpty()) {
            reminders = List.of(15, 5, 1);
        }

        // Only the exact value "whitelist" changes behaviour in getWorldSettings. Any other mode
        // acts as a blacklist.
        worldMode = config.getString("worlds.mode", "blacklist").toLowerCase();
        worldSettings = new HashMap<>();
        
        if (config.isConfigurationSection("worlds.list")) {
            for (String worldName : config.getConfigurationSection("worlds.list").getKeys(false)) {
                String path = "worlds.list." + worldName;
                boolean allowCommand = config.getBoolean(path + ".allow-command", true);
                boolean collectItems = config.getBoolean(path + ".collect-items", true);
                boolean clearItems = config.getBoolean(path + ".clear-items", false);
                // Keys are lower-cased, so two entries that differ only in case collapse into one,
                // and the entry iterated last wins.
                worldSettings.put(worldName.toLowerCase(), new WorldSettings(allowCommand, collectItems, clearItems));
            }
        }

        minItemAge = config.getInt("itemCollector.minItemAge", 100);
        collectOnDespawn = config.getBoolean("itemCollector.collectOnDespawn", true);
        
        // Item clear settings
        clearInterval = config.getInt("itemClear.interval", 60);
        clearMinAge = config.getInt("itemClear.minAge", 100);
        clearWarningEnabled = config.getBoolean("itemClear.warningEnabled", true);
        clearWarningTimes = config.getIntegerList("itemClear.warningTimes");
        if (clearWarningTimes.isEmpty()) {
            clearWarningTimes = List.of(30, 10, 5);
        }
        
        paginationEnabled = config.getBoolean("pagination.enabled", false);
        itemsPerPage = config.getInt("pagination.itemsPerPage", 51);

        // Clamped to 9..51, so 60 becomes 51 and 3 becomes 9.
        if (itemsPerPage < 9) itemsPerPage = 9;
        if (itemsPerPage > 51) itemsPerPage = 51;
        
        // "off" in any case, or any text that is not an integer, means no limit (-1). Numbers are
        // clamped to 1..999, so "0" becomes 1 and "5000" becomes 999.
        String limitStr = config.getString("pagination.limit", "off");
        if (limitStr.equalsIgnoreCase("off")) {
            pageLimit = -1;
        } else {
            try {
                pageLimit = Integer.parseInt(limitStr);
                if (pageLimit < 1) pageLimit = 1;
                if (pageLimit > 999) pageLimit = 999;
            } catch (NumberFormatException e) {
                pageLimit = -1;
            }
        }

        checkForUpdates = config.getBoolean("check-for-updates", true);
        // Trimmed, so a value made only of spaces ends up as the empty default.
        updateUrl = config.getString("update-url", "").trim();
    }

    // World methods
    private WorldSettings getWorldSettings(String worldName) {
        // A null name gives all three flags false. A listed world, matched case-insensitively,
        // gets its own flags. An unlisted world gets all false in whitelist mode, and otherwise
        // gets command and collect allowed with clear off. For example, in blacklist mode an
        // unlisted "Nether" yields (true, true, false). Fallback objects are created anew on each
        // call.
        if (worldName == null) return new WorldSettings(false, false, false);
        
        WorldSettings settings = worldSettings.get(worldName.toLowerCase());
        
        if (settings != null) return settings;

        if (worldMode.equals("whitelist")) return new WorldSettings(false, false, false);
        
        return new WorldSettings(true, true, false);
    }

    public boolean isCommandAllowed(World world) {
        // The World overloads return false for a null world before reading its name, which matches
        // the all-false result for a null name.
        if (world == null) return false;
        return getWorldSettings(world.getName()).allowCommand;
    }

    public boolean isCommandAllowed(String worldName) {
        return getWorldSettings(worldName).allowCommand;
    }

    public boolean isCollectEnabled(World world) {
        if (world == null) return false;
        return getWorldSettings(world.getName()).collectItems;
    }

    public boolean isCollectEnabled(String worldName) {
        return getWorldSettings(worldName).collectItems;
    }

    public boolean isClearEnabled(World world) {
        if (world == null) return false;
        return getWorldSettings(world.getName()).clearItems;
    }

    public boolean isClearEnabled(String worldName) {
        return getWorldSettings(worldName).clearItems;
    }

    /**
     * Delegates to the command flag only; the collect and clear flags play no part in this result.
     */
    @Deprecated
    public boolean isWorldEnabled(World world) {
        return isCommandAllowed(world);
    }

    @Deprecated
    public boolean isWorldEnabled(String worldName) {
        return isCommandAllowed(worldName);
    }

    // Getters
    public String getLanguage() { return language; }
    public String getMainCommand() { return mainCommand; }
    public List<String> getAliases() { return aliases; }
    public int getMinPlayers() { return minPlayers; }
    public int getOpenDuration() { return openDuration; }
    public int getOpenTime() { return openTime; }
    public String getGuiName() { return guiName; }
    /**
     * Clamped only when read, to 9..54, so a configured 72 returns 54. Values inside the range are
     * returned unchanged.
     */
    public int getGuiSize() { return Math.min(54, Math.max(9, guiSize)); }
    public List<Integer> getReminders() { return reminders; }
    public String getWorldMode() { return worldMode; }
    /**
     * Returns the live cached map, not a copy.
     */
    public Map<String, WorldSettings> getWorldSettings() { return worldSettings; }
    public int getMinItemAge() { return minItemAge; }
    public boolean isCollectOnDespawn() { return collectOnDespawn; }
    public FileConfiguration getConfig() { return config; }
    public boolean isCheckForUpdates() { return checkForUpdates; }
    public String getUpdateUrl() { return updateUrl; }
    public boolean isPaginationEnabled() { return paginationEnabled; }
    public int getItemsPerPage() { return itemsPerPage; }
    public int getPageLimit() { return pageLimit; }
    /**
     * True exactly when a numeric limit was configured, because the cached value is either -1 or
     * 1..999.
     */
    public boolean hasPageLimit() { return pageLimit > 0; }
    
    /**
     * Unlimited returns Integer.MAX_VALUE. Otherwise it returns pages times items per page, for
     * example 3 × 45 = 135. The largest product, 999 × 51 = 50949, cannot overflow.
     */
    public int getMaxItems() {
        if (pageLimit <= 0) return Integer.MAX_VALUE;
        return pageLimit * itemsPerPage;
    }
    
    // Item clear getters
    public int getClearInterval() { return clearInterval; }
    public int getClearMinAge() { return clearMinAge; }
    public boolean isClearWarningEnabled() { return clearWarningEnabled; }
    public List<Integer> getClearWarningTimes() { return clearWarningTimes; }
    
    /**
     * Checking only listed worlds is enough here, because unlisted worlds always fall back to
     * clear off in both modes. ItemClearManager.start relies on this to decide whether to schedule
     * anything.
     */
    public boolean hasAnyClearWorld() {
        for (WorldSettings settings : worldSettings.values()) {
            if (settings.clearItems) return true;
        }
        return false;
    }
}
