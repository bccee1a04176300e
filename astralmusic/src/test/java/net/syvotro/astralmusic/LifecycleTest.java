/*
 * Follows the plugin through enable, autosave, disable and a second enable. It checks the files
 * written on first start, the timed save of jukeboxes.yml and the stop message on disable. It also
 * checks that every jukebox setting reads back after a restart, and how a location in an unloaded
 * world is handled. Restarts reuse the same server and data folder, so whatever survives is what
 * was written to disk.
 */
package net.syvotro.astralmusic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class LifecycleTest extends PluginTest {

    @Test
    void startsAutosavesAndStopsWithTheServer() throws Exception {
        File data = plugin.getDataFolder();
        assertTrue(logged.contains("AstralMusic is enabled!"));
        assertSame(plugin, server.getPluginCommand("play").getPlugin());
        assertSame(plugin, server.getPluginCommand("licensekey").getPlugin());
        assertTrue(new File(data, "config.yml").isFile());
        assertTrue(new File(data, "messages.yml").isFile());
        // bStats writes its config in the plugins folder shared by all plugins, though no class
        // loads under the org.bstats.bukkit package name.
        assertTrue(new File(data.getParentFile(), "bStats/config.yml").isFile());
        assertThrows(ClassNotFoundException.class, () -> Class.forName("org.bstats.bukkit.Metrics"));

        Player alice = join("Alice", 0, 0);
        play(alice, "create hall");
        play(alice, "set");
        play(alice, "add a 30");
        File jukeboxes = new File(data, "jukeboxes.yml");
        // Deleting the file means it can only reappear through the autosave.
        Files.delete(jukeboxes.toPath());
        // Nothing is written within 5979 ticks, and the file is back on the next tick: 6000 ticks
        // after enable, counting the 20 that startServer ran.
        server.tick(5979);
        assertFalse(jukeboxes.exists());
        server.tick(1);
        assertTrue(YamlConfiguration.loadConfiguration(jukeboxes).contains("jukeboxes.hall.playlist"));

        play(alice, "start");
        clear();
        // Disabling stops the running hall, and the saved is_playing then reads false.
        server.getPluginManager().disablePlugin(plugin);
        said("Console", PREFIX + "Jukebox hall stopped.");
        assertFalse(YamlConfiguration.loadConfiguration(jukeboxes).getBoolean("jukeboxes.hall.is_playing"));

        server.getPluginManager().enablePlugin(plugin);
        // After enabling again, the start message for hall comes on the 20th tick, not the 19th.
        server.tick(19);
        assertFalse(received("[Console] chat: " + PREFIX + "Jukebox hall started at volume 100%."));
        server.tick(1);
        said("Console", PREFIX + "Jukebox hall started at volume 100%.");
    }

    @Test
    void everySettingComesBackAfterARestart() {
        // x 0.5 lies in block 0, so the saved location shows as 0, 64, 0.
        Player alice = join("Alice", 0.5, 0);
        // One command per setting. region stage is accepted even though this test registers no
        // region by that name.
        for (String command : new String[] {"create hall", "set", "add a 30 \"Song A\"", "add b 1:05", "radius 7", "volume 0.5",
                "pitch 1.5", "random", "hide true", "on-enter in.me", "on-exit out.me", "on-enter-all in.all", "on-exit-all out.all",
                "region stage"}) {
            play(alice, command);
        }
        server.getPluginManager().disablePlugin(plugin);
        server.getPluginManager().enablePlugin(plugin);
        clear();

        // status hall works without a selection, while the later commands select hall to read back
        // its region, pitch and song names.
        play(alice, "status hall");
        said("Alice", "Songs: 2", "Volume: 50%", "Radius: 7 blocks", "Random: on", "Action bar: hidden", "On enter: in.me",
                "On exit: out.me", "On enter (all): in.all", "On exit (all): out.all", "Location: world 0, 64, 0");
        play(alice, "select hall");
        play(alice, "region");
        play(alice, "pitch");
        play(alice, "list");
        said("Alice", "Region: stage", "Pitch of hall: 1.5", "- 1. Song A (0:30)", "- 2. b (1:05)");
    }

    @Test
    void aLocationInAWorldThatIsNotLoadedIsDroppedUntilItLoads() throws Exception {
        server.getPluginManager().disablePlugin(plugin);
        // far points at world gone, which this server has not created, while near has a location
        // but no playlist key.
        Files.writeString(new File(plugin.getDataFolder(), "jukeboxes.yml").toPath(), String.join("\n",
                "jukeboxes:",
                "  far:",
                "    location: {world: gone, x: 1.0, y: 2.0, z: 3.0}",
                "    playlist:",
                "    - {sound_key: a, duration: 30, display_name: a}",
                "  near:",
                "    location: {world: world, x: 1.0, y: 2.0, z: 3.0}",
                ""));
        server.getPluginManager().enablePlugin(plugin);
        clear();

        play(server.getConsoleSender(), "list-jukeboxes");
        // far loads without its location but keeps its song, and near loads with zero songs.
        said("Console", "Jukeboxes (2):", "far - stopped, no location, 1 songs", "near - stopped, location set, 0 songs");

        server.getPluginManager().disablePlugin(plugin);
        // Once gone exists, the next enable restores far's location, so the saved coordinates were
        // kept while the world was missing.
        server.createWorld("gone");
        server.getPluginManager().enablePlugin(plugin);
        play(server.getConsoleSender(), "list-jukeboxes");
        said("Console", "far - stopped, location set, 1 songs");
    }
}
