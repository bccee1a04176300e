/*
 * Keeps jukebox settings in a YAML file named jukeboxes.yml in the plugin's data folder, using
 * Bukkit's YamlConfiguration. The constructor makes sure the folder and file exist and loads the
 * file once into the config field. All other methods then read and change that field in memory.
 * loadJukeboxes rebuilds Jukebox and Song objects from the "jukeboxes" section, keyed by each
 * entry's name. saveJukebox and removeJukebox change one entry and then write the whole config
 * back to disk at once.
 */
package net.syvotro.astralmusic;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public class DatabaseManager {
    
    private final Plugin plugin;
    private final File file;
    /**
     * Loaded only once, in the constructor; later edits to the file on disk are not read again,
     * and every save overwrites the file with this in-memory copy.
     */
    private FileConfiguration config;
    
    public DatabaseManager(Plugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "jukeboxes.yml");
        initDatabase();
    }
    
    private void initDatabase() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        
        // A freshly created empty file has no "jukeboxes" section, so loadJukeboxes then returns
        // an empty map.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        config = YamlConfiguration.loadConfiguration(file);
    }
    
    public Map<String, Jukebox> loadJukeboxes() {
        Map<String, Jukebox> jukeboxes = new HashMap<>();
        ConfigurationSection section = config.getConfigurationSection("jukeboxes");
        
        // With no "jukeboxes" section the result is an empty map rather than null.
        if (section == null) return jukeboxes;
        
        // getKeys(false) returns only the direct children, so each key is one jukebox name and
        // becomes the Jukebox's name; the stored ".name" value is not read here.
        for (String name : section.getKeys(false)) {
            Jukebox jukebox = new Jukebox(name);
            ConfigurationSection jSec = section.getConfigurationSection(name);
            
            if (jSec.contains("location")) {
                // Bukkit.getWorld returns null for a world that is not loaded; the jukebox is then
                // kept without a location instead of failing.
                World world = Bukkit.getWorld(jSec.getString("location.world"));
                if (world != null) {
                    jukebox.setLocation(new Location(world, 
                        jSec.getDouble("location.x"),
                        jSec.getDouble("location.y"),
                        jSec.getDouble("location.z")));
                }
            }
            
            // Missing string keys come back as null, missing booleans as false and a missing
            // current_song as 0, while radius, volume and pitch default to 50, 1.0 and 1.0.
            jukebox.setRegionId(jSec.getString("region_id"));
            jukebox.setOnEnterSound(jSec.getString("on_enter_sound"));
            jukebox.setOnExitSound(jSec.getString("on_exit_sound"));
            jukebox.setOnEnterAllSound(jSec.getString("on_enter_all_sound"));
            jukebox.setOnExitAllSound(jSec.getString("on_exit_all_sound"));
            jukebox.setPlaying(jSec.getBoolean("is_playing"));
            jukebox.setRandomPlaying(jSec.getBoolean("random_play"));
            jukebox.setCurrentSongIndex(jSec.getInt("current_song"));
            jukebox.setPlayRadius(jSec.getInt("radius", 50));
            // The values are read as doubles and narrowed to the float the Jukebox setters take.
            jukebox.setVolume((float) jSec.getDouble("volume", 1.0));
            jukebox.setPitch((float) jSec.getDouble("pitch", 1.0));
            jukebox.setActionBarHidden(jSec.getBoolean("action_bar_hidden"));
            
            if (jSec.contains("playlist")) {
                List<Map<?, ?>> playlistData = jSec.getMapList("playlist");
                for (Map<?, ?> songMap : playlistData) {
                    // Each map holds the keys written by saveJukebox; a missing display_name is
                    // passed as null and Song falls back to the sound key.
                    Song song = new Song(
                        (String) songMap.get("sound_key"),
                        (Integer) songMap.get("duration"),
                        (String) songMap.get("display_name")
                    );
                    jukebox.getPlaylist().add(song);
                }
            }
            
            jukeboxes.put(name, jukebox);
        }
        
        return jukeboxes;
    }
    
    public void saveJukebox(Jukebox jukebox) {
        // The jukebox name is used as the key under "jukeboxes", matching the keys that
        // loadJukeboxes iterates.
        String path = "jukeboxes." + jukebox.getName();
        
        config.set(path + ".name", jukebox.getName());
        
        if (jukebox.getLocation() != null) {
            config.set(path + ".location.world", jukebox.getLocation().getWorld().getName());
            config.set(path + ".location.x", jukebox.getLocation().getX());
            config.set(path + ".location.y", jukebox.getLocation().getY());
            config.set(path + ".location.z", jukebox.getLocation().getZ());
        }
        // Without a location, the stored one stays: its world may not have been loaded yet.
        
        config.set(path + ".region_id", jukebox.getRegionId());
        // Setting a null value removes that key from the config, so a cleared sound is absent from
        // the file and loads back as null.
        config.set(path + ".on_enter_sound", jukebox.getOnEnterSound());
        config.set(path + ".on_exit_sound", jukebox.getOnExitSound());
        config.set(path + ".on_enter_all_sound", jukebox.getOnEnterAllSound());
        config.set(path + ".on_exit_all_sound", jukebox.getOnExitAllSound());
        config.set(path + ".is_playing", jukebox.isPlaying());
        config.set(path + ".random_play", jukebox.isRandomPlaying());
        config.set(path + ".current_song", jukebox.getCurrentSongIndex());
        config.set(path + ".radius", jukebox.getPlayRadius());
        config.set(path + ".volume", jukebox.getVolume());
        config.set(path + ".pitch", jukebox.getPitch());
        config.set(path + ".action_bar_hidden", jukebox.isActionBarHidden());
        
        // The playlist is rebuilt from scratch and replaces the stored list, so songs removed in
        // memory also vanish from the file, and song order is kept.
        List<Map<String, Object>> playlistData = new ArrayList<>();
        for (Song song : jukebox.getPlaylist()) {
            Map<String, Object> songMap = new HashMap<>();
            songMap.put("sound_key", song.getSoundKey());
            songMap.put("duration", song.getDuration());
            songMap.put("display_name", song.getDisplayName());
            playlistData.add(songMap);
        }
        config.set(path + ".playlist", playlistData);
        
        // Each call writes the whole file, so saving several jukeboxes in a row rewrites it once
        // per jukebox.
        saveConfig();
    }
    
    public void removeJukebox(String name) {
        // Setting the entry to null deletes its whole subtree, including location and playlist.
        config.set("jukeboxes." + name, null);
        saveConfig();
    }
    
    /**
     * Write errors are only printed, so callers are not told. The changes stay in the in-memory
     * config, and a later save can still write them.
     */
    private void saveConfig() {
        try {
            config.save(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes the in-memory config once more, though saveJukebox and removeJukebox already save
     * after each change.
     */
    public void close() {
        saveConfig();
    }
}
