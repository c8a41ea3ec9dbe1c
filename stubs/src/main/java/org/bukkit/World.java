// Stand-in for Paper's World: chunks of item entities that load, unload, age and despawn.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Chunks and item entities change only when the host calls these methods: items age only through
 * age(), not on each server tick, and dropItemNaturally puts the item exactly at the location,
 * without the small random offset Paper adds.
 */
public class World {

    /** Items this old despawn, as on a server. */
    public static final int DESPAWN_AGE = 6000;

    private final String name;
    private final Map<Long, Chunk> chunks = new HashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    private static long key(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
    }

    private Chunk chunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(key(chunkX, chunkZ), k -> new Chunk());
    }

    private Chunk chunkOf(Location location) {
        return chunk(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        Chunk chunk = chunks.get(key(chunkX, chunkZ));
        return chunk != null && chunk.loaded;
    }

    public Chunk getChunkAt(int chunkX, int chunkZ) {
        Chunk chunk = chunk(chunkX, chunkZ);
        chunk.loaded = true;
        return chunk;
    }

    public boolean addPluginChunkTicket(int chunkX, int chunkZ, Plugin plugin) {
        return getChunkAt(chunkX, chunkZ).tickets.add(plugin);
    }

    /**
     * Removing the last plug-in ticket unloads the chunk at once here, while on Paper the chunk
     * stays loaded as long as other tickets, such as those from nearby players, still hold it.
     */
    public boolean removePluginChunkTicket(int chunkX, int chunkZ, Plugin plugin) {
        Chunk chunk = chunk(chunkX, chunkZ);
        boolean removed = chunk.tickets.remove(plugin);
        if (removed && chunk.tickets.isEmpty()) {
            chunk.loaded = false;
        }
        return removed;
    }

    /** Host side: the chunk holding this block unloads unless a plug-in holds a ticket on it. */
    public boolean unloadChunkAt(int blockX, int blockZ) {
        Chunk chunk = chunk(blockX >> 4, blockZ >> 4);
        chunk.loaded = !chunk.tickets.isEmpty();
        return !chunk.loaded;
    }

    public List<Entity> getEntities() {
        List<Entity> result = new ArrayList<>();
        for (Chunk chunk : chunks.values()) {
            if (chunk.loaded) {
                result.addAll(List.of(chunk.getEntities()));
            }
        }
        return result;
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Entity entity : getEntities()) {
            if (type.isInstance(entity)) {
                result.add(type.cast(entity));
            }
        }
        return result;
    }

    /** Host side: every entity, loaded or not. */
    public List<Entity> getAllEntities() {
        List<Entity> result = new ArrayList<>();
        for (Chunk chunk : chunks.values()) {
            result.addAll(List.of(chunk.getEntities()));
        }
        return result;
    }

    public Item dropItemNaturally(Location location, ItemStack stack) {
        return spawnItem(location, stack);
    }

    /** Host side: an item entity appears unless an ItemSpawnEvent handler cancels it; null then. */
    public Item spawnItem(Location location, ItemStack stack) {
        Item item = new Item(location, stack.clone());
        ItemSpawnEvent event = new ItemSpawnEvent(item);
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        chunkOf(location).entities.add(item);
        return item;
    }

    /** Host side: loaded items grow older; those that reach DESPAWN_AGE despawn unless the event is cancelled. */
    public void age(int ticks) {
        for (Entity entity : getEntities()) {
            entity.setTicksLived(entity.getTicksLived() + ticks);
            if (entity instanceof Item item && item.getTicksLived() >= DESPAWN_AGE) {
                ItemDespawnEvent event = new ItemDespawnEvent(item);
                Bukkit.getServer().getPluginManager().callEvent(event);
                if (event.isCancelled()) {
                    item.setTicksLived(0);
                } else {
                    item.remove();
                }
            }
        }
        for (Chunk chunk : chunks.values()) {
            chunk.entities.removeIf(Entity::isDead);
        }
    }
}
