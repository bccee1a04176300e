/*
 * Plugin entry point that wires the parts together when the plugin is enabled. It writes the
 * default config if needed and builds MessageManager and JukeboxSystem, which serves as /play
 * executor, tab completer and event listener. It registers a /licensekey command and a license
 * listener, runs a first license check, and then schedules three tasks. These are an hourly
 * license recheck, a data save every 6000 ticks, and a one-time start of all jukeboxes 20 ticks
 * later. On disable the jukebox system is shut down.
 */
package net.syvotro.astralmusic;

import net.syvotro.astralmusic.libs.bstats.bukkit.Metrics;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {

    private static final int BSTATS_PLUGIN_ID = 0;

    private JukeboxSystem jukeboxSystem;
    private MessageManager messageManager;
    private LicenseManager licenseManager;

    @Override
    public void onEnable() {
        // Initialize bStats Metrics
        new Metrics(this, BSTATS_PLUGIN_ID);

        // Writes the bundled config only when none exists, so the managers built below can read
        // their settings.
        saveDefaultConfig();

        messageManager = new MessageManager(this);
        jukeboxSystem = new JukeboxSystem(this, messageManager);

        licenseManager = new LicenseManager(this);

        // getCommand returns null for commands missing from the plugin descriptor, so play and
        // licensekey must be declared there.
        this.getCommand("play").setExecutor(jukeboxSystem);
        this.getCommand("play").setTabCompleter(jukeboxSystem);

        this.getCommand("licensekey").setExecutor((sender, command, label, args) -> {
            if (!sender.hasPermission("astralmusic.admin")) {
                sender.sendMessage("§cNo permission.");
                return true;
            }

            // The reload comes first so checkLicense reads the newly saved key; the reply is sent
            // before the async check finishes.
            reloadConfig();
            licenseManager.checkLicense(false);
            sender.sendMessage("§aConfig reloaded! Re-checking license...");
            return true;
        });

        // Register events
        getServer().getPluginManager().registerEvents(jukeboxSystem, this);
        getServer().getPluginManager().registerEvents(new LicenseListener(this), this);

        // Initial check
        licenseManager.checkLicense(false);

        // Schedule periodic license check every 1 hour (72000 ticks = 60 minutes)
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            // The first run comes only after the 72000-tick delay, so the check made just above
            // covers the first hour.
            licenseManager.checkLicense(false);
        }, 72000L, 72000L);

        // Schedule auto-save every 5 minutes (6000 ticks = 5 minutes)
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            jukeboxSystem.saveData();
        }, 6000L, 6000L);

        // Start all jukeboxes after a short delay (20 ticks)
        Bukkit.getScheduler().runTaskLater(this, () -> {
            jukeboxSystem.startAllJukeboxes();
        }, 20L);

        getLogger().info("AstralMusic is enabled!");
    }

    public LicenseManager getLicenseManager() {
        return licenseManager;
    }

    @Override
    public void onDisable() {
        // The null guard covers an enable that failed before the system was created.
        if (jukeboxSystem != null) {
            jukeboxSystem.shutdown();
        }
    }
}
