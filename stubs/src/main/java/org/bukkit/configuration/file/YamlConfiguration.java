// Stand-in for Paper's YamlConfiguration: reads and writes YAML with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    public YamlConfiguration() {
        super(new LinkedHashMap<>());
    }

    /** An empty configuration when the file is missing or is no YAML map, as on a server. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                // A top level that is not a map is dropped silently here, while Bukkit logs it as
                // an invalid configuration.
                if (new Yaml().load(reader) instanceof Map<?, ?> loaded) {
                    config.map = withStringKeys(loaded);
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("[SEVERE] Cannot load " + file + ": " + e.getMessage());
            }
        }
        return config;
    }

    private static Map<String, Object> withStringKeys(Map<?, ?> loaded) {
        Map<String, Object> result = new LinkedHashMap<>();
        loaded.forEach((key, value) -> result.put(String.valueOf(key), value instanceof Map<?, ?> section ? withStringKeys(section) : value));
        return result;
    }

    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(map, writer);
        }
    }
}
