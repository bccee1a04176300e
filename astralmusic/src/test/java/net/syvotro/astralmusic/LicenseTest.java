/*
 * Checks that a failed license check, which already happens at startup with the default config,
 * blocks play commands that arrive through command events until licensekey re-checks the key. It
 * also checks that the check repeats on a timer. Failed checks are counted by the console line
 * each one prints.
 */
package net.syvotro.astralmusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class LicenseTest extends PluginTest {

    private static final String FAILED_CHECK = "[Console] chat: Join our Discord for a free key: chat.example/invite";

    /** The checks run on another thread: waits until that many have failed, then asserts that no more did. */
    private void awaitFailedChecks(int count) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, and stops early once the count is
        // reached.
        for (int i = 0; i < 100 && failedChecks() < count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, failedChecks());
    }

    private long failedChecks() {
        // Counts while holding the list's lock, because check results arrive from another thread.
        synchronized (server.getReceived()) {
            return server.getReceived().stream().filter(FAILED_CHECK::equals).count();
        }
    }

    @Test
    void failedCheckRestrictsPlayUntilTheKeyIsCheckedAgain() throws Exception {
        awaitFailedChecks(1);
        said("Console", "Invalid License! AstralMusic is restricted.");
        Player alice = join("Alice", 0, 0);

        // Both routes raise command events, which LicenseListener cancels. The play helper would
        // skip those events.
        server.chat(alice, "/play create hall");
        server.consoleCommand("play create yard");
        said("Alice", "Invalid License! AstralMusic is restricted.", "Discord: chat.example/invite");
        said("Console", "You must get a FREE LICENSE KEY in our Discord!");
        assertFalse(received("[Alice] chat: " + PREFIX + "Jukebox hall created."));
        // The play helper calls the executor directly, past the listener, and the reply shows that
        // yard was never created.
        play(server.getConsoleSender(), "list-jukeboxes");
        said("Console", PREFIX + "There are no jukeboxes yet.");

        // Alice lacks the permission, so no re-check starts and the count stays at one.
        server.chat(alice, "/licensekey");
        said("Alice", "No permission.");
        awaitFailedChecks(1);

        // licensekey reloads config.yml before checking again, so the key edited on disk is the
        // one used.
        Files.writeString(new File(plugin.getDataFolder(), "config.yml").toPath(), "license-key: ''\n");
        server.consoleCommand("licensekey");
        said("Console", "Config reloaded! Re-checking license...");
        assertEquals("", plugin.getConfig().getString("license-key"));
        awaitFailedChecks(2);

        // No new check comes within 71979 ticks, and the third one comes on the tick after.
        server.tick(71979);
        awaitFailedChecks(2);
        server.tick(1);
        awaitFailedChecks(3);
    }
}
