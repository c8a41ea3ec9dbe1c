// Stand-in for Paper's PluginDescriptionFile: name, version, main class and permission defaults from plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final Map<String, String> permissionDefaults = new HashMap<>();

    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> yaml = new Yaml().load(stream);
        // A missing key becomes the text "null" here; Paper rejects a plugin.yml without name,
        // version or main.
        name = String.valueOf(yaml.get("name"));
        version = String.valueOf(yaml.get("version"));
        main = String.valueOf(yaml.get("main"));
        if (yaml.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((node, body) -> permissionDefaults.put(String.valueOf(node),
                    body instanceof Map<?, ?> map && map.get("default") != null ? String.valueOf(map.get("default")) : "op"));
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** "true", "false" or "op" for each declared permission. */
    public Map<String, String> getPermissionDefaults() {
        return permissionDefaults;
    }
}
