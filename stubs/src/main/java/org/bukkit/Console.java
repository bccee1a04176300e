// Stand-in for a Bukkit server's console (none can be had here): starts the stand-in Server in the working
// directory, loads and enables each plugin jar given, runs 20 ticks a second and reads commands from standard input.
package org.bukkit;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Console {

    private static final String HELP = String.join("\n",
            "join <player> <world> <x> <y> <z> [op]",
            "move <player> <world> <x> <y> <z>",
            "as <player> <line>",
            "tab <player> <partial line>",
            "region <world> <id> <x1> <y1> <z1> <x2> <y2> <z2>",
            "stop",
            "anything else: a console command");

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        Server server = new Server(new File("."));
        PluginManager pluginManager = server.getPluginManager();
        for (String jar : args) {
            pluginManager.enablePlugin(pluginManager.loadPlugin(new File(jar)));
        }

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception e) {
                System.out.println("Standard input closed: " + e.getMessage());
            }
            lines.add("stop");
        }, "console reader");
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime();
        while (true) {
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (line.trim().equals("stop")) {
                    pluginManager.disablePlugins();
                    System.exit(0);
                }
                try {
                    run(server, line);
                } catch (RuntimeException e) {
                    System.out.println("Could not run '" + line + "': " + e + "\n" + HELP);
                }
            }
            server.tick();
            nextTick += 50_000_000L;
            long wait = nextTick - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
        }
    }

    private static void run(Server server, String line) {
        String[] words = line.split(" ");
        switch (words[0]) {
            case "" -> { }
            case "join" -> server.join(words[1], location(server, words), words.length > 6 && words[6].equals("op"));
            case "move" -> player(server, words[1]).teleport(location(server, words));
            case "as" -> server.chat(player(server, words[1]), line.split(" ", 3)[2]);
            case "tab" -> System.out.println(server.tabComplete(player(server, words[1]), line.split(" ", 3)[2]));
            case "region" -> WorldGuard.getInstance().getPlatform().getRegionContainer()
                    .get(BukkitAdapter.adapt(server.createWorld(words[1])))
                    .addRegion(new ProtectedCuboidRegion(words[2], vector(words, 3), vector(words, 6)));
            default -> server.consoleCommand(line);
        }
    }

    private static Player player(Server server, String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no player named " + name + " is online");
        }
        return player;
    }

    /** words[2] is the world, words[3..5] the coordinates. */
    private static Location location(Server server, String[] words) {
        return new Location(server.createWorld(words[2]),
                Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]));
    }

    private static BlockVector3 vector(String[] words, int from) {
        return BlockVector3.at(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }
}
