package com.Beltano.manager;

import com.Beltano.DEVAbyss;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads the messages of the configured language from messages_<LANGUAGE>.yml and turns them into
 * components, with "&" colour codes and "&#rrggbb" hex colours.
 */
public class MessageManager {

    private static final LegacyComponentSerializer SERIALIZER = LegacyComponentSerializer.builder()
            .character('&')
            .hexColors()
            .build();

    private final DEVAbyss plugin;
    private FileConfiguration messages;

    public MessageManager(DEVAbyss plugin) {
        this.plugin = plugin;
        load();
    }

    public void load() {
        String language = plugin.getConfigManager().getLanguage();
        String fileName = "messages_" + language + ".yml";
        File messageFile = new File(plugin.getDataFolder(), fileName);

        // Copy default file if doesn't exist; a language that neither the data folder nor the jar
        // has falls back to English.
        if (!messageFile.exists()) {
            if (!hasResource(fileName)) {
                plugin.getLogger().warning("No message file for language " + language + " - using messages_EN.yml");
                fileName = "messages_EN.yml";
                messageFile = new File(plugin.getDataFolder(), fileName);
            }
            if (!messageFile.exists()) {
                plugin.saveResource(fileName, false);
            }
        }

        messages = YamlConfiguration.loadConfiguration(messageFile);
    }

    public void reload() {
        load();
    }

    private boolean hasResource(String name) {
        try (InputStream in = plugin.getResource(name)) {
            return in != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Replacements come in pairs of placeholder and value. A key the file lacks gives the key
     * itself as text.
     */
    public Component get(String key, String... replacements) {
        String text = messages.getString(key, key);
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        return parseColors(text);
    }

    public Component parseColors(String text) {
        return SERIALIZER.deserialize(text);
    }
}
