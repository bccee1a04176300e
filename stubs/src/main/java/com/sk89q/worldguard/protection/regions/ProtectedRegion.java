// Stand-in for the WorldGuard API (no registry serves it here): a named area.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;

public abstract class ProtectedRegion {

    private final String id;

    protected ProtectedRegion(String id) {
        // Any id is kept as given here, while WorldGuard rejects an invalid id.
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public abstract boolean contains(BlockVector3 position);
}
