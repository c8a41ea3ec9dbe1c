/*
 * Handles the plugin's main command and its tab completion. With no arguments, a player who has
 * abyss.use and is in a world where the command is allowed gets the Abyss GUI through
 * AbyssManager.openFor, while the console only gets a message. Otherwise the first argument is
 * lowercased and picks a subcommand: reload needs abyss.reload, and open, close and status need
 * abyss.admin. Every path returns true, so Bukkit never prints its own usage text. Tab completion
 * offers only the subcommands the sender has permission for, using the same permission split.
 */
package com.Beltano.command;

import com.Beltano.DEVAbyss;
import com.Beltano.manager.AbyssManager;
import com.Beltano.manager.ConfigManager;
import com.Beltano.manager.MessageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AbyssCommand implements CommandExecutor, TabCompleter {
    
    private final DEVAbyss plugin;
    /**
     * The order of this list is the order of tab suggestions; each entry must match a case in the
     * switch in onCommand.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList("reload", "open", "close", "status");
    
    public AbyssCommand(DEVAbyss plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        MessageManager msg = plugin.getMessageManager();
        AbyssManager abyssManager = plugin.getAbyssManager();
        ConfigManager config = plugin.getConfigManager();
        
        // A bare command means "open the GUI", which only makes sense for a player.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                if (!player.hasPermission("abyss.use")) {
                    player.sendMessage(msg.get("noPermission"));
                    return true;
                }
                
                // World restriction check
                if (!config.isCommandAllowed(player.getWorld())) {
                    // The permission is checked first, so a player who lacks it sees noPermission
                    // even in a world where the command is disabled.
                    player.sendMessage(msg.get("worldDisabled"));
                    return true;
                }
                
                abyssManager.openFor(player);
                return true;
            } else {
                // Console and command blocks cannot open an inventory, so they only get a message.
                sender.sendMessage(msg.get("consoleUseReturn"));
                return true;
            }
        }
        
        // Lowercasing makes "Reload" and "RELOAD" match the lowercase cases below; it uses the
        // default locale.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "reload" -> {
                if (!sender.hasPermission("abyss.reload")) {
                    sender.sendMessage(msg.get("noPermission"));
                    return true;
                }
                // The reload runs before the reply, so reloadMessage is taken from the freshly
                // reloaded message file.
                plugin.reload();
                sender.sendMessage(msg.get("reloadMessage"));
                return true;
            }
            
            case "open" -> {
                if (!sender.hasPermission("abyss.admin")) {
                    sender.sendMessage(msg.get("noPermission"));
                    return true;
                }
                
                // Refuses a second open, so AbyssManager.open() is only called on a closed Abyss;
                // close has the mirror check.
                if (abyssManager.isOpen()) {
                    sender.sendMessage(Component.text("Abyss is already open!", NamedTextColor.RED));
                    return true;
                }
                
                abyssManager.open();
                sender.sendMessage(Component.text("Abyss manually opened!", NamedTextColor.GREEN));
                return true;
            }
            
            case "close" -> {
                if (!sender.hasPermission("abyss.admin")) {
                    sender.sendMessage(msg.get("noPermission"));
                    return true;
                }
                
                if (!abyssManager.isOpen()) {
                    sender.sendMessage(Component.text("Abyss is already closed!", NamedTextColor.RED));
                    return true;
                }
                
                abyssManager.close();
                sender.sendMessage(Component.text("Abyss manually closed!", NamedTextColor.GREEN));
                return true;
            }
            
            case "status" -> {
                if (!sender.hasPermission("abyss.admin")) {
                    sender.sendMessage(msg.get("noPermission"));
                    return true;
                }
                
                boolean isOpen = abyssManager.isOpen();
                // The remaining time is treated as milliseconds and truncated to whole seconds,
                // for example 90500 ms gives 90 s, which formatTime shows as "1m 30s".
                long timeUntil = abyssManager.getTimeUntilOpen() / 1000;
                int itemCount = 0;
                
                // Count items
                for (ItemStack item : abyssManager.getAbyssInventory().getContents()) {
                    // Counts occupied slots, not item amounts, so a slot holding 64 items adds
                    // one.
                    if (item != null && !item.getType().isAir()) {
                        itemCount++;
                    }
                }
                
                sender.sendMessage(Component.text("=== Abyss Status ===", NamedTextColor.GOLD));
                sender.sendMessage(Component.text("Status: ", NamedTextColor.GRAY)
                    .append(isOpen ? Component.text("OPEN", NamedTextColor.GREEN) : Component.text("CLOSED", NamedTextColor.RED)));
                // The countdown line only appears while the Abyss is closed.
                if (!isOpen) {
                    sender.sendMessage(Component.text("Opens in: ", NamedTextColor.GRAY)
                        .append(Component.text(formatTime(timeUntil), NamedTextColor.YELLOW)));
                }
                // Shown as occupied slots over inventory size, for example "12/54".
                sender.sendMessage(Component.text("Items in inventory: ", NamedTextColor.GRAY)
                    .append(Component.text(itemCount + "/" + abyssManager.getAbyssInventory().getSize(), NamedTextColor.YELLOW)));
                sender.sendMessage(Component.text("World mode: ", NamedTextColor.GRAY)
                    .append(Component.text(config.getWorldMode().toUpperCase(), NamedTextColor.AQUA)));
                sender.sendMessage(Component.text("Configured worlds: ", NamedTextColor.GRAY)
                    .append(Component.text(config.getWorldSettings().keySet().toString(), NamedTextColor.AQUA)));
                return true;
            }
            
            // Any unrecognized first argument lands here and gets the usage hint built from the
            // configured main command name.
            default -> {
                sender.sendMessage(Component.text("Unknown subcommand. Use: ", NamedTextColor.RED)
                    .append(Component.text("/" + config.getMainCommand() + " [reload|open|close|status]", NamedTextColor.YELLOW)));
                return true;
            }
        }
    }
    
    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();
        
        // Only the first argument is completed; deeper arguments get an empty list rather than
        // null, so Bukkit does not fall back to suggesting player names.
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            for (String sub : SUBCOMMANDS) {
                // These permission filters mirror the checks in onCommand, so senders are never
                // offered a subcommand they cannot run.
                if (sub.equals("reload") && !sender.hasPermission("abyss.reload")) continue;
                if ((sub.equals("open") || sub.equals("close") || sub.equals("status")) && !sender.hasPermission("abyss.admin")) continue;
                
                // Prefix match on the lowercased input, so an empty argument lists every permitted
                // subcommand and "st" gives only "status".
                if (sub.startsWith(partial)) {
                    completions.add(sub);
                }
            }
        }
        
        return completions;
    }
    
    /**
     * Negative input is clamped to 0. Leading zero units are dropped, but inner ones are kept:
     * 3725 gives "1h 2m 5s", 3605 gives "1h 0m 5s", 59 gives "59s" and 0 gives "0s".
     */
    private String formatTime(long seconds) {
        if (seconds < 0) seconds = 0;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        
        if (hours > 0) {
            return String.format("%dh %dm %ds", hours, minutes, secs);
        } else if (minutes > 0) {
            return String.format("%dm %ds", minutes, secs);
        } else {
            return String.format("%ds", secs);
        }
    }
}
