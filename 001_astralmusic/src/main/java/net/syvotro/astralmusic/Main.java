package net.syvotro.astralmusic;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {
    
    private JukeboxSystem jukeboxSystem;
    private MessageManager messageManager;
    
    @Override
    public void onEnable() {
        saveDefaultConfig();
        
        messageManager = new MessageManager(this);
        jukeboxSystem = new JukeboxSystem(this, messageManager);
        
        // Throws NullPointerException if "play" is not declared in plugin.yml.
        getCommand("play").setExecutor(jukeboxSystem);
        getCommand("play").setTabCompleter(jukeboxSystem);
        getServer().getPluginManager().registerEvents(jukeboxSystem, this);
        
        // Autosaves every 6000 ticks, five minutes at 20 ticks per second.
        Bukkit.getScheduler().runTaskTimer(
            this,
            () -> jukeboxSystem.saveData(),
            6000L,
            6000L
        );
        
        // Starting 20 ticks, about one second, later gives worlds and other plugins time to finish
        // loading.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            jukeboxSystem.startAllJukeboxes();
        }, 20L);
        
        getLogger().info("AstralMusic is enabled!");
    }
    
    @Override
    public void onDisable() {
        if (jukeboxSystem != null) {
            jukeboxSystem.shutdown();
        }
    }
}
