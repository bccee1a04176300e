// Stand-in for the Bukkit API (no registry serves it): a command declared in a plugin's plugin.yml.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {

    private final Plugin owner;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, Plugin owner, String usage) {
        super(name);
        this.owner = owner;
        this.usage = usage;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    /** Runs the executor; when it returns false, sends the usage from plugin.yml. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Unlike Bukkit, no permission check comes first and exceptions thrown by the executor are
        // not wrapped.
        boolean handled = executor.onCommand(sender, this, label, args);
        if (!handled && usage != null && !usage.isEmpty()) {
            for (String line : usage.replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return handled;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Bukkit would offer online player names here; this stub gives an empty list.
        List<String> offered = tabCompleter == null ? null : tabCompleter.onTabComplete(sender, this, alias, args);
        return offered == null ? new ArrayList<>() : offered;
    }
}
