/*
 * Remembers which chunks have held dropped items in worlds where collecting or clearing is on, so
 * a sweep can reach items in chunks that are not loaded at the time. Chunk coordinates are packed
 * into one long per chunk and grouped by lower-cased world name. They are written to
 * tracked_chunks.yml by save and read back once by the constructor. processUnloadedChunks handles
 * one world. Loaded tracked chunks are only pruned, while unloaded ones are force-loaded a few at
 * a time by a per-tick task that passes their items to a caller's predicate. Any chunk found with
 * no items is forgotten.
 */
package com.Beltano.manager;

import com.Beltano.DEVAbyss;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.scheduler.BukkitRunnable;

public class ItemChunkTracker {

    private final DEVAbyss plugin;
    /**
     * The per-world sets are shared between track and the running batch task, which removes keys
     * from them.
     */
    private final Map<String, Set<Long>> trackedChunks = new HashMap<>();
    private static final String DATA_FILE = "tracked_chunks.yml";

    /**
     * At most this many chunks are held loaded by plugin tickets at once.
     */
    private static final int CHUNKS_PER_BATCH = 4;
    /**
     * Counted in task runs. An entry gets 0 when queued and is raised to 1 in the same run, so its
     * entities are read 5 runs (about 5 ticks) after the ticket was added.
     */
    private static final int ENTITY_LOAD_DELAY = 5;

    public ItemChunkTracker(DEVAbyss plugin) {
        this.plugin = plugin;
        load();
    }

    private static long key(int chunkX, int chunkZ) {
        // X fills the low 32 bits and Z the high 32. Masking stops a negative X from
        // sign-extending over Z. For example, x = -1 and z = 2 give 0x00000002FFFFFFFF, and keyX
        // and keyZ then recover -1 and 2.
        return (chunkX & 0xFFFFFFFFL) | ((chunkZ & 0xFFFFFFFFL) << 32);
    }

    private static int keyX(long key) {
        return (int) (key & 0xFFFFFFFFL);
    }

    private static int keyZ(long key) {
        return (int) (key >>> 32);
    }

    /**
     * Arithmetic shift floors toward negative infinity, so block -1 maps to chunk -1, block 15 to
     * chunk 0 and block 16 to chunk 1. Re-adding a chunk has no effect because keys live in a set.
     */
    public void track(World world, int blockX, int blockZ) {
        if (world == null) return;
        ConfigManager config = plugin.getConfigManager();
        if (!config.isCollectEnabled(world) && !config.isClearEnabled(world)) return;

        int chunkX = blockX >> 4;
        int chunkZ = blockZ >> 4;
        trackedChunks
                .computeIfAbsent(world.getName().toLowerCase(), k -> new HashSet<>())
                .add(key(chunkX, chunkZ));
    }

    /**
     * Records the chunk of every item entity already present in worlds where collect or clear is
     * enabled.
     */
    public void seedFromLoaded() {
        ConfigManager config = plugin.getConfigManager();
        for (World world : Bukkit.getWorlds()) {
            if (!config.isCollectEnabled(world) && !config.isClearEnabled(world)) continue;

            for (Item item : world.getEntitiesByClass(Item.class)) {
                track(world, item.getLocation().getBlockX(), item.getLocation().getBlockZ());
            }
        }
    }

    /**
     * Returns at once; unloaded chunks are processed later on a timer. The predicate's return
     * value only feeds the item count. The world must be non-null, since its name is read first.
     */
    public void processUnloadedChunks(World world, Predicate<Item> handler) {
        String name = world.getName().toLowerCase();
        Set<Long> keys = trackedChunks.get(name);
        if (keys == null || keys.isEmpty()) return;

        Deque<Long> queue = new ArrayDeque<>();
        // Iterates a copy because keys are removed inside the loop, and removing from the HashSet
        // while iterating it directly would throw ConcurrentModificationException.
        for (Long packed : new ArrayList<>(keys)) {
            int chunkX = keyX(packed);
            int chunkZ = keyZ(packed);

            // Items in loaded chunks are not passed to the handler. ItemClearManager covers them
            // with its own loop over world.getEntities() before calling this.
            if (world.isChunkLoaded(chunkX, chunkZ)) {
                if (!hasItems(world.getChunkAt(chunkX, chunkZ))) {
                    keys.remove(packed);
                }
                continue;
            }

            queue.add(packed);
        }

        if (queue.isEmpty()) return;

        plugin.getLogger().info("Processing " + queue.size()
                + " unloaded chunk(s) in " + world.getName() + " for ground items...");

        // Task state: pending maps each ticketed chunk to the runs it has waited, and itemsHandled
        // counts predicate successes. It starts after 1 tick and repeats every tick.
        new BukkitRunnable() {
            final Map<Long, Integer> pending = new HashMap<>();
            int itemsHandled = 0;

            @Override
            public void run() {
                // Tops pending up to CHUNKS_PER_BATCH. The plugin chunk ticket loads the chunk and
                // keeps it loaded until the ticket is removed.
                while (pending.size() < CHUNKS_PER_BATCH && !queue.isEmpty()) {
                    long packed = queue.poll();
                    world.addPluginChunkTicket(keyX(packed), keyZ(packed), plugin);
                    pending.put(packed, 0);
                }

                Iterator<Map.Entry<Long, Integer>> it = pending.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Long, Integer> entry = it.next();
                    long packed = entry.getKey();
                    int chunkX = keyX(packed);
                    int chunkZ = keyZ(packed);

                    // Waits before reading entities, which can arrive after the chunk itself has
                    // loaded.
                    if (entry.getValue() < ENTITY_LOAD_DELAY) {
                        entry.setValue(entry.getValue() + 1);
                        continue;
                    }

                    Chunk chunk = world.getChunkAt(chunkX, chunkZ);
                    for (Entity entity : chunk.getEntities()) {
                        // Items the handler rejects stay in the chunk and keep it tracked for
                        // later passes.
                        if (entity instanceof Item item && handler.test(item)) {
                            itemsHandled++;
                        }
                    }

                    // Checked after the handler runs, so a chunk is forgotten only when no Item
                    // entity is left in it.
                    if (!hasItems(chunk)) {
                        keys.remove(packed);
                    }

                    // The ticket is dropped so the chunk can unload again. The entry is removed
                    // through the iterator, because removing it from the map directly during
                    // iteration would throw.
                    world.removePluginChunkTicket(chunkX, chunkZ, plugin);
                    it.remove();
                }

                // The task cancels itself once nothing is queued or pending, and logs only if some
                // item was handled.
                if (queue.isEmpty() && pending.isEmpty()) {
                    if (itemsHandled > 0) {
                        plugin.getLogger().info("Processed " + itemsHandled
                                + " item(s) from unloaded chunks in " + world.getName());
                    }
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    private boolean hasItems(Chunk chunk) {
        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof Item) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rewrites the whole file. Worlds with empty sets are left out, and each chunk is stored as an
     * "x,z" string under chunks.<world>. An IOException is logged, not thrown.
     */
    public void save() {
        FileConfiguration data = new YamlConfiguration();
        for (Map.Entry<String, Set<Long>> entry : trackedChunks.entrySet()) {
            if (entry.getValue().isEmpty()) continue;
            List<String> coords = new ArrayList<>(entry.getValue().size());
            for (Long packed : entry.getValue()) {
                coords.add(keyX(packed) + "," + keyZ(packed));
            }
            data.set("chunks." + entry.getKey(), coords);
        }
        try {
            data.save(new File(plugin.getDataFolder(), DATA_FILE));
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save tracked chunks: " + e.getMessage());
        }
    }

    /**
     * Runs only from the constructor, so the map is still empty. Each entry must be exactly two
     * comma-separated integers: "3,-7" becomes key(3, -7), while "3;7" or "a,b" is silently
     * dropped. Worlds left with no valid entries are not added.
     */
    private void load() {
        File file = new File(plugin.getDataFolder(), DATA_FILE);
        if (!file.exists()) return;

        FileConfiguration data = YamlConfiguration.loadConfiguration(file);
        if (!data.isConfigurationSection("chunks")) return;

        int total = 0;
        for (String worldName : data.getConfigurationSection("chunks").getKeys(false)) {
            Set<Long> keys = new HashSet<>();
            for (String coord : data.getStringList("chunks." + worldName)) {
                String[] parts = coord.split(",");
                if (parts.length != 2) continue;
                try {
                    int chunkX = Integer.parseInt(parts[0].trim());
                    int chunkZ = Integer.parseInt(parts[1].trim());
                    keys.add(key(chunkX, chunkZ));
                } catch (NumberFormatException ignored) {}
            }
            if (!keys.isEmpty()) {
                trackedChunks.put(worldName.toLowerCase(), keys);
                total += keys.size();
            }
        }

        if (total > 0) {
            plugin.getLogger().info("Loaded " + total + " tracked item chunk(s) from disk");
        }
    }

    /**
     * Sums tracked chunks across all worlds.
     */
    public int getTrackedChunkCount() {
        int total = 0;
        for (Set<Long> s : trackedChunks.values()) total += s.size();
        return total;
    }
}
