/*
 * Decides which item stacks count as excluded, using material names and display-name fragments
 * read from exclude_items.yml. load copies the bundled file into the data folder if it is absent,
 * then refills two sets, so a reload replaces the previous entries rather than adding to them.
 * isExcluded checks null or air first, then the material, then whether the display name contains
 * any stored fragment. ItemClearManager uses it to leave matching items on the ground.
 */
package com.Beltano.manager;

import com.Beltano.DEVAbyss;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ExcludeManager {

    private final DEVAbyss plugin;
    private FileConfiguration excludeConfig;

    private final Set<Material> excludedMaterials = new HashSet<>();
    private final Set<String> excludedNames = new HashSet<>();

    public ExcludeManager(DEVAbyss plugin) {
        this.plugin = plugin;
        load();
    }

    public void load() {
        File excludeFile = new File(plugin.getDataFolder(), "exclude_items.yml");
        
        // Copy default file if doesn't exist
        if (!excludeFile.exists()) {
            // With replace set to false, an existing file is never overwritten; this runs only
            // when the file is missing.
            plugin.saveResource("exclude_items.yml", false);
        }

        excludeConfig = YamlConfiguration.loadConfiguration(excludeFile);
        
        // Load excluded materials
        excludedMaterials.clear();
        // Both sets are emptied before refilling, so entries removed from the file disappear on
        // reload.
        List<String> materials = excludeConfig.getStringList("excludedItems");
        for (String materialName : materials) {
            try {
                // Upper-cased and trimmed, so "diamond_sword " matches DIAMOND_SWORD. An unknown
                // name throws IllegalArgumentException, which is logged and skipped instead of
                // stopping the load.
                Material material = Material.valueOf(materialName.toUpperCase().trim());
                excludedMaterials.add(material);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid material in exclude_items.yml: " + materialName);
            }
        }
        
        // Load excluded names (partial match)
        excludedNames.clear();
        List<String> names = excludeConfig.getStringList("excludedNames");
        for (String name : names) {
            // Null or blank entries are skipped. Kept entries are trimmed and converted with
            // translateColors so they match the "§" form of serialized names, and duplicates
            // collapse in the set.
            if (name != null && !name.isBlank()) {
                excludedNames.add(translateColors(name.trim()));
            }
        }

        plugin.getLogger().info("Loaded " + excludedMaterials.size() + " excluded materials, " + excludedNames.size() + " excluded names");
    }

    public void reload() {
        load();
    }

    public boolean isExcluded(ItemStack item) {
        // A null or air stack reports as excluded, so callers leave it alone.
        if (item == null || item.getType().isAir()) {
            return true;
        }

        // Check material
        if (excludedMaterials.contains(item.getType())) {
            return true;
        }

        // Check display name
        if (!excludedNames.isEmpty() && item.hasItemMeta()) {
            // getItemMeta is only reached after hasItemMeta, and name matching is skipped entirely
            // when there are no name entries.
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) {
                // Matching is a case-sensitive substring test against the display name with its
                // "§" colour codes, the form the entries are stored in.
                String displayName = LegacyComponentSerializer.legacySection().serialize(meta.displayName());
                for (String excludedName : excludedNames) {
                    if (displayName.contains(excludedName)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Replaces every "&", not only those before a colour code, so "R&D" becomes "R§D".
     */
    private String translateColors(String text) {
        if (text == null) return null;
        return text.replace("&", "§");
    }

    /**
     * Both getters return the live sets, which the next load clears and refills.
     */
    public Set<Material> getExcludedMaterials() {
        return excludedMaterials;
    }

    public Set<String> getExcludedNames() {
        return excludedNames;
    }
}
