// Stand-in for Paper's PluginCommand: a command that a plug-in's executor and tab completer serve.
package org.bukkit.command;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter completer;

    /**
     * The owner is ignored here, while Bukkit keeps it and uses it as the default executor.
     */
    protected PluginCommand(String name, Plugin owner) {
        super(name);
    }

    public void setExecutor(CommandExecutor value) {
        executor = value;
    }

    public void setTabCompleter(TabCompleter value) {
        completer = value;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (executor != null && executor.onCommand(sender, this, label, args)) {
            return true;
        }
        // Sent even when the usage is empty, while Bukkit sends nothing then.
        sender.sendMessage(Component.text(getUsage().replace("<command>", label)));
        return false;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, args);
    }
}
