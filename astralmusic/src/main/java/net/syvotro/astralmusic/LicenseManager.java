/*
 * Checks a license key from the plugin config against a remote HTTP endpoint and remembers the
 * result in a flag that other code reads. checkLicense reads the key on the calling thread, then
 * runs the request in a Bukkit async task. Because of this, isValidated keeps reporting the
 * previous result until that task finishes, and it is false before the first check completes. Each
 * result is announced on the server console, and sendErrorMessage sends the restricted-use notice
 * to any command sender on demand.
 */
package net.syvotro.astralmusic;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public class LicenseManager {

    private final Plugin plugin;
    /**
     * Written from the async check task and read elsewhere; starts false.
     */
    private boolean validated = false;
    private final String discordLink = "chat.example/invite";

    public LicenseManager(Plugin plugin) {
        this.plugin = plugin;
    }

    public boolean isValidated() {
        return validated;
    }

    public void checkLicense(boolean shutdownOnFail) {
        // The key is read here, before the async task starts; a missing config entry yields the
        // placeholder text, which performValidation rejects.
        String key = plugin.getConfig().getString("license-key", "PUT THE LICENSE KEY HERE");

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            boolean result = performValidation(key);
            // Each check overwrites the previous result, so a later failed or timed-out check
            // turns a validated state back to false.
            this.validated = result;

            if (!result) {
                Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "========================================");
                Bukkit.getConsoleSender().sendMessage(ChatColor.YELLOW + "Invalid License! " + ChatColor.RED + "AstralMusic is restricted.");
                Bukkit.getConsoleSender().sendMessage(ChatColor.YELLOW + "Join our Discord for a free key: " + ChatColor.WHITE + discordLink);
                Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "========================================");
            } else {
                Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "========================================");
                Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "License validated successfully!");
                Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "========================================");
            }

        });
    }

    private boolean performValidation(String key) {
        // Null, empty or placeholder keys fail at once, without any network request.
        if (key == null || key.isEmpty() || key.equals("PUT THE LICENSE KEY HERE")) return false;

        try {
            // URL-encoding keeps characters such as spaces or ampersands in the key from breaking
            // the query string.
            URL url = new URL("https://license.example/?key=" + URLEncoder.encode(key, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Connect and read timeouts are 5000 ms each, so a stalled server delays the result by
            // up to about ten seconds, on the async thread only.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            int responseCode = connection.getResponseCode();
            // Only status 200 has its body read; every other status falls through to the final
            // false.
            if (responseCode == 200) {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuilder response = new StringBuilder();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                String json = response.toString();
                // A plain substring test, not JSON parsing: the body must contain exactly
                // "active":true with no space after the colon.
                return json.contains("\"active\":true");
            }
        } catch (Exception e) {
            // Any network or I/O exception is logged as a warning and treated as invalid.
            plugin.getLogger().warning("Failed to connect to license server: " + e.getMessage());
            return false;
        }

        return false;
    }

    /**
     * Sends the sender a five-line restricted-use notice.
     */
    public void sendErrorMessage(CommandSender sender) {
        sender.sendMessage(ChatColor.RED + "========================================");
        sender.sendMessage(ChatColor.YELLOW + "Invalid License! " + ChatColor.RED + "AstralMusic is restricted.");
        sender.sendMessage(ChatColor.WHITE + "You must get a " + ChatColor.GREEN + "FREE LICENSE KEY" + ChatColor.WHITE + " in our Discord!");
        sender.sendMessage(ChatColor.YELLOW + "Discord: " + ChatColor.AQUA + discordLink);
        sender.sendMessage(ChatColor.RED + "========================================");
    }
}
