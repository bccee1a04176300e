/*
 * Plays jukeboxes on the server and checks the sounds, action bars and chat each player receives.
 * Most tests start from aliceAtHall, which puts Alice at the jukebox hall as a listener. They then
 * advance time with server.tick to watch songs change, players enter and leave range, and settings
 * take effect. Each recorded sound line carries the position, category, volume and pitch, so
 * AT_HALL pins down both where a song plays and which volume and pitch it used.
 */
package net.syvotro.astralmusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PlaybackTest extends PluginTest {

    /**
     * A song plays at the jukebox's location, not at the listener's, in the RECORDS category, with
     * volume and pitch at their 1.0 defaults.
     */
    private static final String AT_HALL = " at world 0.0 64.0 0.0 (RECORDS, volume 1.0, pitch 1.0)";

    /** Alice stands at the jukebox hall, whose playlist holds these songs, and is in range. */
    private Player aliceAtHall(String... songs) {
        Player alice = join("Alice", 0, 0);
        play(alice, "create hall");
        play(alice, "set");
        for (String song : songs) {
            play(alice, "add " + song);
        }
        // The 20 ticks bring Alice into range before the log is cleared.
        server.tick(20);
        clear();
        return alice;
    }

    private Location at(String world, double x, double y, double z) {
        return new Location(server.createWorld(world), x, y, z);
    }

    @Test
    void theRadiusOrElseTheRegionDecidesWhoIsInRange() {
        Player alice = aliceAtHall();
        play(alice, "set");
        said("Alice", PREFIX + "Location of hall set.", "World: world", "Coordinates: 0, 64, 0");
        // A radius that is not a number is refused.
        play(alice, "radius abc");
        said("Alice", PREFIX + "Please give a valid number.");
        play(alice, "radius 5");
        said("Alice", PREFIX + "Radius of hall set to 5 blocks.");
        // Range is inclusive: Bob at exactly 5 blocks is a listener, Carol at 5.1 is not, and Dave
        // is in another world.
        join("Bob", 5, 0);
        join("Carol", 5.1, 0);
        server.join("Dave", at("other", 0, 64, 0), false);
        server.tick(20);
        clear();
        play(alice, "listeners");
        said("Alice", "Listeners of hall (2):", "- Alice", "- Bob");

        WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(server.getWorld("world")))
                .addRegion(new ProtectedCuboidRegion("stage", BlockVector3.at(100, 60, 100), BlockVector3.at(110, 70, 110)));
        // Once a region is set it replaces the radius, so Alice, standing at the jukebox, drops
        // out.
        play(alice, "region stage");
        said("Alice", PREFIX + "Jukebox hall now plays in region stage.");
        // 110.9 lies in block 110, the region's upper corner, so Carol counts as inside.
        server.getPlayerExact("Carol").teleport(at("world", 110.9, 70, 110));
        server.tick(20);
        clear();
        play(alice, "listeners");
        said("Alice", "Listeners of hall (1):", "- Carol");
    }

    @Test
    void songsPlayInTurnAndCanBeSkippedStoppedAndReplaced() {
        Player alice = aliceAtHall("a 2", "b 3");
        // The console cannot start a jukebox.
        play(server.getConsoleSender(), "start");
        said("Console", PREFIX + "Only players can start a jukebox.");
        play(alice, "start");
        said("Console", PREFIX + "Jukebox hall started at volume 100%.");
        // A fresh start shows Now playing in the action bar.
        got("[Alice] sound play a" + AT_HALL, "[Alice] action bar: Now playing: a");

        // a lasts 2 s, which is 40 ticks. It is stopped by tick 49, but b starts only on tick 50,
        // and b's 3 s plus the same 10-tick gap make 70 ticks before a comes back.
        server.tick(49);
        got("[Alice] sound stop a (RECORDS)");
        assertFalse(received("[Alice] sound play b" + AT_HALL));
        server.tick(1);
        got("[Alice] sound play b" + AT_HALL);
        clear();
        server.tick(70);
        got("[Alice] sound play a" + AT_HALL);

        clear();
        // A skip brings on the next song within 10 ticks.
        play(alice, "skip");
        said("Console", PREFIX + "Song skipped on hall.");
        server.tick(10);
        got("[Alice] sound play b" + AT_HALL);
        clear();
        // Two skips in a row from b: in the next 10 ticks, b is played only once.
        play(alice, "skip");
        play(alice, "skip");
        server.tick(10);
        assertEquals(1, Collections.frequency(server.getReceived(), "[Alice] sound play b" + AT_HALL));

        // Stop halts both sounds that were played for Alice.
        play(alice, "stop");
        said("Console", PREFIX + "Jukebox hall stopped.");
        got("[Alice] sound stop a (RECORDS)", "[Alice] sound stop b (RECORDS)");
        // now takes a sound, a duration and the remaining words as the name, here without quotes.
        play(alice, "now c 5 Loud Song");
        said("Alice", PREFIX + "Now playing on hall: Loud Song", "Duration: 0:05");
        clear();
        server.tick(20);
        // Within 20 ticks the song reaches Alice, announced with Tuning in to rather than Now
        // playing.
        got("[Alice] sound play c" + AT_HALL, "[Alice] action bar: Tuning in to hall: Loud Song");

        play(server.getConsoleSender(), "create yard");
        play(alice, "select yard");
        play(alice, "start");
        // yard has neither songs nor a location, and the empty playlist is what gets reported.
        said("Console", PREFIX + "The playlist of yard is empty.");
        play(alice, "add a");
        play(alice, "start");
        // With a song added, the missing location is what blocks the start.
        said("Console", PREFIX + "Jukebox yard has no location. Use /play set.");
    }

    @Test
    void volumeAndPitchAreUsedForTheNextSounds() {
        Player alice = aliceAtHall("a 30");
        play(alice, "volume");
        said("Alice", PREFIX + "Usage: /play volume <volume>", "Volume of hall: 100%");
        // No reply is asserted for 0.009, while loud checks the invalid-number message.
        play(alice, "volume 0.009");
        play(alice, "volume loud");
        said("Alice", PREFIX + "Please give a valid number.");
        play(alice, "volume 0.5");
        said("Alice", PREFIX + "Volume of hall set to 50%.");
        // A pitch below 0.01 is raised to 0.01.
        play(alice, "pitch 0.001");
        said("Alice", PREFIX + "Pitch of hall set to 0.01.");
        clear();
        play(alice, "start");
        got("[Alice] sound play a at world 0.0 64.0 0.0 (RECORDS, volume 0.5, pitch 0.01)");
        // Once 0.5 is set, no sound uses the old volume.
        assertTrue(server.getReceived().stream().noneMatch(line -> line.contains("volume 1.0")));
    }

    @Test
    void enteringAndLeavingPlaysTheSoundsAndTheSong() {
        Player alice = aliceAtHall("a 30");
        // on-enter without a sound prints its usage line.
        play(alice, "on-enter");
        said("Alice", PREFIX + "Usage: /play on-enter <sound>");
        for (String command : new String[] {"on-enter in.me", "on-exit out.me", "on-enter-all in.all", "on-exit-all out.all", "start"}) {
            play(alice, command);
        }
        said("Alice", PREFIX + "on-exit-all sound of hall set to out.all.");
        // Bob starts 100 blocks away, beyond the default 50-block radius.
        Player bob = join("Bob", 100, 0);
        server.tick(20);
        clear();

        // On entering, the mover hears in.me and in.all at his own position, every listener hears
        // in.all (Alice at her spot, which is the hall's), and Bob tunes in to a.
        bob.teleport(at("world", 3, 64, 0));
        server.tick(20);
        got("[Bob] sound play in.me at world 3.0 64.0 0.0 (RECORDS, volume 1.0, pitch 1.0)",
                "[Bob] sound play in.all at world 3.0 64.0 0.0 (RECORDS, volume 1.0, pitch 1.0)",
                "[Alice] sound play in.all" + AT_HALL,
                "[Bob] sound play a" + AT_HALL,
                "[Bob] action bar: Tuning in to hall: a");
        clear();

        // Leaving mirrors entering and stops Bob's song, and out.me goes only to the mover, never
        // to Alice.
        bob.teleport(at("world", 100, 64, 0));
        server.tick(20);
        got("[Bob] sound play out.me at world 100.0 64.0 0.0 (RECORDS, volume 1.0, pitch 1.0)",
                "[Bob] sound play out.all at world 100.0 64.0 0.0 (RECORDS, volume 1.0, pitch 1.0)",
                "[Alice] sound play out.all" + AT_HALL,
                "[Bob] sound stop a (RECORDS)");
        assertFalse(received("[Alice] sound play out.me" + AT_HALL));
    }

    @Test
    void statusNowPlayingAndListenersDescribeTheJukebox() {
        Player alice = aliceAtHall("a 30 First");
        play(alice, "np");
        said("Alice", PREFIX + "Jukebox hall is not playing.");
        play(alice, "start");
        play(alice, "status nope");
        said("Alice", PREFIX + "Jukebox nope not found.");
        play(alice, "status");
        // The defaults show here: volume 100%, radius 50, random off, action bar visible.
        said("Alice", "--- Jukebox hall ---", "State: playing", "Songs: 1", "Current song: 1/1 First", "Volume: 100%",
                "Radius: 50 blocks", "Listeners: 1", "Random: off", "Action bar: visible", "Location: world 0, 64, 0");
        play(alice, "np");
        said("Alice", "--- Now playing on hall ---", "Song: First", "Listeners: 1");
        play(alice, "listeners");
        said("Alice", "Listeners of hall (1):", "- Alice");
    }

    @Test
    void syncRestartsTheSongForOnePlayer() {
        Player alice = aliceAtHall("a 30");
        // sync needs a jukebox that is playing.
        play(alice, "sync");
        said("Alice", PREFIX + "Jukebox hall is not playing.");
        play(alice, "start");
        clear();
        // sync stops the song for the caller at once and plays it again two ticks later, not one.
        play(alice, "sync");
        got("[Alice] sound stop a (RECORDS)");
        server.tick(1);
        assertFalse(received("[Alice] sound play a" + AT_HALL));
        server.tick(1);
        got("[Alice] sound play a" + AT_HALL);
        said("Alice", "Synced a on hall.");

        Player bob = join("Bob", 100, 0);
        play(bob, "select hall");
        // Bob selected hall but stands out of range, so sync refuses.
        play(bob, "sync");
        said("Bob", PREFIX + "You are not in range of hall.");
    }

    @Test
    void hideTurnsTheActionBarOffAndOn() {
        Player alice = aliceAtHall("a 30", "b 30");
        play(alice, "hide");
        said("Alice", PREFIX + "Usage: /play hide <true/false>", "Action bar: visible");
        // With the action bar hidden, starting sends no action bar line.
        play(alice, "hide true");
        said("Alice", PREFIX + "Action bar of hall: hidden");
        play(alice, "start");
        got("[Alice] sound play a" + AT_HALL);
        assertTrue(server.getReceived().stream().noneMatch(line -> line.startsWith("[Alice] action bar")));
        play(alice, "hide false");
        // Turning it back on shows the bar for the next song.
        play(alice, "skip");
        server.tick(10);
        got("[Alice] action bar: Now playing: b");
    }

    @Test
    void randomOrderNeverPlaysTheSameSongTwiceInARow() {
        Player alice = aliceAtHall("a 1", "b 1", "c 1");
        play(alice, "random");
        said("Alice", "Random play on hall: on", PREFIX + "Songs play in random order.");
        play(alice, "start");
        // 900 ticks at 20 ticks per song plus the 10-tick gap come to about 30 plays, well above
        // the 20 asserted.
        server.tick(30 * 30);
        List<String> played = new ArrayList<>();
        for (String line : server.getReceived()) {
            if (line.startsWith("[Alice] sound play ")) {
                played.add(line);
            }
        }
        // All three songs show up, and each play is then compared with the one before it.
        assertTrue(played.size() > 20 && new HashSet<>(played).size() == 3, played::toString);
        for (int i = 1; i < played.size(); i++) {
            assertNotEquals(played.get(i - 1), played.get(i));
        }
    }

    @Test
    void startingAfterThePlaylistShrankPlaysItsLastSong() {
        // After two skips c is current, so removing song 3 and starting again plays b, now the
        // last song.
        Player alice = aliceAtHall("a 30", "b 30", "c 30");
        play(alice, "start");
        play(alice, "skip");
        server.tick(10);
        play(alice, "skip");
        server.tick(10);
        play(alice, "stop");
        play(alice, "remove 3");
        play(alice, "start");
        play(alice, "list");
        said("Alice", "- 1. a (0:30)", "♪ 2. b (0:30)");
    }
}
