package net.syvotro.astralmusic;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

/**
 * Refuses /play, from players and from the console, while the license is not validated.
 * /licensekey is never blocked, so a key edited in config.yml can be re-checked.
 */
public class LicenseListener implements Listener {

    private final Main plugin;

    public LicenseListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        if (isRestricted(event.getMessage())) {
            event.setCancelled(true);
            plugin.getLicenseManager().sendErrorMessage(event.getPlayer());
        }
    }

    @EventHandler
    public void onServerCommand(ServerCommandEvent event) {
        if (isRestricted(event.getCommand())) {
            event.setCancelled(true);
            plugin.getLicenseManager().sendErrorMessage(event.getSender());
        }
    }

    private boolean isRestricted(String commandLine) {
        // Only the first word is the label. A leading slash is dropped because player messages
        // carry it and console commands do not, and case is ignored, so "/PLAY x" and "play x"
        // both match.
        String label = commandLine.trim().split(" ")[0];
        if (label.startsWith("/")) {
            label = label.substring(1);
        }
        // The license state is read on every command, so a later successful check lifts the block
        // with no re-registration.
        return label.equalsIgnoreCase("play") && !plugin.getLicenseManager().isValidated();
    }
}
