// Stand-in for the WorldGuard API (no registry serves it here): one region manager per loaded world.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;

import java.util.Map;
import java.util.WeakHashMap;

public class RegionContainer {

    private final Map<org.bukkit.World, RegionManager> managers = new WeakHashMap<>();

    /**
     * This makes a manager for any world on first request, while WorldGuard's can return null.
     */
    public synchronized RegionManager get(World world) {
        return managers.computeIfAbsent(world.bukkitWorld(), key -> new RegionManager());
    }
}
