// Stand-in for Paper's Player: a named, permissioned command sender whose messages the server prints and keeps.
package org.bukkit.entity;

import io.papermc.standin.StandinServer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player extends HumanEntity implements CommandSender {

    private final StandinServer server;
    private final String name;
    private final UUID uniqueId = UUID.randomUUID();
    private final Map<String, Boolean> permissions = new HashMap<>();

    public Player(StandinServer server, String name, Location location) {
        super(location);
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        return set != null ? set : server.permissionDefault(node, name);
    }

    @Override
    public void sendMessage(Component message) {
        // Prints plain text, colours dropped, to the server output under the player's name,
        // instead of sending it to a client.
        server.print("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }
}
