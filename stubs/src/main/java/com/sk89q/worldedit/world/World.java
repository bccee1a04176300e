// Stand-in for the WorldEdit API (no registry serves it here): WorldEdit's view of a Bukkit world.
package com.sk89q.worldedit.world;

public record World(org.bukkit.World bukkitWorld) {
}
