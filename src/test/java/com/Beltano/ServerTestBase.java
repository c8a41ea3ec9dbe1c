package com.Beltano;

import io.papermc.standin.StandinServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Enables DEVAbyss from its plugin.yml on the stand-in server in a fresh folder and drives it with
 * console lines, as a user of the start command would.
 */
abstract class ServerTestBase {

    @TempDir
    Path folder;
    StandinServer server;
    DEVAbyss plugin;

    File dataFile(String name) {
        return folder.resolve("plugins/DEVAbyss/" + name).toFile();
    }

    /** Writes a data-folder YAML file: the given one (or the bundled one) with path/value pairs set. */
    void write(String name, Object... settings) throws IOException {
        File file = dataFile(name);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file.exists() ? file : new File("src/main/resources/" + name));
        for (int i = 0; i < settings.length; i += 2) {
            yaml.set((String) settings[i], settings[i + 1]);
        }
        yaml.save(file);
    }

    /** Enables the plug-in, with config.yml changed at the given path/value pairs when there are any. */
    void start(Object... settings) throws Exception {
        if (settings.length > 0) {
            write("config.yml", settings);
        }
        stop();
        server = new StandinServer(folder.toFile());
        plugin = (DEVAbyss) server.enable(getClass().getClassLoader());
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.disable();
            server = null;
        }
    }

    /** Runs console lines and returns what they printed. */
    List<String> run(String... lines) {
        int from = server.output.size();
        for (String line : lines) {
            server.run(line);
        }
        return new ArrayList<>(server.output.subList(from, server.output.size()));
    }

    /** What a player, "console" or the log ("INFO", "WARNING") received so far, in order. */
    List<String> said(String who) {
        String prefix = who.equals("INFO") || who.equals("WARNING") ? "[" + who + "] [DEVAbyss] " : "[" + who + "] ";
        List<String> result = new ArrayList<>();
        for (String line : List.copyOf(server.output)) {
            if (line.startsWith(prefix)) {
                result.add(line.substring(prefix.length()));
            }
        }
        return result;
    }

    String lastSaid(String who) {
        List<String> lines = said(who);
        return lines.isEmpty() ? null : lines.get(lines.size() - 1);
    }
}
