/*
 * Holds the settings and runtime state of one named music source. It records where the music is
 * heard, which is either a WorldGuard region id or a location plus radius. It also keeps the
 * sounds tied to entering and leaving, the playlist and play position, and the scheduled task
 * behind playback. No playback or scheduling runs here: the task, start time and song index are
 * only stored and read back through setters and getters. isPlayerInRange decides whether a player
 * can hear the jukebox, and getCurrentSong turns the stored index into a song.
 */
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
     * UUIDs of players currently counted as in range; the set drops duplicates, and
     * getPlayersInRange hands out this same set, so changes made through it change the jukebox's
     * state.
     */
    private Set<UUID> playersInRange;
    private boolean isPlaying;
    private boolean isRandomPlaying;
    private boolean actionBarHidden;
    /**
     * Position in playlist; the setter does no bounds check, and getCurrentSong returns null when
     * the index is at or past the end.
     */
    private int currentSongIndex;
    /**
     * Radius in blocks, used only when no region id is set.
     */
    private int playRadius;
    private float volume;
    private float pitch;
    /**
     * Stored exactly as given by setSongStartTime; this class never reads a clock itself.
     */
    private long songStartTime;
    private BukkitTask musicTask;
    private Random random;

    /**
     * Location, region id and all four sounds start null, so a new jukebox reaches no player until
     * a location or region is assigned.
     */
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

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public String getOnEnterSound() {
        return onEnterSound;
    }

    public void setOnEnterSound(String sound) {
        this.onEnterSound = sound;
    }

    public String getOnExitSound() {
        return onExitSound;
    }

    public void setOnExitSound(String sound) {
        this.onExitSound = sound;
    }

    public String getOnEnterAllSound() {
        return onEnterAllSound;
    }

    public void setOnEnterAllSound(String sound) {
        this.onEnterAllSound = sound;
    }

    public String getOnExitAllSound() {
        return onExitAllSound;
    }

    public void setOnExitAllSound(String sound) {
        this.onExitAllSound = sound;
    }

    /**
     * Returns the backing list itself, so songs added or removed by callers change this jukebox's
     * playlist directly.
     */
    public List<Song> getPlaylist() {
        return playlist;
    }

    public Set<UUID> getPlayersInRange() {
        return playersInRange;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        this.isPlaying = playing;
    }

    public boolean isRandomPlaying() {
        return isRandomPlaying;
    }

    public void setRandomPlaying(boolean randomPlaying) {
        this.isRandomPlaying = randomPlaying;
    }

    public boolean isActionBarHidden() {
        return actionBarHidden;
    }

    public void setActionBarHidden(boolean actionBarHidden) {
        this.actionBarHidden = actionBarHidden;
    }

    public int getCurrentSongIndex() {
        return currentSongIndex;
    }

    public void setCurrentSongIndex(int currentSongIndex) {
        this.currentSongIndex = currentSongIndex;
    }

    public int getPlayRadius() {
        return playRadius;
    }

    public void setPlayRadius(int playRadius) {
        this.playRadius = playRadius;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public long getSongStartTime() {
        return songStartTime;
    }

    public void setSongStartTime(long songStartTime) {
        this.songStartTime = songStartTime;
    }

    public BukkitTask getMusicTask() {
        return musicTask;
    }

    public void setMusicTask(BukkitTask musicTask) {
        this.musicTask = musicTask;
    }

    /**
     * A non-empty region id takes priority: once it is set, the location and radius are never
     * consulted, even if the region lookup fails. Without a region, a player 49.9 blocks away in
     * the same world with the default radius 50 is in range, and one 50.1 blocks away is not.
     */
    public boolean isPlayerInRange(Player player) {
        if (regionId != null && !regionId.isEmpty()) {
            try {
                WorldGuard wg = WorldGuard.getInstance();
                RegionContainer container = wg.getPlatform().getRegionContainer();
                // Null when WorldGuard holds no region data for the player's world, which counts
                // as out of range.
                RegionManager regions = container.get(BukkitAdapter.adapt(player.getWorld()));
                if (regions == null) return false;

                ProtectedRegion region = regions.getRegion(regionId);
                if (region == null) return false;

                // The player's position is converted to a block vector, so containment is tested
                // on whole-block coordinates.
                return region.contains(BukkitAdapter.asBlockVector(player.getLocation()));
            } catch (NoClassDefFoundError | Exception e) {
                return false;
            }
        }
        if (location == null) return false;
        // The world check must come first, because Bukkit's Location.distance throws when the two
        // locations are in different worlds.
        if (!player.getWorld().equals(location.getWorld())) return false;
        double distance = player.getLocation().distance(location);
        return distance <= playRadius;
    }

    public Song getCurrentSong() {
        // An empty playlist or an index past the end yields null instead of an exception.
        if (playlist.isEmpty() || currentSongIndex >= playlist.size()) return null;
        return playlist.get(currentSongIndex);
    }
}
