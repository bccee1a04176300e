// Stand-in for the Bukkit server (none can be had here): the host's part that a real server does for a plugin:
// worlds, online players, plugins, command dispatch with its events, tab completion, broadcasts and ticks.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class Server {

    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final Logger logger = Logger.getLogger("Server");
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final TickScheduler scheduler = new TickScheduler();
    private final PluginManager pluginManager;

    /** A server whose plugins keep their data under folder/plugins; the world "world" exists from the start. */
    public Server(File folder) {
        this.pluginManager = new PluginManager(this, new File(folder, "plugins"));
        createWorld("world");
        Bukkit.setServer(this);
    }

    public String getName() {
        return "Bukkit stand-in";
    }

    public String getVersion() {
        return "stand-in";
    }

    /** Players here get offline-mode ids, made from their names. */
    public boolean getOnlineMode() {
        return false;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    /** The loaded world of that name, made when there is none. */
    public World createWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    public Player getPlayerExact(String name) {
        for (Player player : players.values()) {
            if (player.getName().equals(name)) {
                return player;
            }
        }
        return null;
    }

    /** A player comes online at that location. */
    public Player join(String name, Location location, boolean op) {
        Player player = new Player(this, name, location, op);
        players.put(player.getUniqueId(), player);
        return player;
    }

    public int broadcastMessage(String message) {
        // Every player gets it here; Bukkit sends only to holders of bukkit.broadcast.user.
        for (Player player : players.values()) {
            player.sendMessage(message);
        }
        console.sendMessage(message);
        return players.size() + 1;
    }

    public void registerCommand(PluginCommand command) {
        // Only the lowercased name is registered; Bukkit also registers aliases and a plugin-name
        // prefix.
        commands.put(command.getName().toLowerCase(), command);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** A player types a line: "/..." fires PlayerCommandPreprocessEvent, then runs the command unless cancelled. */
    public void chat(Player player, String line) {
        // Plain chat fires no AsyncPlayerChatEvent here, unlike Bukkit.
        if (!line.startsWith("/")) {
            broadcastMessage("<" + player.getName() + "> " + line);
            return;
        }
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            // Runs the typed line; Bukkit runs the event's message, which listeners may change.
            dispatchCommand(player, line.substring(1));
        }
    }

    /** The console types a line: fires ServerCommandEvent, then runs the command unless cancelled. */
    public void consoleCommand(String line) {
        ServerCommandEvent event = new ServerCommandEvent(console, line);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            // Likewise runs the typed line, not a command changed by listeners.
            dispatchCommand(console, line);
        }
    }

    /** Runs a command line (no slash) without events; false when no such command exists. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    /** What tab completion offers for a partial line: command names for the first word, else the command's own. */
    public List<String> tabComplete(CommandSender sender, String partialLine) {
        String[] words = (partialLine.startsWith("/") ? partialLine.substring(1) : partialLine).split(" ", -1);
        if (words.length == 1) {
            List<String> names = new ArrayList<>();
            for (String name : commands.keySet()) {
                if (name.startsWith(words[0].toLowerCase())) {
                    names.add("/" + name);
                }
            }
            return names;
        }
        PluginCommand command = getPluginCommand(words[0]);
        return command == null ? new ArrayList<>() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Every line a player or the console has received, in order, colour codes stripped. */
    public List<String> getReceived() {
        return received;
    }

    /** Keeps and prints what a player or the console receives. */
    public void receive(String receiver, String what) {
        String line = "[" + receiver + "] " + ChatColor.stripColor(what);
        received.add(line);
        System.out.println(line);
    }

    /** One server tick: the tasks that are due run in the order they were scheduled. */
    public void tick() {
        scheduler.tick();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    private final class TickScheduler implements BukkitScheduler {

        private final List<Scheduled> tasks = new ArrayList<>();
        private long currentTick;

        private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
            Scheduled scheduled = new Scheduled(new BukkitTask(plugin), runnable, period);
            scheduled.nextRun = currentTick + Math.max(1, delay);
            tasks.add(scheduled);
            return scheduled.task;
        }

        @Override
        public BukkitTask runTask(Plugin plugin, Runnable task) {
            return schedule(plugin, task, 1, 0);
        }

        @Override
        public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
            return schedule(plugin, task, delay, 0);
        }

        @Override
        public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
            return schedule(plugin, task, delay, Math.max(1, period));
        }

        @Override
        public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
            // This handle is never tracked: cancel and cancelTasks do not reach the thread, which
            // starts at once.
            BukkitTask handle = new BukkitTask(plugin);
            Thread thread = new Thread(task, plugin.getDescription().getName() + " async task");
            thread.setDaemon(true);
            thread.start();
            return handle;
        }

        @Override
        public void cancelTasks(Plugin plugin) {
            for (Scheduled scheduled : tasks) {
                if (scheduled.task.getOwner() == plugin) {
                    scheduled.task.cancel();
                }
            }
        }

        void tick() {
            currentTick++;
            for (Scheduled scheduled : new ArrayList<>(tasks)) {
                if (!scheduled.task.isCancelled() && scheduled.nextRun <= currentTick) {
                    try {
                        scheduled.runnable.run();
                    } catch (RuntimeException e) {
                        logger.log(Level.WARNING, "Task of " + scheduled.task.getOwner().getDescription().getName() + " threw", e);
                    }
                    if (scheduled.period > 0) {
                        scheduled.nextRun += scheduled.period;
                    } else {
                        scheduled.task.cancel();
                    }
                }
            }
            tasks.removeIf(scheduled -> scheduled.task.isCancelled());
        }
    }

    private static final class Scheduled {

        private final BukkitTask task;
        private final Runnable runnable;
        private final long period;
        private long nextRun;

        private Scheduled(BukkitTask task, Runnable runnable, long period) {
            this.task = task;
            this.runnable = runnable;
            this.period = period;
        }
    }
}
