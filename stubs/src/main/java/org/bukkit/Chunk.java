// Stand-in for Paper's Chunk: a 16x16 column that holds item entities and may be loaded or not.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public class Chunk {

    final List<Entity> entities = new ArrayList<>();
    final Set<Plugin> tickets = new HashSet<>();
    boolean loaded = true;

    public Entity[] getEntities() {
        return entities.stream().filter(entity -> !entity.isDead()).toArray(Entity[]::new);
    }
}
