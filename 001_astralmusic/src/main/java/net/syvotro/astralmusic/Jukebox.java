package net.syvotro.astralmusic;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionContainer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * One named music point with its playlist, playback state and audible area.
 */
public class Jukebox {
    
    private String name;
    private Location location;
    private String regionId;
    private String onEnterSound;
    private String onExitSound;
    private String onEnterAllSound;
    private String onExitAllSound;

    private List<Song> playlist;
    /**
     * Runtime-only state such as players in range, start time and task is not saved by
     * DatabaseManager.
     */
    private Set<UUID> playersInRange;
    private boolean isPlaying;
    private boolean isRandomPlaying;
    private boolean actionBarHidden;
    private int currentSongIndex;
    private int playRadius;
    private float volume;
    private float pitch;

    private long songStartTime;
    private BukkitTask musicTask;
    private Random random;

    public Jukebox(String name) {
        this.name = name;
        this.playlist = new ArrayList<>();
        this.playersInRange = new HashSet<>();
        this.isPlaying = false;
        this.isRandomPlaying = false;
        this.currentSongIndex = 0;
        this.playRadius = 50;
        this.volume = 1.0f;
        this.pitch = 1.0f;
        this.random = new Random();
    }
    
    // Геттеры и сеттеры
    public String getName() { return name; }
    public Location getLocation() { return location; }
    public void setLocation(Location location) { this.location = location; }
    public String getRegionId() { return regionId; }
    public void setRegionId(String regionId) { this.regionId = regionId; }
    public String getOnEnterSound() { return onEnterSound; }
    public void setOnEnterSound(String s) { this.onEnterSound = s; }
    public String getOnExitSound() { return onExitSound; }
    public void setOnExitSound(String s) { this.onExitSound = s; }
    public String getOnEnterAllSound() { return onEnterAllSound; }
    public void setOnEnterAllSound(String s) { this.onEnterAllSound = s; }
    public String getOnExitAllSound() { return onExitAllSound; }
    public void setOnExitAllSound(String s) { this.onExitAllSound = s; }
    /**
     * Returns the live list, so callers change the playlist in place.
     */
    public List<Song> getPlaylist() { return playlist; }
    public Set<UUID> getPlayersInRange() { return playersInRange; }
    public boolean isPlaying() { return isPlaying; }
    public void setPlaying(boolean p) { isPlaying = p; }
    public boolean isRandomPlaying() { return isRandomPlaying; }
    public void setRandomPlaying(boolean r) { isRandomPlaying = r; }
    public boolean isActionBarHidden() { return actionBarHidden; }
    public void setActionBarHidden(boolean h) { actionBarHidden = h; }
    public int getCurrentSongIndex() { return currentSongIndex; }
    public void setCurrentSongIndex(int i) { currentSongIndex = i; }
    public int getPlayRadius() { return playRadius; }
    public void setPlayRadius(int r) { playRadius = r; }
    public float getVolume() { return volume; }
    public void setVolume(float v) { volume = v; }
    public float getPitch() { return pitch; }
    public void setPitch(float p) { pitch = p; }
    public long getSongStartTime() { return songStartTime; }
    public void setSongStartTime(long t) { songStartTime = t; }
    public BukkitTask getMusicTask() { return musicTask; }
    public void setMusicTask(BukkitTask t) { musicTask = t; }
    
    // With a region ID the WorldGuard region decides; otherwise the radius around the location does
    public boolean isPlayerInRange(Player player) {
        if (regionId != null && !regionId.isEmpty()) {
            try {
                WorldGuard wg = WorldGuard.getInstance();
                RegionContainer container = wg.getPlatform().getRegionContainer();
                RegionManager regions = container.get(BukkitAdapter.adapt(player.getWorld()));
                
                // A world without a region manager, or an unknown region ID, counts as out of
                // range.
                if (regions == null) return false;
                
                ProtectedRegion region = regions.getRegion(regionId);
                if (region == null) return false;
                
                return region.contains(BukkitAdapter.asBlockVector(player.getLocation()));
            } catch (NoClassDefFoundError | Exception e) {
                return false;
            }
        } else {

            if (location == null) return false;
            // The world check must come first because Location.distance throws across different
            // worlds.
            if (!player.getWorld().equals(location.getWorld())) return false;
            // Distance is measured to the exact stored point, so the area is a sphere, not a
            // column.
            return player.getLocation().distance(location) <= playRadius;
        }
    }
    
    /**
     * Returns null when the playlist is empty or the index is past the end; a negative index is
     * not guarded and would throw.
     */
    public Song getCurrentSong() {
        if (playlist == null || playlist.isEmpty() || currentSongIndex >= playlist.size()) return null;
        return playlist.get(currentSongIndex);
    }
}
