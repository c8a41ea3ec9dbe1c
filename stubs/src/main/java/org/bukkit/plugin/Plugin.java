// Stand-in for Paper's Plugin.
package org.bukkit.plugin;

public interface Plugin {

    PluginDescriptionFile getDescription();
}
