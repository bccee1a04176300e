// Stand-in for the Bukkit API (no registry serves it): an online player; ops have every permission.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/**
 * Passes messages and sounds to Server.receive as text, unlike Bukkit, where Player is an
 * interface and these go to the player's client.
 */
public class Player implements CommandSender {

    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private final boolean op;
    private final Spigot spigot = new Spigot();
    private Location location;

    public Player(Server server, String name, Location location, boolean op) {
        this.server = server;
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
        this.op = op;
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public void teleport(Location location) {
        this.location = location;
    }

    public boolean isOnline() {
        return server.getPlayer(uniqueId) == this;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Ops get any permission and other players none, whereas in Bukkit a non-op still holds
        // permissions whose default is true.
        return op;
    }

    @Override
    public void sendMessage(String message) {
        server.receive(name, "chat: " + message);
    }

    public void playSound(Location at, String sound, SoundCategory category, float volume, float pitch) {
        server.receive(name, "sound play " + sound + " at " + at + " (" + category + ", volume " + volume + ", pitch " + pitch + ")");
    }

    public void stopSound(String sound, SoundCategory category) {
        server.receive(name, "sound stop " + sound + " (" + category + ")");
    }

    public Spigot spigot() {
        return spigot;
    }

    public class Spigot {

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String where = position == ChatMessageType.ACTION_BAR ? "action bar: " : "chat: ";
            server.receive(name, where + BaseComponent.toPlainText(components));
        }
    }
}
