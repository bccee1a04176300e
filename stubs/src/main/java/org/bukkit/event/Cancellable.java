// Stand-in for the Bukkit API (no registry serves it): an event that a listener can stop.
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
