/*
 * Bukkit plugin entry point that builds the managers, hooks up the listeners and registers the
 * main command, then starts the schedulers and shuts them down again on disable. onEnable follows
 * a fixed order: managers first, then listeners, then the command, then the timers. The command is
 * added straight into the server's command map through reflection, so its name and aliases come
 * from the config rather than from a fixed declaration. reload() re-reads each manager's settings
 * in place, but the registered command keeps the name it had at startup. The other classes reach
 * the managers through the getters or the static instance.
 */
package com.Beltano;

import com.Beltano.command.AbyssCommand;
import com.Beltano.listener.ClearWarningListener;
import com.Beltano.listener.InventoryListener;
import com.Beltano.listener.ItemCollectorListener;
import com.Beltano.listener.ItemSpawnListener;
import com.Beltano.manager.AbyssManager;
import com.Beltano.manager.ConfigManager;
import com.Beltano.manager.ExcludeManager;
import com.Beltano.manager.ItemChunkTracker;
import com.Beltano.manager.ItemClearManager;
import com.Beltano.manager.MessageManager;
import com.Beltano.manager.UpdateChecker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class DEVAbyss extends JavaPlugin {
    
    /**
     * Static handle returned by getInstance(); it stays null until onEnable runs.
     */
    private static DEVAbyss instance;
    private ConfigManager configManager;
    private MessageManager messageManager;
    private ExcludeManager excludeManager;
    private ItemChunkTracker itemChunkTracker;
    private AbyssManager abyssManager;
    private ItemClearManager itemClearManager;
    private ClearWarningListener clearWarningListener;
    private UpdateChecker updateChecker;
    private AbyssCommand abyssCommand;
    
    @Override
    public void onEnable() {
        // Assigned before any manager is built, so getInstance() already returns this plugin while
        // the managers are being constructed.
        instance = this;
        
        // Initialize managers
        this.configManager = new ConfigManager(this);
        // Each manager receives this plugin and can reach managers built earlier through the
        // getters; fields assigned later are still null while it is being constructed.
        this.messageManager = new MessageManager(this);
        this.excludeManager = new ExcludeManager(this);
        this.itemChunkTracker = new ItemChunkTracker(this);
        this.abyssManager = new AbyssManager(this);
        this.itemClearManager = new ItemClearManager(this);
        
        // Seed item chunk tracker from already loaded chunks
        itemChunkTracker.seedFromLoaded();
        
        // Initialize clear warning listener before command registration
        this.clearWarningListener = new ClearWarningListener(this);
        
        // Register listeners
        getServer().getPluginManager().registerEvents(new InventoryListener(this), this);
        getServer().getPluginManager().registerEvents(new ItemCollectorListener(this), this);
        getServer().getPluginManager().registerEvents(new ItemSpawnListener(this), this);
        // The same ClearWarningListener instance kept in the field is registered here, so that
        // reload() can clear the warning cache of the listener that is actually receiving events.
        getServer().getPluginManager().registerEvents(clearWarningListener, this);
        
        // Register update checker
        this.updateChecker = new UpdateChecker(this);
        // The update checker is both an event listener and the object whose check() runs at the
        // end of onEnable, so one instance serves both roles.
        getServer().getPluginManager().registerEvents(updateChecker, this);
        
        // Create and register command
        this.abyssCommand = new AbyssCommand(this);
        // This must run after abyssCommand is assigned, because registerCommands sets that object
        // as executor and tab completer; earlier it would still be null.
        registerCommands();
        
        // Start scheduler
        abyssManager.startScheduler();
        
        // Start item clear manager
        itemClearManager.start();
        
        // Schedule periodic chunk tracker save (every 5 minutes)
        getServer().getScheduler().runTaskTimer(this, () -> itemChunkTracker.save(), 6000L, 6000L);
        
        // Check for updates
        updateChecker.check();
        
        getLogger().info("NuLLAbyss v" + getDescription().getVersion() + " enabled!");
        getLogger().info("Language: " + configManager.getLanguage());
        getLogger().info("Main command: /" + configManager.getMainCommand());
        getLogger().info("Aliases: " + configManager.getAliases());
        getLogger().info("World mode: " + configManager.getWorldMode() + " | Configured worlds: " + configManager.getWorldSettings().keySet());
    }
    
    @Override
    public void onDisable() {
        // Each field is null-checked because onDisable can run after onEnable stopped partway,
        // leaving later managers unassigned.
        if (abyssManager != null) {
            abyssManager.shutdown();
        }
        if (itemClearManager != null) {
            itemClearManager.stop();
        }
        // Saved last, after the scheduler and clear manager are stopped; the repeating 5-minute
        // save task does not run once the plugin is disabled, so this call stores the final state.
        if (itemChunkTracker != null) {
            itemChunkTracker.save();
        }
        getLogger().info("NuLLAbyss disabled!");
    }
    
    /**
     * Register commands dynamically with aliases
     */
    private void registerCommands() {
        // Any exception here, including a missing or inaccessible commandMap field, is caught
        // below; the plugin then stays enabled without a main command.
        try {
            // Get command map
            Field commandMapField = Bukkit.getServer().getClass().getDeclaredField("commandMap");
            // The command map is a non-public field on the server implementation, so its access
            // check is turned off before the field is read.
            commandMapField.setAccessible(true);
            CommandMap commandMap = (CommandMap) commandMapField.get(Bukkit.getServer());
            
            // Get command name from config
            String mainCmd = configManager.getMainCommand();
            List<String> aliases = configManager.getAliases();
            // Create PluginCommand
            PluginCommand command = createPluginCommand(mainCmd);
            // A null command means createPluginCommand already logged its failure, so nothing is
            // registered.
            if (command != null) {
                command.setDescription("Open the Abyss GUI or manage the plugin");
                command.setUsage("/<command> [reload|open|close|status]");
                command.setAliases(aliases);
                command.setExecutor(abyssCommand);
                // Next, the command is registered with the plugin name as fallback prefix, so it
                // is also reachable as /<pluginname>:<mainCmd> if another plugin holds the same
                // name.
                command.setTabCompleter(abyssCommand);
                
                // Register to command map
                commandMap.register(getDescription().getName(), command);
                getLogger().info("Registered command: /" + mainCmd + " with aliases: " + aliases);
            }
            
        } catch (Exception e) {
            // Only the message is logged here as severe; the stack trace follows on standard
            // error.
            getLogger().severe("Failed to register dynamic commands: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Create a PluginCommand instance using reflection
     */
    private PluginCommand createPluginCommand(String name) {
        try {
            // PluginCommand's (String, Plugin) constructor is protected, so we use reflection
            Constructor<PluginCommand> constructor = 
                PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
            // The constructor is not public, so reflection has to bypass the access check before
            // newInstance can run.
            constructor.setAccessible(true);
            return constructor.newInstance(name, this);
        } catch (Exception e) {
            getLogger().severe("Failed to create command: " + e.getMessage());
            // Null tells registerCommands to skip registration.
            return null;
        }
    }
    
    /**
     * Reload the plugin
     */
    public void reload() {
        // The config is reloaded first, so the managers reloaded after it read the new values; the
        // command map entry is left untouched.
        configManager.reload();
        messageManager.reload();
        excludeManager.reload();
        abyssManager.reload();
        itemClearManager.restart();
        // Emptying the warning set lets every player receive the world and drop warnings once more
        // under the new settings.
        clearWarningListener.clearCache();
        getLogger().info("NuLLAbyss reloaded!");
        
        // Note: Command registration cannot be changed without restart
        getLogger().warning("Note: Command aliases require server restart to update.");
    }
    
    /**
     * Returns null before onEnable has run.
     */
    public static DEVAbyss getInstance() {
        return instance;
    }
    
    public ConfigManager getConfigManager() {
        return configManager;
    }
    
    public MessageManager getMessageManager() {
        return messageManager;
    }
    
    public AbyssManager getAbyssManager() {
        return abyssManager;
    }
    
    public ItemClearManager getItemClearManager() {
        return itemClearManager;
    }
    
    public ExcludeManager getExcludeManager() {
        return excludeManager;
    }
    
    public ItemChunkTracker getItemChunkTracker() {
        return itemChunkTracker;
    }
}
