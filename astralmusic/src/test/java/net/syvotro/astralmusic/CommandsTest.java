/*
 * Drives the play command through the play helper and checks the chat lines each sender gets back.
 * It covers help, creating, selecting, listing and removing jukeboxes, editing the playlist,
 * reading durations, removals that match nothing, and tab completion. Each test starts from a
 * freshly enabled plugin in its own temporary folder, so names such as hall can be reused from
 * test to test. Console and player runs are checked side by side because some subcommands need a
 * player's position.
 */
package net.syvotro.astralmusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class CommandsTest extends PluginTest {

    @Test
    void playAloneShowsTheHelp() {
        CommandSender console = server.getConsoleSender();
        // An empty argument string reaches the executor as zero arguments, which prints the help
        // block, while an unknown word gets a pointer back to that help.
        play(console, "");
        said("Console", "--- AstralMusic ---", "/play create <name> - create a jukebox", "/play hide <true/false> - hide the action bar messages");
        play(console, "dance");
        said("Console", PREFIX + "Unknown subcommand. Type /play for help.");
    }

    @Test
    void jukeboxesAreCreatedSelectedListedAndRemoved() {
        CommandSender console = server.getConsoleSender();
        // Alice stands at x 0, z 0, so her set below places hall there.
        Player alice = join("Alice", 0, 0);
        play(alice, "create hall");
        said("Alice", PREFIX + "Jukebox hall created.", PREFIX + "Stand where it should play and use /play set.");
        play(alice, "create hall");
        said("Alice", PREFIX + "Jukebox hall already exists.");
        play(alice, "set");
        // hall gets one 30-second song and is started, so the listing below can show it as
        // playing.
        play(alice, "add a 30");
        play(alice, "start");
        // yard is made from the console, so it has no location and no songs.
        play(console, "create yard");
        play(console, "select yard");
        said("Console", PREFIX + "Only players can select a jukebox.");

        Player bob = join("Bob", 3, 0);
        // With no name, select picks the nearest jukebox: Bob is 3 blocks from hall, and yard has
        // no location at all.
        play(bob, "select");
        said("Bob", PREFIX + "Selected the nearest jukebox, hall.");
        play(bob, "select yard");
        said("Bob", PREFIX + "Selected jukebox yard.");
        play(bob, "select nope");
        said("Bob", PREFIX + "Jukebox nope not found.");
        play(console, "list-jukeboxes");
        // Each listing line gives the state, whether a location is set and the song count.
        said("Console", "Jukeboxes (2):", "hall - playing, location set, 1 songs", "yard - stopped, no location, 0 songs");

        // Clearing first means the next assertions match only what the removal prints.
        clear();
        play(console, "remove-jukebox hall");
        // Removing a playing jukebox stops it first, then removes it and deletes its saved entry.
        said("Console", PREFIX + "Jukebox hall stopped.", PREFIX + "Jukebox hall removed.", PREFIX + "Its saved data was deleted.");
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "jukeboxes.yml"));
        // Once hall is removed, the saved file keeps only yard under its jukeboxes section.
        assertEquals(Set.of("yard"), saved.getConfigurationSection("jukeboxes").getKeys(false));
        // A new hall made by the console does not become Alice's selection, so her list finds
        // nothing selected.
        play(console, "create hall");
        play(alice, "list");
        said("Alice", PREFIX + "No jukebox selected. Use /play select <name>.");
    }

    @Test
    void thePlaylistIsEditedAndListed() {
        Player alice = join("Alice", 0, 0);
        play(alice, "create hall");
        play(alice, "add");
        said("Alice", PREFIX + "Usage: /play add <sound> [seconds or m:ss] [name]");
        // With no duration or name, the song lasts 1:00 and is named after its sound.
        play(alice, "add minecraft:music.creative");
        said("Alice", PREFIX + "Added to hall:", "Sound: minecraft:music.creative", "Name: minecraft:music.creative", "Duration: 1:00");
        // The helper splits "The End" into two quoted tokens, yet the name still comes out as The
        // End, without quotes.
        play(alice, "add minecraft:music.end 3:05 \"The End\"");
        said("Alice", "Name: The End", "Duration: 3:05");
        play(alice, "set");
        play(alice, "start");
        play(alice, "list");
        // The ♪ marker flags the song now playing, and the others get a dash.
        said("Alice", "Playlist of hall (2 songs):", "♪ 1. minecraft:music.creative (1:00)", "- 2. The End (3:05)");

        // A song can be removed by its sound key as well as by its 1-based number.
        play(alice, "remove minecraft:music.end");
        said("Alice", PREFIX + "Removed The End from hall.");
        play(alice, "remove 1");
        said("Alice", PREFIX + "Removed minecraft:music.creative from hall.");
        // With the playlist emptied, after 1200 ticks the jukebox reports that it is already
        // stopped.
        server.tick(1200);
        play(alice, "stop");
        said("Alice", PREFIX + "Jukebox hall is already stopped.");
        play(alice, "add a");
        play(alice, "clear");
        // clear prints the stop message before the cleared message, even though the jukebox was
        // already stopped here.
        said("Alice", PREFIX + "Jukebox hall stopped.", PREFIX + "The playlist of hall was cleared.");
        play(alice, "list");
        said("Alice", PREFIX + "The playlist of hall is empty.");
    }

    @Test
    void durationsAreReadAsSecondsOrMinutesAndSeconds() {
        Player alice = join("Alice", 0, 0);
        play(alice, "create hall");
        for (String duration : new String[] {"90", "1:2:3", "x", "1:x"}) {
            play(alice, "add a " + duration);
        }
        play(alice, "list");
        // 90 is read as seconds, giving 1:30. 1:2:3, x and 1:x are not valid, and each falls back
        // to the 1:00 default.
        said("Alice", "- 1. a (1:30)", "- 2. a (1:00)", "- 3. a (1:00)", "- 4. a (1:00)");
    }

    @Test
    void aNumberOutsideThePlaylistRemovesNothing() {
        Player alice = join("Alice", 0, 0);
        play(alice, "create hall");
        play(alice, "add a");
        play(alice, "add b");
        // With two songs, 3 and 0 lie outside the 1-based range and c matches no sound key, so
        // none of the three removals changes the playlist.
        play(alice, "remove 3");
        play(alice, "remove 0");
        play(alice, "remove c");
        clear();
        play(alice, "list");
        said("Alice", "Playlist of hall (2 songs):");
        // Exactly two numbered lines follow the header, so nothing was removed.
        assertEquals(2, server.getReceived().stream().filter(line -> line.startsWith("[Alice] chat: - ")).count());
        // The earlier error replies were cleared, so one is produced again here to check its text.
        play(alice, "remove 3");
        said("Alice", PREFIX + "No such song in the playlist.");
    }

    @Test
    void tabCompletionOffersSubcommandsNamesAndValues() {
        Player alice = join("Alice", 0, 0);
        play(alice, "create hall");
        play(alice, "create yard");
        World world = server.getWorld("world");
        // stage is registered in world, the world Alice is in.
        WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world))
                .addRegion(new ProtectedCuboidRegion("stage", BlockVector3.at(0, 0, 0), BlockVector3.at(1, 1, 1)));
        // cave lies in another world and must not be offered to Alice.
        WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(server.createWorld("other")))
                .addRegion(new ProtectedCuboidRegion("cave", BlockVector3.at(0, 0, 0), BlockVector3.at(1, 1, 1)));

        List<String> subcommands = server.tabComplete(alice, "/play ");
        // An empty word offers all 26 subcommands.
        assertEquals(26, subcommands.size());
        assertTrue(subcommands.containsAll(List.of("create", "list-jukeboxes", "on-exit-all", "hide")));
        // remove-jukebox offers jukebox names in no fixed order, hence the comparison as a set.
        assertEquals(Set.of("hall", "yard"), Set.copyOf(server.tabComplete(alice, "/play remove-jukebox ")));
        // Volume suggestions run from 0.5 to 3.0 in steps of 0.5, and pitch suggestions from 0.5
        // to 2.0.
        assertEquals(List.of("0.5", "1.0", "1.5", "2.0", "2.5", "3.0"), server.tabComplete(alice, "/play volume "));
        assertEquals(List.of("0.5", "1.0", "1.5", "2.0"), server.tabComplete(alice, "/play pitch "));
        assertEquals(List.of("true", "false"), server.tabComplete(alice, "/play hide "));
        // Only regions in the player's own world are offered.
        assertEquals(List.of("stage"), server.tabComplete(alice, "/play region "));
        // An unknown subcommand gets no suggestions.
        assertTrue(server.tabComplete(alice, "/play dance ").isEmpty());
    }
}
