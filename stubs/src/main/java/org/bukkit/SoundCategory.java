// Stand-in for the Bukkit API (no registry serves it): the sound channel a sound plays on.
package org.bukkit;

public enum SoundCategory {
    /**
     * Only RECORDS here, of Bukkit's sound categories.
     */
    RECORDS
}
