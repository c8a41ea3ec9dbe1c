// Stand-in for Paper's Entity: a thing in a world that ages and can be removed.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public abstract class Entity {

    private Location location;
    private int ticksLived;
    private boolean dead;

    protected Entity(Location location) {
        this.location = location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Always true and fires no event here; Paper's teleport fires an event and can fail.
     */
    public boolean teleport(Location target) {
        location = target;
        return true;
    }

    public boolean isValid() {
        return !dead;
    }

    public boolean isDead() {
        return dead;
    }

    public void remove() {
        dead = true;
    }

    public int getTicksLived() {
        return ticksLived;
    }

    public void setTicksLived(int ticks) {
        ticksLived = ticks;
    }
}
