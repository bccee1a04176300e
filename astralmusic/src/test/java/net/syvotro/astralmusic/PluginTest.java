/*
 * Sets up and tears down the plugin for each test and offers helpers that send play commands and
 * match the lines the server records. Each recorded line starts with the receiver in brackets, as
 * in [Alice] chat: text. A handler on the AstralMusic logger collects log messages into logged for
 * the lifecycle checks.
 */
package net.syvotro.astralmusic;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plugin loaded from its plugin.yml and enabled on the stand-in server, which has then run for
 * one second (20 ticks).
 */
abstract class PluginTest {

    /**
     * Recorded chat lines carry no colour codes, so the prefix is compared as plain text even
     * though messages.yml colours it.
     */
    static final String PREFIX = "[AstralMusic] ";

    @TempDir
    Path folder;
    Server server;
    Main plugin;
    final List<String> logged = new ArrayList<>();
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            logged.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @BeforeEach
    void startServer() throws Exception {
        // The logger is shared by the whole process, so the handler is added per test and removed
        // in stopServer; otherwise handlers would pile up from test to test.
        Logger.getLogger("AstralMusic").addHandler(logHandler);
        server = new Server(folder.toFile());
        // The cast to Main gives the tests its data folder and config.
        plugin = (Main) server.getPluginManager().loadPlugin(getClass().getClassLoader());
        server.getPluginManager().enablePlugin(plugin);
        server.tick(20);
    }

    @AfterEach
    void stopServer() {
        // Disabling runs the plugin's shutdown, which stops jukeboxes and saves them, as
        // LifecycleTest checks.
        server.getPluginManager().disablePlugins();
        Logger.getLogger("AstralMusic").removeHandler(logHandler);
    }

    Player join(String name, double x, double z) {
        // Players always stand at y 64, the height every expected location uses.
        return server.join(name, new Location(server.getWorld("world"), x, 64, z), false);
    }

    /** Runs the play command's registered executor, as the server does after the command event. */
    void play(CommandSender sender, String arguments) {
        // An empty string yields no arguments rather than one empty argument. Other text is split
        // on single spaces, so a quoted name arrives as several tokens.
        server.getPluginCommand("play").execute(sender, "play", arguments.isEmpty() ? new String[0] : arguments.split(" "));
    }

    /** Asserts that each line was received. */
    void got(String... lines) {
        // Copied first, so a failure message shows the lines as they were when checked.
        List<String> received = new ArrayList<>(server.getReceived());
        for (String line : lines) {
            assertTrue(received.contains(line), () -> "missing: " + line + "\nreceived: " + String.join("\n", received));
        }
    }

    /** Asserts that the receiver got each chat text. */
    void said(String receiver, String... texts) {
        for (String text : texts) {
            got("[" + receiver + "] chat: " + text);
        }
    }

    boolean received(String line) {
        return server.getReceived().contains(line);
    }

    void clear() {
        // Clearing lets a later assertion match only lines produced after this point.
        server.getReceived().clear();
    }
}
