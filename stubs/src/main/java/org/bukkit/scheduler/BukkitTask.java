// Stand-in for the Bukkit API (no registry serves it): a scheduled task; cancelling it keeps it from running again.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {

    private final Plugin owner;
    private volatile boolean cancelled;

    public BukkitTask(Plugin owner) {
        this.owner = owner;
    }

    public Plugin getOwner() {
        return owner;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
