package net.syvotro.astralmusic;

import java.io.File;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Reads the player-facing texts from messages.yml in the plugin data folder, copied there from the
 * jar on first start so a server owner can edit them. Texts use & colour codes and {name}
 * placeholders.
 */
public class MessageManager {

    private final FileConfiguration messages;

    public MessageManager(Plugin plugin) {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            // The exists check keeps an edited file, and it also avoids saveResource's warning
            // about a file that is already there.
            plugin.saveResource("messages.yml", false);
        }
        // Read once here; later edits to messages.yml are not seen by this instance.
        this.messages = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * A key that the file lacks gives the key itself, so a missing text shows what is missing.
     */
    public String getMessage(String key) {
        return ChatColor.translateAlternateColorCodes('&', messages.getString(key, key));
    }

    public String getMessage(String key, Map<String, String> placeholders) {
        String message = getMessage(key);
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            // Values go in after colour translation, so an & inside a value stays literal.
            message = message.replace("{" + placeholder.getKey() + "}", placeholder.getValue());
        }
        return message;
    }

    public void sendMessage(CommandSender sender, String key) {
        // A missing "prefix" key shows the word prefix, as getMessage falls back to the key.
        sender.sendMessage(getMessage("prefix") + getMessage(key));
    }
}
