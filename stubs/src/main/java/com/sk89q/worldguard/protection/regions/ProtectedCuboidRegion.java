// Stand-in for the WorldGuard API (no registry serves it here): a box between two corners, edges included.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;

public class ProtectedCuboidRegion extends ProtectedRegion {

    private final BlockVector3 min;
    private final BlockVector3 max;

    public ProtectedCuboidRegion(String id, BlockVector3 corner1, BlockVector3 corner2) {
        // WorldGuard throws IllegalArgumentException for an invalid region id; this stub accepts
        // any id.
        super(id);
        this.min = BlockVector3.at(Math.min(corner1.x(), corner2.x()), Math.min(corner1.y(), corner2.y()), Math.min(corner1.z(), corner2.z()));
        this.max = BlockVector3.at(Math.max(corner1.x(), corner2.x()), Math.max(corner1.y(), corner2.y()), Math.max(corner1.z(), corner2.z()));
    }

    @Override
    public boolean contains(BlockVector3 position) {
        return position.x() >= min.x() && position.x() <= max.x()
                && position.y() >= min.y() && position.y() <= max.y()
                && position.z() >= min.z() && position.z() <= max.z();
    }
}
