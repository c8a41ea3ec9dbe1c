// Stand-in for Paper's Server: the members the plug-in reaches through it.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Collection<Player> getOnlinePlayers();

    List<World> getWorlds();
}
