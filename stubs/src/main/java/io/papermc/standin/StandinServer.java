// Stand-in for a Paper server: loads one plug-in, ticks its worlds and runs console lines that drive players and items.
package io.papermc.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StandinServer implements Server {

    private final CommandMap commandMap = new CommandMap();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    /** Operators by name, kept like a server's ops list, so a player can be made one before joining. */
    private final Set<String> ops = new HashSet<>();
    private final File workFolder;
    /** Every line the server printed: log lines, messages to players and to the console, console answers. */
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());
    public final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(Component message) {
            print("[console] " + plain(message));
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }
    };
    private JavaPlugin plugin;

    public StandinServer(File workFolder) {
        this.workFolder = workFolder;
        for (String name : List.of("world", "world_nether", "world_the_end")) {
            worlds.put(name, new World(name));
        }
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar <stand-in server jar> <plug-in jar>");
            System.exit(2);
        }
        StandinServer server = new StandinServer(new File("."));
        server.enable(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StandinServer.class.getClassLoader()));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception e) {
                System.err.println("Console closed: " + e.getMessage());
            }
            lines.add("stop");
        }, "console reader");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long nextTick = System.currentTimeMillis() + 50;
            server.tick();
            String line = lines.poll();
            if (line != null && line.trim().equals("stop")) {
                break;
            }
            if (line != null) {
                server.run(line);
            }
            Thread.sleep(Math.max(0, nextTick - System.currentTimeMillis()));
        }
        server.disable();
        System.exit(0);
    }

    /** Loads the plug-in that plugin.yml in this class loader names, gives it plugins/<name>/ and enables it. */
    public JavaPlugin enable(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("No plugin.yml in the plug-in");
            }
            description = new PluginDescriptionFile(in);
        }
        plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (isLoggable(record)) {
                    print("[" + record.getLevel() + "] [" + description.getName() + "] " + record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.init(this, description, new File(workFolder, "plugins/" + description.getName()), loader, logger);
        logger.info("Enabling " + description.getName() + " v" + description.getVersion());
        plugin.onEnable();
        return plugin;
    }

    public void disable() {
        plugin.getLogger().info("Disabling " + plugin.getDescription().getName());
        plugin.onDisable();
        scheduler.cancelTasks(plugin);
    }

    public void tick() {
        scheduler.tick();
        worlds.values().forEach(world -> world.age(1));
    }

    public synchronized void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    /** A permission that nobody set: its plugin.yml default, and an undeclared node is for operators. */
    public boolean permissionDefault(String node, String playerName) {
        String value = plugin.getDescription().getPermissionDefaults().getOrDefault(node, "op");
        return value.equals("op") ? ops.contains(playerName) : Boolean.parseBoolean(value);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<Player> getOnlinePlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds.values());
    }

    /**
     * Unlike Bukkit, whose getPlayer(String) returns null for a name that is not online, this stub
     * throws IllegalArgumentException, which run turns into a printed "Cannot run" line.
     */
    public Player getPlayer(String name) {
        Player player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        return player;
    }

    /**
     * An unknown world name throws here, while Bukkit's getWorld(String) returns null.
     */
    public World getWorld(String name) {
        World world = worlds.get(name);
        if (world == null) {
            throw new IllegalArgumentException("no world " + name);
        }
        return world;
    }

    /** Runs one console line: a host word from the README's table, or else a console command. */
    public void run(String line) {
        String[] words = line.trim().split(" +");
        String[] head = line.stripLeading().split(" +", 3);
        String rest = head.length > 2 ? head[2] : "";
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> {
                    Player player = new Player(this, words[1], new Location(getWorld(words.length > 2 ? words[2] : "world"), 0.5, 64, 0.5));
                    players.put(player.getName(), player);
                    print(player.getName() + " joined the game");
                    pluginManager.callEvent(new PlayerJoinEvent(player));
                }
                case "op" -> ops.add(words[1]);
                case "perm" -> getPlayer(words[1]).setPermission(words[2], Boolean.parseBoolean(words[3]));
                case "as" -> commandMap.dispatch(getPlayer(words[1]), rest);
                case "tab" -> print("completions: " + commandMap.tabComplete(words[1].equals("console") ? console : getPlayer(words[1]), rest));
                case "world" -> {
                    Player player = getPlayer(words[1]);
                    player.teleport(new Location(getWorld(words[2]), 0.5, 64, 0.5));
                    pluginManager.callEvent(new PlayerChangedWorldEvent(player));
                }
                case "drop" -> {
                    Player player = getPlayer(words[1]);
                    PlayerDropItemEvent event = new PlayerDropItemEvent(player);
                    pluginManager.callEvent(event);
                    if (!event.isCancelled()) {
                        player.getWorld().spawnItem(player.getLocation(), stack(words, 2));
                    }
                }
                case "spawn" -> {
                    World world = getWorld(words[1]);
                    world.spawnItem(new Location(world, Integer.parseInt(words[2]) + 0.5, 64, Integer.parseInt(words[3]) + 0.5), stack(words, 4));
                }
                case "age" -> getWorld(words[1]).age(Integer.parseInt(words[2]));
                case "unload" -> getWorld(words[1]).unloadChunkAt(Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                case "items" -> {
                    for (Entity entity : getWorld(words[1]).getAllEntities()) {
                        Item item = (Item) entity;
                        Location at = item.getLocation();
                        print(describe(item.getItemStack()) + " at " + at.getBlockX() + "," + at.getBlockZ() + " age " + item.getTicksLived()
                                + (item.getWorld().isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4) ? "" : " unloaded"));
                    }
                }
                case "click" -> click(getPlayer(words[1]), Integer.parseInt(words[2]), words);
                case "drag" -> {
                    TreeSet<Integer> slots = new TreeSet<>();
                    Arrays.stream(words, 2, words.length).forEach(slot -> slots.add(Integer.parseInt(slot)));
                    InventoryDragEvent event = new InventoryDragEvent(openView(getPlayer(words[1])), slots);
                    pluginManager.callEvent(event);
                    print(event.isCancelled() ? "cancelled" : "allowed");
                }
                case "close" -> getPlayer(words[1]).closeInventory();
                case "view" -> view(getPlayer(words[1]));
                case "wait" -> {
                    for (long ticks = Math.round(Double.parseDouble(words[1]) * 20); ticks > 0; ticks--) {
                        tick();
                        Thread.sleep(50);
                    }
                }
                default -> commandMap.dispatch(console, line.trim());
            }
        } catch (IndexOutOfBoundsException e) {
            print("Cannot run '" + line.trim() + "': a word is missing");
        } catch (IllegalArgumentException e) {
            print("Cannot run '" + line.trim() + "': " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** MATERIAL [amount] [display name...] from the words at index first on. */
    private static ItemStack stack(String[] words, int first) {
        ItemStack stack = new ItemStack(Material.valueOf(words[first].toUpperCase()), words.length > first + 1 ? Integer.parseInt(words[first + 1]) : 1);
        if (words.length > first + 2) {
            ItemMeta meta = stack.getItemMeta();
            meta.displayName(LegacyComponentSerializer.legacyAmpersand().deserialize(String.join(" ", Arrays.copyOfRange(words, first + 2, words.length))));
            stack.setItemMeta(meta);
        }
        return stack;
    }

    private static String describe(ItemStack stack) {
        String name = stack.hasItemMeta() && stack.getItemMeta().hasDisplayName() ? " \"" + plain(stack.getItemMeta().displayName()) + "\"" : "";
        return stack.getType() + " x" + stack.getAmount() + name;
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private static InventoryView openView(Player player) {
        if (player.getOpenInventory() == null) {
            throw new IllegalArgumentException(player.getName() + " has no open inventory");
        }
        return player.getOpenInventory();
    }

    /**
     * An allowed click moves the clicked stack to the other inventory of the view; with "key N" it
     * swaps with hotbar slot N, and with "cursor MATERIAL [amount]" that stack is put down there.
     */
    private void click(Player player, int rawSlot, String[] words) {
        InventoryView view = openView(player);
        String how = words.length > 3 ? words[3] : "";
        ItemStack cursor = how.equals("cursor") ? stack(words, 4) : new ItemStack(Material.AIR);
        int key = how.equals("key") ? Integer.parseInt(words[4]) : -1;
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, how.equals("shift"), cursor, key);
        pluginManager.callEvent(event);
        print(event.isCancelled() ? "cancelled" : "allowed");
        Inventory from = view.getInventory(rawSlot);
        int slot = view.convertSlot(rawSlot);
        if (event.isCancelled() || from == null) {
            return;
        }
        ItemStack present = from.getItem(slot);
        if (key >= 0) {
            from.setItem(slot, player.getInventory().getItem(key));
            player.getInventory().setItem(key, present);
        } else if (!cursor.getType().isAir()) {
            from.setItem(slot, cursor);
            if (present != null) {
                player.getInventory().addItem(present);
            }
        } else if (present != null) {
            Inventory to = from == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            from.setItem(slot, to.addItem(present).get(0));
        }
    }

    /** Prints the open view's title, size and filled slots, then the player's inventory, by raw slot. */
    private void view(Player player) {
        InventoryView view = player.getOpenInventory();
        int offset = 0;
        if (view != null) {
            Inventory top = view.getTopInventory();
            print("view \"" + plain(top.getTitle()) + "\" size " + top.getSize());
            printSlots(top, 0);
            offset = top.getSize();
        }
        print("inventory of " + player.getName());
        printSlots(player.getInventory(), offset);
    }

    private void printSlots(Inventory inventory, int offset) {
        ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null) {
                print("  " + (offset + slot) + ": " + describe(contents[slot]));
            }
        }
    }
}
