// Stand-in for Paper's Command: a name, its aliases and what runs it.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {

    private final String name;
    private String description = "";
    /**
     * Starts empty here, while Bukkit's Command starts its usage as a slash followed by the name.
     */
    private String usage = "";
    private List<String> aliases = new ArrayList<>();

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usage;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setDescription(String text) {
        description = text;
        return this;
    }

    public Command setUsage(String text) {
        usage = text;
        return this;
    }

    public Command setAliases(List<String> list) {
        aliases = new ArrayList<>(list);
        return this;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
