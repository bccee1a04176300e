// Stand-in for the Bukkit API (no registry serves it): something that happened on the server.
package org.bukkit.event;

/**
 * No getHandlers, unlike Bukkit events.
 */
public abstract class Event {
}
