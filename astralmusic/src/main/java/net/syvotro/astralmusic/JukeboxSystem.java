/*
 * Runs named in-world jukeboxes that play playlists of sound keys to nearby players, controlled
 * through the play command and its tab completion. Jukeboxes live in a map keyed by name. They are
 * loaded from a database manager and written back after most changes. Each player's chosen jukebox
 * is kept as a name per UUID. A once-a-second task compares who is in range against each jukebox's
 * remembered listener set and runs enter and exit handling on the differences. Playback is a chain
 * of scheduled tasks: startCurrentSong plays a song and schedules nextSong after its duration, and
 * nextSong picks the next index and schedules startCurrentSong 10 ticks later; shutdown cancels
 * the range task, stops playback and closes the database.
 */
package net.syvotro.astralmusic;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.RegionContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.SoundCategory;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * One object serves as listener, command executor and tab completer. Range tracking comes from the
 * polling task started in the constructor.
 */
public class JukeboxSystem implements Listener, CommandExecutor, TabCompleter {
    private final Plugin plugin;
    /**
     * Jukeboxes keyed by their exact, case-sensitive name. Commands, the selection map and
     * database removal all go through this key.
     */
    private final Map<String, Jukebox> jukeboxes;
    /**
     * Each player's chosen jukebox, stored by name rather than by object, so every use looks the
     * name up again in jukeboxes. Entries are added by create, by select and by automatic
     * nearest-jukebox selection, and are purged when a jukebox is removed.
     */
    private final Map<UUID, String> playerSelectedJukebox;
    private final DatabaseManager databaseManager;
    private final MessageManager messageManager;
    /**
     * Handle of the repeating range check, kept so shutdown can cancel it.
     */
    private BukkitTask checkPlayersTask;
    /**
     * Shared by the shuffle branch in nextSong.
     */
    private final Random random = new Random();

    /**
     * The database manager is created before loadData needs it. loadData fills the map and
     * schedules restarts before the range timer begins, so the timer's first pass already sees the
     * loaded jukeboxes.
     */
    public JukeboxSystem(Plugin plugin, MessageManager messageManager) {
        this.plugin = plugin;
        this.messageManager = messageManager;
        this.jukeboxes = new HashMap<>();
        this.playerSelectedJukebox = new HashMap<>();
        this.databaseManager = new DatabaseManager(plugin);
        loadData();
        startPlayerCheckTask();
    }

    private void startPlayerCheckTask() {
        // First run after 20 ticks, then every 20 ticks, which is about once a second at the
        // normal tick rate. The scheduler runs this on the main server thread.
        checkPlayersTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Jukebox jukebox : jukeboxes.values()) {
                // A jukebox with neither a location nor a region has nothing to measure range
                // against. Its listener set is left untouched.
                if (jukebox.getLocation() == null && (jukebox.getRegionId() == null || jukebox.getRegionId().isEmpty())) continue;
                
                // Built fresh on each pass and swapped in at the end. During the loop,
                // getPlayersInRange still holds the previous pass's listeners, and both handlers
                // rely on that.
                Set<UUID> currentPlayersInRange = new HashSet<>();
                
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (jukebox.isPlayerInRange(player)) {
                        currentPlayersInRange.add(player.getUniqueId());
                        
                        // Only transitions fire handlers. A player who was already in range on the
                        // last pass triggers nothing, and one who stays out of range is ignored.
                        if (!jukebox.getPlayersInRange().contains(player.getUniqueId())) {
                            onPlayerEnterRange(player, jukebox);
                        }
                    } else if (jukebox.getPlayersInRange().contains(player.getUniqueId())) {
                        // Exit is detected only for online players. Someone who logged off is not
                        // in getOnlinePlayers, so they get no exit handling and simply drop out
                        // when the set is refilled below.
                        onPlayerExitRange(player, jukebox);
                    }
                }
                
                // The set is refilled in place through the getter. UUIDs of players who went
                // offline disappear here because they were never added to currentPlayersInRange.
                jukebox.getPlayersInRange().clear();
                jukebox.getPlayersInRange().addAll(currentPlayersInRange);
            }
        }, 20L, 20L);
    }

    /**
     * Called from the range task for a player who was not in the listener set on the last pass.
     * Enter sounds play first. Then, if the jukebox is playing, the current song starts for this
     * player from its beginning, so a newcomer does not hear it at the same point as earlier
     * listeners.
     */
    private void onPlayerEnterRange(Player player, Jukebox jukebox) {
        // 自身のみに再生
        if (jukebox.getOnEnterSound() != null && !jukebox.getOnEnterSound().isEmpty()) {
            // Played at the player's own position, so it sounds close wherever the jukebox is. An
            // empty string counts as unset, the same as null.
            player.playSound(player.getLocation(), jukebox.getOnEnterSound(), SoundCategory.RECORDS, 
                    jukebox.getVolume(), jukebox.getPitch());
        }
        
        // 範囲内の全員に再生
        if (jukebox.getOnEnterAllSound() != null && !jukebox.getOnEnterAllSound().isEmpty()) {
            // The listener set here is still the last pass's set, which never contains the
            // entering player. Each existing listener therefore hears the sound once, and the
            // entering player is handled by the call below. Other players entering in the same
            // pass are not in this set yet and get their own call.
            for (UUID uuid : jukebox.getPlayersInRange()) {
                Player p = Bukkit.getPlayer(uuid);
                if (p != null) {
                    p.playSound(p.getLocation(), jukebox.getOnEnterAllSound(), SoundCategory.RECORDS, 
                            jukebox.getVolume(), jukebox.getPitch());
                }
            }
            // 自分自身にも再生
            player.playSound(player.getLocation(), jukebox.getOnEnterAllSound(), SoundCategory.RECORDS, 
                    jukebox.getVolume(), jukebox.getPitch());
        }

        // The range task calls this for stopped jukebox too. In that case only the enter sounds
        // play.
        if (jukebox.isPlaying() && !jukebox.getPlaylist().isEmpty()) {
            Song currentSong = jukebox.getCurrentSong();
            if (currentSong != null) {
                // Played at the jukebox location rather than at the player, unlike the enter
                // sounds, so the song is positional.
                player.playSound(jukebox.getLocation(), currentSong.getSoundKey(), SoundCategory.RECORDS, 
                        jukebox.getVolume(), jukebox.getPitch());

                // This uses the tuning message key. startCurrentSong uses playing for listeners
                // already present when a song begins.
                if (!jukebox.isActionBarHidden()) {
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("jukebox", jukebox.getName());
                    placeholders.put("song", currentSong.getDisplayName());
                    sendActionBar(player, messageManager.getMessage("tuning", placeholders));
                }
            }
        }
    }

    /**
     * Mirrors the enter handler, except that songs are stopped instead of started. The exiting
     * player is still in the last pass's set, so the loop below has to filter them out.
     */
    private void onPlayerExitRange(Player player, Jukebox jukebox) {
        // 自身のみに再生
        if (jukebox.getOnExitSound() != null && !jukebox.getOnExitSound().isEmpty()) {
            player.playSound(player.getLocation(), jukebox.getOnExitSound(), SoundCategory.RECORDS, 
                    jukebox.getVolume(), jukebox.getPitch());
        }

        // 範囲内の全員に再生
        if (jukebox.getOnExitAllSound() != null && !jukebox.getOnExitAllSound().isEmpty()) {
            for (UUID uuid : jukebox.getPlayersInRange()) {
                Player p = Bukkit.getPlayer(uuid);
                // Without the UUID check, the exiting player would hear the sound twice: once here
                // and once from the call below.
                if (p != null && !p.getUniqueId().equals(player.getUniqueId())) {
                    p.playSound(p.getLocation(), jukebox.getOnExitAllSound(), SoundCategory.RECORDS, 
                            jukebox.getVolume(), jukebox.getPitch());
                }
            }
            // 自分自身にも再生
            player.playSound(player.getLocation(), jukebox.getOnExitAllSound(), SoundCategory.RECORDS, 
                    jukebox.getVolume(), jukebox.getPitch());
        }
        
        // 全ての曲の再生を停止
        if (!jukebox.getPlaylist().isEmpty()) {
            // Every playlist key is stopped, not only the current one, so a song that changed
            // while this player was listening is silenced too.
            for (Song song : jukebox.getPlaylist()) {
                player.stopSound(song.getSoundKey(), SoundCategory.RECORDS);
            }
        }
    }

    public Jukebox getOrCreateJukebox(String name) {
        // Returns the existing jukebox, or registers a new one built from the name alone. Nothing
        // is saved here; the new entry reaches the database on the next saveData call.
        return jukeboxes.computeIfAbsent(name, Jukebox::new);
    }

    public Jukebox getJukebox(String name) {
        // Exact-name lookup that returns null when the name is absent.
        return jukeboxes.get(name);
    }

    public Jukebox getSelectedJukebox(Player player) {
        // The search order is an explicit selection that still exists, then the nearest jukebox
        // whose range contains the player. A found jukebox is stored as the selection, so later
        // calls return it even after the player walks away, until select or create replaces it.
        String selectedName = playerSelectedJukebox.get(player.getUniqueId());
        if (selectedName != null && jukeboxes.containsKey(selectedName)) {
            return jukeboxes.get(selectedName);
        }
        
        // 選択されていない場合、一番近くのジュークボックスを検索
        Jukebox nearestJukebox = null;
        double nearestDistance = Double.MAX_VALUE;
        
        for (Jukebox jukebox : jukeboxes.values()) {
            // Only jukeboxes with a location take part, so one reached only through its region is
            // skipped here. The strict comparison means a tie keeps the jukebox met first in map
            // order.
            if (jukebox.getLocation() != null && jukebox.isPlayerInRange(player)) {
                double distance = player.getLocation().distance(jukebox.getLocation());
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearestJukebox = jukebox;
                }
            }
        }
        
        // 見つかった場合、自動的に選択に追加
        if (nearestJukebox != null) {
            playerSelectedJukebox.put(player.getUniqueId(), nearestJukebox.getName());
            return nearestJukebox;
        }
        
        return null;
    }

    /**
     * Starts playback for start, now, loadData and startAllJukeboxes. An empty playlist or a
     * missing location is refused with a broadcast to the whole server rather than a reply to one
     * sender. Otherwise the jukebox is marked playing, the current song starts, the state is saved
     * and the start is announced.
     */
    public void startPlaylist(Jukebox jukebox) {
        if (jukebox.getPlaylist().isEmpty()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("jukebox", jukebox.getName());
            Bukkit.broadcastMessage(messageManager.getMessage("prefix") + messageManager.getMessage("playlist-empty", placeholders));
            return;
        }
        if (jukebox.getLocation() == null) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("jukebox", jukebox.getName());
            Bukkit.broadcastMessage(messageManager.getMessage("prefix") + messageManager.getMessage("location-not-set", placeholders));
            return;
        }
        jukebox.setPlaying(true);
        // Pulls an index past the end back to the last song. For example, index 4 with 3 songs
        // becomes 2, which happens when songs were removed while the index was kept.
        jukebox.setCurrentSongIndex(Math.min(jukebox.getCurrentSongIndex(), jukebox.getPlaylist().size() - 1));
        // setPlaying must come before this call, because startCurrentSong returns at once for a
        // jukebox that is not playing.
        startCurrentSong(jukebox);
        saveData();

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("jukebox", jukebox.getName());
        // Volume is shown as a percentage: 0.75 becomes 75 and 1.5 becomes 150.
        placeholders.put("volume", String.valueOf(Math.round(jukebox.getVolume() * 100)));
        Bukkit.broadcastMessage(messageManager.getMessage("prefix") + messageManager.getMessage("jukebox-started", placeholders));
    }

    /**
     * Plays the song at the current index and schedules the hand-off to nextSong. It reaches only
     * players already in the listener set; anyone who arrives later gets the song from
     * onPlayerEnterRange.
     */
    private void startCurrentSong(Jukebox jukebox) {
        // A stopped jukebox or an empty playlist ends the chain here, and nothing further is
        // scheduled.
        if (!jukebox.isPlaying() || jukebox.getPlaylist().isEmpty()) {
            return;
        }

        Song currentSong = jukebox.getCurrentSong();
        if (currentSong == null) {
            return;
        }

        // Wall-clock start time. The status and nowplaying commands read it to compute elapsed
        // seconds.
        jukebox.setSongStartTime(System.currentTimeMillis());

        for (UUID playerId : jukebox.getPlayersInRange()) {
            Player player = Bukkit.getPlayer(playerId);
            // Listener UUIDs can outlive a login until the next range pass, so players who are
            // absent or offline are skipped.
            if (player != null && player.isOnline()) {
                if (!jukebox.isActionBarHidden()) {
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("jukebox", jukebox.getName());
                    placeholders.put("song", currentSong.getDisplayName());
                    sendActionBar(player, messageManager.getMessage("playing", placeholders));
                }
                player.playSound(jukebox.getLocation(), currentSong.getSoundKey(), SoundCategory.RECORDS, 
                        jukebox.getVolume(), jukebox.getPitch());
            }
        }

        // This task handle is what stopPlaylist and skipSong cancel. The 10-tick follow-up task in
        // nextSong is stored in the same place, so it can be cancelled too.
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> nextSong(jukebox), 
                currentSong.getDuration() * 20L);
        // The delay above converts seconds to ticks at 20 per second, so a 180-second song
        // schedules nextSong after 3600 ticks.
        jukebox.setMusicTask(task);
        // Saves each time a song starts, so the stored index follows the song that is playing.
        saveData();
    }

    /**
     * Runs when a song's timer fires, or directly from skipSong. It stops the finished song for
     * current listeners and moves the index on. It then schedules startCurrentSong 10 ticks later
     * instead of calling it, which leaves a short gap between songs.
     */
    private void nextSong(Jukebox jukebox) {
        // A timer that fires after playback was stopped does nothing.
        if (!jukebox.isPlaying()) return;
        if (jukebox.getPlaylist().isEmpty()) {
            // A playlist emptied while playing ends playback through stopPlaylist, which also
            // broadcasts the stop.
            stopPlaylist(jukebox);
            return;
        }

        Song currentSong = jukebox.getCurrentSong();
        if (currentSong != null) {
            for (UUID playerId : jukebox.getPlayersInRange()) {
                Player player = Bukkit.getPlayer(playerId);
                if (player != null && player.isOnline()) {
                    player.stopSound(currentSong.getSoundKey(), SoundCategory.RECORDS);
                }
            }
        }

        // シャッフル機能のロジック
        if (jukebox.isRandomPlaying() && jukebox.getPlaylist().size() > 1) {
            int nextIndex;
            do {
                nextIndex = random.nextInt(jukebox.getPlaylist().size());
            } while (nextIndex == jukebox.getCurrentSongIndex());
            jukebox.setCurrentSongIndex(nextIndex);
        } else {
            // Sequential order wraps to the start. For example, index 2 with 3 songs goes to 0.
            jukebox.setCurrentSongIndex((jukebox.getCurrentSongIndex() + 1) % jukebox.getPlaylist().size());
        }

        // Replaces the handle of the timer that just fired, so a stop or skip during the 10-tick
        // gap cancels the pending start.
        jukebox.setMusicTask(Bukkit.getScheduler().runTaskLater(plugin, () -> startCurrentSong(jukebox), 10L));
    }

    /**
     * Clears the playing flag first, so any callback that still runs returns early. It then
     * cancels the pending task and stops every playlist sound for current listeners. Emptying the
     * listener set makes the next range pass treat everyone still in range as entering again,
     * which replays enter sounds; no song starts because the jukebox is no longer playing.
     */
    public void stopPlaylist(Jukebox jukebox) {
        jukebox.setPlaying(false);
        if (jukebox.getMusicTask() != null) {
            jukebox.getMusicTask().cancel();
            jukebox.setMusicTask(null);
        }
        
        for (UUID playerId : jukebox.getPlayersInRange()) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null && player.isOnline()) {
                for (Song song : jukebox.getPlaylist()) {
                    player.stopSound(song.getSoundKey(), SoundCategory.RECORDS);
                }
            }
        }
        
        jukebox.getPlayersInRange().clear();
        // Saved with playing set to false, so loadData does not restart this jukebox.
        saveData();

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("jukebox", jukebox.getName());
        // Broadcast to the whole server. This includes calls from shutdown, clear, now and jukebox
        // removal.
        Bukkit.broadcastMessage(messageManager.getMessage("prefix") + messageManager.getMessage("jukebox-stopped", placeholders));
    }

    /**
     * The old task is cancelled but its handle is not cleared. nextSong replaces it with the task
     * that starts the next song.
     */
    public void skipSong(Jukebox jukebox) {
        // A stopped or empty jukebox is ignored silently. handleSkipCommand reports the stopped
        // case before calling this.
        if (!jukebox.isPlaying() || jukebox.getPlaylist().isEmpty()) {
            return;
        }

        if (jukebox.getMusicTask() != null) {
            jukebox.getMusicTask().cancel();
        }
        // nextSong stops the old song for listeners. The next song still waits the 10-tick delay
        // before it starts.
        nextSong(jukebox);

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("jukebox", jukebox.getName());
        Bukkit.broadcastMessage(messageManager.getMessage("prefix") + messageManager.getMessage("song-skipped", placeholders));
    }

    /**
     * Replaces the whole in-memory map with what the database holds, which drops any jukebox not
     * yet saved. Jukeboxes stored as playing with songs are restarted through startPlaylist 20
     * ticks later. That restart reruns its checks, clamps the index and broadcasts the start
     * message.
     */
    public void loadData() {
        jukeboxes.clear();
        jukeboxes.putAll(databaseManager.loadJukeboxes());
        
        plugin.getLogger().info("Loaded " + jukeboxes.size() + " jukebox(es) from database.");
        
        for (Jukebox jukebox : jukeboxes.values()) {
            if (jukebox.isPlaying() && !jukebox.getPlaylist().isEmpty()) {
                // The lambda captures this jukebox object. A later loadData call replaces the map
                // entries, but this restart still acts on the captured object.
                Bukkit.getScheduler().runTaskLater(plugin, () -> startPlaylist(jukebox), 20L);
            }
        }
    }

    /**
     * Writes every jukebox on each call, not only the one that changed. A removed jukebox is no
     * longer in the map, so its record has to be deleted through databaseManager.removeJukebox.
     */
    public void saveData() {
        for (Jukebox jukebox : jukeboxes.values()) {
            databaseManager.saveJukebox(jukebox);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false makes Bukkit show the command's usage text. Every other path returns
        // true, so bad input gets a message from this class instead.
        if (!command.getName().equalsIgnoreCase("play")) {
            return false;
        }

        if (args.length == 0) {
            sendHelpMessage(sender);
            return true;
        }

        // Subcommands match case-insensitively. Later arguments keep their case, so jukebox names
        // and sound keys must match exactly.
        switch (args[0].toLowerCase()) {
            case "create" -> { return handleCreateCommand(sender, args); }
            case "select" -> { return handleSelectCommand(sender, args); }
            case "list-jukeboxes" -> { return handleListJukeboxesCommand(sender); }
            case "skip" -> { return handleSkipCommand(sender); }
            case "now" -> { return handleNowCommand(sender, args); }
            case "add" -> { return handleAddCommand(sender, args); }
            case "remove" -> { return handleRemoveCommand(sender, args); }
            case "clear" -> { return handleClearCommand(sender); }
            case "list" -> { return handleListCommand(sender); }
            case "start" -> { return handleStartCommand(sender); }
            case "stop" -> { return handleStopCommand(sender); }
            case "volume" -> { return handleVolumeCommand(sender, args); }
            case "set" -> { return handleSetCommand(sender); }
            case "status" -> { return handleStatusCommand(sender, args); }
            case "sync" -> { return handleSyncCommand(sender); }
            case "listeners" -> { return handleListenersCommand(sender); }
            // np and nowplaying are aliases for the same handler.
            case "nowplaying", "np" -> { return handleNowPlayingCommand(sender); }
            case "radius" -> { return handleRadiusCommand(sender, args); }
            case "pitch" -> { return handlePitchCommand(sender, args); }
            case "random" -> { return handleRandomCommand(sender); }
            case "region" -> { return handleRegionCommand(sender, args); }
            case "remove-jukebox" -> { return handleRemoveJukeboxCommand(sender, args); }
            // The four sound-mode subcommands share one handler, which receives the subcommand
            // text as its mode.
            case "on-enter" -> { return handleSoundModeCommand(sender, args, "on-enter"); }
            case "on-exit" -> { return handleSoundModeCommand(sender, args, "on-exit"); }
            case "on-enter-all" -> { return handleSoundModeCommand(sender, args, "on-enter-all"); }
            case "on-exit-all" -> { return handleSoundModeCommand(sender, args, "on-exit-all"); }
            case "hide" -> { return handleHideCommand(sender, args); }
            default -> {
                messageManager.sendMessage(sender, "invalid-command");
                return true;
            }
        }
    }

    /**
     * Stores a sound key for one of the four trigger slots on the selected jukebox. The key is not
     * checked, and only args[1] is used, so any words after it are ignored.
     */
    private boolean handleSoundModeCommand(CommandSender sender, String[] args, String mode) {
        if (!(sender instanceof Player)) {
            messageManager.sendMessage(sender, "only-players");
            return true;
        }

        Jukebox jukebox = getSelectedJukebox((Player) sender);
        if (jukebox == null) {
            messageManager.sendMessage(sender, "no-jukebox-selected");
            return true;
        }

        if (args.length < 2) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("mode", mode);
            sender.sendMessage(messageManager.getMessage("prefix") + messageManager.getMessage("usage-sound", placeholders));
            return true;
        }

        String sound = args[1];
        
        // mode is one of the four strings passed from onCommand, so exactly one branch runs.
        if (mode.equals("on-enter")) {
            jukebox.setOnEnterSound(sound);
        } else if (mode.equals("on-exit")) {
            jukebox.setOnExitSound(sound);
        } else if (mode.equals("on-enter-all")) {
            jukebox.setOnEnterAllSound(sound);
        } else if (mode.equals("on-exit-all")) {
            jukebox.setOnExitAllSound(sound);
        }

        saveData();
        
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("mode", mode);
        placeholders.put("sound", sound);
        placeholders.put("jukebox", jukebox.getName());
        sender.sendMessage(messageManager.getMessage("prefix") + messageManager.getMessage("sound-set", placeholders));
        return true;
    }

    /**
     * Works from the console too, because the jukebox is named in the arguments rather than taken
     * from a selection.
     */
    private boolean handleRemoveJukeboxCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            messageManager.sendMessage(sender, "usage-remove-jukebox");
            return true;
        }

        String jukeboxName = args[1];
        if (!jukeboxes.containsKey(jukeboxName)) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("jukebox", jukeboxName);
            sender.sendMessage(messageManager.getMessage("prefix") + messageManager.getMessage("jukebox-not-found", placeholders));
            return true;
        }

        Jukebox jukebox = jukeboxes.get(jukeboxName);
        if (jukebox.isPlaying()) {
            // Stopping first cancels the pending song task and silences listeners while the
            // jukebox is still in the map.
            stopPlaylist(jukebox);
        }

        jukeboxes.remove(jukeboxName);
        // Purges every player's selection of this name, so no selection points at the removed
        // entry.
        playerSelectedJukebox.entrySet().removeIf(entry -> entry.getValue().equals(jukeboxName));
        
        // saveData writes only jukeboxes still in the map, so the stored record must be deleted
        // here explicitly.
        databaseManager.removeJukebox(jukeboxName);

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("jukebox", jukeboxName);
        sender.sendMessage(messageManager.getMessage("prefix") + messageManager.getMessage("jukebox-removed", placeholders));
        
        messageManager.sendMessage(sender, "data-deleted");
        return true;
    }

    private void sendHelpMessage(CommandSender sender) {
        // Prints the help lines in a fixed order, each resolved through the message manager
        // without placeholders.
        sender.sendMessage(messageManager.getMessage("help-header"));
        sender.sendMessage(messageManager.getMessage("help-create"));
        sender.sendMessage(messageManager.getMessage("help-select"));
        sender.sendMessage(messageManager.getMessage("help-list-jukeboxes"));
        sender.sendMessage(messageManager.getMessage("help-add"));
        sender.sendMessage(messageManager.getMessage("help-remove"));
        sender.sendMessage(messageManager.getMessage("help-remove-jukebox"));
        sender.sendMessage(messageManager.getMessage("help-clear"));
        sender.sendMessage(messageManager.getMessage("help-list"));
        sender.sendMessage(messageManager.getMessage("help-start-stop"));
        sender.sendMessage(messageManager.getMessage("help-volume"));
        sender.sendMessage(messageManager.getMessage("help-set"));
        sender.sendMessage(messageManager.getMessage("help-status"));
        sender.sendMessage(messageManager.getMessage("help-on-enter-exit"));
        sender.sendMessage(messageManager.getMessage("help-on-enter-exit-all"));
        sender.sendMessage(messageManager.getMessage("help-random"));
        sender.sendMessage(messageManager.getMessage("help-hide"));
    }

    private boolean handleHideCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            messageManager.sendMessage(sender, "only-players");
            return true;
        }

        Jukebox jukebox = getSelectedJukebox((Player) sender);
        if (jukebox == null) {
            messageManager.sendMessage(sender, "no-jukebox-selected-select");
            return true;
        }

        // Without a value, the command only reports the current setting.
        if (args.length < 2) {
            messageManager.sendMessage(sender, "usage-hide");
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("status", messageManager.getMessage(jukebox.isActionBarHidden() ? "status-hidden" : "status-visible"));
            sender.sendMessage(messageManager.getMessage("status-hide", placeholders));
            return true;
        }

        // Boolean.parseBoolean is true only for "true" in any case. "yes" or "1" therefore gives
        // false and makes the bar visible.
        boolean hide = Boolean.parseBoolean(args[1]);
        jukebox.setActionBarHidden(hide);
        saveData();

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("jukebox", jukebox.getName());
        placeholders.put("status", messageManager.getMessage(hide ? "status-hidden" : "status-visible"));
        sender.sendMessage(messageManager.getMessage("prefix") + messageManager.getMessage("actionbar-status-changed", placeholders));
        return true;
    }

    /**
     * Names are case-sensitive keys, so "Hall" and "hall" are separate jukeboxes. A player who
     * creates a jukebox has it selected at once; from the console nothing is selected. The new
     * jukebox has no location, and startPlaylist refuses it until set is run.
     */
    private boolean handleCreateCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            messageManager.sendMessage(sender, "usage-create");
            return true;
        }
        String jukeboxName = args[1];
        if (jukeboxes.containsKey(jukeboxName)) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("jukebox", jukeboxName);
            sender.sendMessage(messageManager.getMessage("prefix") + messageManager.getMessage("jukebox-already-exists", placeholders));
            return true;
        }

        Jukebox jukebox = new Jukebox(jukeboxName);
        jukeboxes.put(jukeboxName, jukebox);
        
        if (sender instanceof Player) {
            playerSelectedJukebox.put(((Player) sender).getUniqueId(), jukeboxName);
        }
        
        saveData();

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("jukebox", jukeboxName);
        sender.sendMessage(messageManager.getMessage("prefix") + messageManager.getMessage("jukebox-created", placeholders));
        messageManager.sendMessage(sender, "use-set");
        return true;
    }

    private boolean handleSelectCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            messageManager.sendMessage(sender, "only-players-select");
            return true;
        }

        Player player = (Player) sender;
        // With no name, this falls back to getSelectedJukebox, which may pick and store the
        // nearest in-range jukebox. With a name, it overrides any earlier choice.
        if (args.length < 2) {
            Jukebox selected = getSelectedJukebox(player);
            if (selected != null) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("jukebox", selected.getName());
                sender.sendMessage(messageManager.getMessage("prefix") + messageManager.getMessage("jukebox-selected-auto", placeholders));
                return true;
            } else {
                messageManager.sendMessage(sender, "no-jukebox-nearby");
                messageManager.sendMessage(sender, "select-usage-hint");
                return true;
            }
        }

        String jukeboxName = args[1];
        if (!jukeboxes.containsKey(jukeboxName)) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("jukebox", jukeboxName);
            sender.sendMessage(messageManager.getMessage("prefix") + messageManager.getMessage("jukebox-not-found", placeholders));
            return true;
        }

        playerSelectedJukebox.put(player.getUniqueId(), jukeboxName);
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("jukebox", jukeboxName);
        sender.sendMessage(messageManager.getMessage("prefix") + messageManager.getMessage("jukebox-selected", placeholders));
        return true;
    }

    private boolean handleListJukeboxesCommand(CommandSender sender) {
        if (jukeboxes.isEmpty()) {
            messageManager.sendMessage(sender, "no-jukeboxes");
            return true;
        }
        Map<String, String> listPlaceholders = new HashMap<>();
        listPlaceholders.put("count", String.valueOf(jukeboxes.size()));
        sender.sendMessage(messageManager.getMessage("available-jukeboxes", listPlaceholders));
        
        // Entries follow HashMap iteration order and are not sorted.
        for (Jukebox jukebox : jukeboxes.values()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("jukebox", jukebox.getName());
            placeholders.put("status", messageManager.getMessage(jukebox.isPlaying() ? "status-playing" : "status-stopped"));
            placeholders.put("location", messageManager.getMessage(jukebox.getLocation() != null ? "location-set" : "location-not-set-list"));
            placeholders.put("songs", String.valueOf(jukebox.getPlaylist().size()));
            sender.sendMessage(messageManager.getMessage("jukebox-list-format", placeholders));
        }
        return true;
    }

    private boolean handleSkipCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            messageManager.sendMessage(sender, "only-players-skip");
            return true;
        }

        Jukebox jukebox = getSelectedJukebox((Player) sender);
        if (jukebox == null) {
            messageManager.sendMessage(sender, "no-jukebox-selected-skip");
            return true;
        }

        // The stopped case is reported here, because skipSong itself ignores it without a message.
        if (!jukebox.isPlaying()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("jukebox", jukebox.getName());
            sender.sendMessage(messageManager.getMessage("prefix") + messageManager.getMessage("jukebox-not-playing", placeholders));
            return true;
        }

        skipSong(jukebox);
        return true;
    }

    /**
     * Arguments are the sound key, an optional duration and an optional display name made from all
     * remaining words. For example, add minecraft:music.x 2:30 "Night Song" stores duration 150
     * and the name Night Song.
     */
    private boolean handleAddCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            messageManager.sendMessage(sender, "only-players-add");
            return true;
        }

        Jukebox jukebox = getSelectedJukebox((Player) sender);
        if (jukebox == null) {
            messageManager.sendMessage(sender, "no-jukebox-selected-select");
            return true;
        }

        if (args.length < 2) {
            messageManager.sendMessage(sender, "usage-add");
            return true;
        }

        String soundKey = args[1];
        // Without a duration the song lasts 60 seconds, and without a name the sound key is shown
        // as its name.
        int duration = 60;
        String customName = soundKey;

        if (args.length >= 3) {
            duration = parseDurationToSeconds(args[2]);
        }

        if (args.length >= 4) {
            StringBuilder nameBuilder = new StringBuilder();
            for (int i = 3; i < args.length; i++) {
                if (i > 3) nameBuilder.append(" ");
                nameBuilder.append(args[i]);
            }
            // The words are joined with single spaces and every double quote is removed, so
            // quoting serves only to look tidy in chat.
            customName = nameBuilder.toString().replaceAll("\"", "");
        }

        Song song = new Song(soundKey, duration, customName);
        // The song is added at the end of the list. A playing jukebox reaches it when its index
        // gets there.
        jukebox.getPlaylist().add(song);
        saveData();

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("jukebox", jukebox.getName());
        placeholders.put("sound", soundKey);
        placeholders.put("name", customName);
        placeholders.put("duration", formatDuration(duration));
        
        sender.sendMessage(messageManager.getMessage("prefix") + messageManager.getMessage("added-to-jukebox", placeholders));
        sender.sendMessage(messageManager.getMessage("added-sound", placeholders));
        sender.sendMessage(messageManager.getMessage("added-name", placeholders));
        sender.sendMessage(messageManager.getMessage("added-duration", placeholders));
        return true;
    }

    /**
     * Accepts m:ss or plain seconds and falls back to 60 on anything it cannot parse. "3:05" gives
     * 185 and "90" gives 90. Seconds above 59 are not normalised, so "1:75" gives 135.
     */
    private int parseDurationToSeconds(String duration) {
        if (duration.contains(":")) {
            String[] parts = duration.split(":");
            // Only exactly two parts are read as minutes and seconds. "1:2:3" has three parts and
            // then fails the plain parse below, giving 60. "1:" splits to one part because split
            // drops trailing empty strings, and it also ends at 60.
            if (parts.length == 2) {
                try {
                    int minutes = Integer.parseInt(parts[0]);
                    int seconds = Integer.parseInt(parts[1]);
                    return minutes * 60 + seconds;
                } catch (NumberFormatException e) {
                    return 60;
                }
            }
        }
        try {
            return Integer.parseInt(duration);
        } catch (NumberFormatException e) {
            return 60;
        }
    }

    private String formatDuration(int seconds) {
        // Matches the parser's m:ss shape: 185 becomes "3:05" and 60 becomes "1:00". Minutes are
        // not split into hours, so 3600 becomes "60:00".
        int minutes = seconds / 60;
        int remainingSeconds = seconds % 60;
        return String.format("%d:%02d", minutes, remainingSeconds);
    }

    public static void sendActionBar(Player player, String message) {
        // Sends text to the action bar above the hotbar through the Spigot chat API. The method is
        // static, so callers need no instance.
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(message));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // For the first argument, the full list of subcommand names is returned, whatever part
            // of a name has been typed so far.
            return Arrays.asList("create", "select", "list-jukeboxes", "skip",
                    "add", "remove", "clear", "list", "start", "stop", "volume", "pitch",
                    "set", "status", "sync", "listeners", "np", "radius", "random", "remove-jukebox",
                    "region", "on-enter", "on-exit", "on-enter-all", "on-exit-all", "hide");
        } else if (args.length == 2) {
            switch (args[0].toLowerCase()) {
                case "select", "remove-jukebox" -> {
                    // Current jukebox names, copied into a new list.
                    return new ArrayList<>(jukeboxes.keySet());
                }
                case "volume" -> {
                    // These are suggestions only. handleVolumeCommand accepts any float of at
                    // least 0.01.
                    return Arrays.asList("0.5", "1.0", "1.5", "2.0", "2.5", "3.0");
                }
                case "pitch" -> {
                    return Arrays.asList("0.5", "1.0", "1.5", "2.0");
                }
                case "hide" -> {
                    return Arrays.asList("true", "false");
                }
                case "region" -> {
                    // Lists WorldGuard region ids in the player's current world.
                    // NoClassDefFoundError is caught, so a server without WorldGuard on the
                    // classpath gets an empty list instead of an error.
                    if (sender instanceof Player) {
                        try {
                            Player player = (Player) sender;
                            WorldGuard wg = WorldGuard.getInstance();
                            RegionContainer container = wg.getPlatform().getRegionContainer();
                            RegionManager regions = container.get(BukkitAdapter.adapt(player.getWorld()));
                            if (regions != null) {
                                return new ArrayList<>(regions.getRegions().keySet());
                            }
                        } catch (NoClassDefFoundError | Exception ignored) {
                        }
                    }
                    return Collections.emptyList();
                }
                case "on-enter", "on-exit", "on-enter-all", "on-exit-all", "add" -> {
                    // Sound-key prefixes offered as a starting point for typing a full key.
                    return Arrays.asList("minecraft:music.", "sounds:");
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Cancels the range task first, so it cannot run enter or exit handling while playback is
     * being stopped. Each stopPlaylist call then saves and broadcasts for its jukebox. The final
     * save comes before the database is closed, which has to be the last step.
     */
    public void shutdown() {
        if (checkPlayersTask != null) {
            checkPlayersTask.cancel();
        }
        for (Jukebox jukebox : jukeboxes.values()) {
            stopPlaylist(jukebox);
        }
        saveData();
        databaseManager.close();
    }
    
    /**
     * Replaces the selected jukebox's playlist with one song and starts it. Duration and name are
     * parsed the same way as in add.
     */
    private boolean handleNowCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            messageManager.sendMessage(sender, "only-players-now");
            return true;
        }

        Jukebox jukebox = getSelectedJukebox((Player) sender);
        if (jukebox == null) {
            messageManager.sendMessage(sender, "no-jukebox-selected-select");
            return true;
        }

        if (args.length < 2) {
            messageManager.sendMessage(sender, "usage-now");
            return true;
        }

        String soundKey = args[1];
        int customDuration = 60;
        String customName = soundKey;

        if (args.length >= 3) {
            customDuration = parseDurationToSeconds(args[2]);
        }

        if (args.length >= 4) {
            StringBuilder nameBuilder = new StringBuilder();
            for (int i = 3; i < args.length; i++) {
                if (i > 3) nameBuilder.append(" ");
                nameBuilder.append(args[i]);
            }
            customName = nameBuilder.toString().replaceAll("\"", "");
        }

        // stopPlaylist cancels the old song's pending task, so it cannot move on into the new
        // one-song list. It also empties the listener set, so startCurrentSong reaches nobody.
        // Players hear the new song when the next range pass treats them as entering.
        stopPlaylist(jukebox);
        jukebox.getPlaylist().clear();
        jukebox.getPlaylist().add(new Song(soundKey, customDuration, customName));
        // With one song, startPlaylist clamps any stored index to 0; for example, index 3 becomes
        // min(3, 0) = 0. If no location is set, it broadcasts location-not-set and leaves the
        // jukebox stopped; the confirmation below is sent either way.
        startPlaylist(jukebox);

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("jukebox", jukebox.getName());
        placeholders.put("name", customName);
        placeholders.put("duration", formatDuration(customDuration));
        sender.sendMessage(messageManager.getMessage("prefix") + messageManager.getMessage("now-playing-cmd", placeholders));
        sender.sendMessage(messageManager.getMessage("duration-cmd", placeholders));
        return true;
    }

    private boolean handleRemoveCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            messageManager.sendMessage(sender, "only-players-remove");
            return true;
        }

        Jukebox jukebox = getSelectedJukebox((Player) sender);
        if (jukebox == null) {
            messageManager.sendMessage(sender, "no-jukebox-selected-select");
            return true;
        }

        if (args.length < 2) {
            messageManager.sendMessage(sender, "usage-remove");
            return true;
        }

        try {
            // The position is 1-based, as shown by list, so "2" removes index 1. A number outside
            // 1 to size falls through to song-not-found without trying a name match.
            int index = Integer.parseInt(args[1]) - 1;
            if (index >= 0 && index < jukebox.getPlaylist().size()) {
                Song removed = jukebox.getPlaylist().remove(index);
                saveData();
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("jukebox", jukebox.getName());
                placeholders.put("name", removed.getDisplayName());
                sender.sendMessage(messageManager.getMessage("prefix") + messageManager.getMessage("removed-from-jukebox", placeholders));
                return true;
            }
        } catch (NumberFormatException e) {
            // Reached only when the argument is not an integer. The first case-insensitive match
            // on sound key or display name is removed, and the loop stops there.
            for (int i = 0; i < jukebox.getPlaylist().size(); i++) {
                Song song = jukebox.getPlaylist().get(i);
                if (song.getSoundKey().equalsIgnoreCase(args[1]) || song.getDisplayName().equalsIgnoreCase(args[1])) {
                    Song removed = jukebox.getPlaylist().remove(i);
                    saveData();
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("jukebox", jukebox.getName());
                    placeholders.put("name", removed.getDisplayName());
                    sender.sendMessage(messageManager.getMessage("prefix") + messageManager.getMessage("removed-from-jukebox", placeholders));
                    return true;
                }
            }
        }
        messageManager.sendMessage(sender, "song-not-found");
        return true;
    }

    private boolean handleClearCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            messageManager.sendMessage(sender, "only-players-clear");
            return true;
        }

        Jukebox jukebox = getSelectedJukebox((Player) sender);
        if (jukebox == null) {
            messageManager.sendMessage(sender, "no-jukebox-selected-select");
            return true;
        }

        // Stopping before clearing matters: stopPlaylist stops each sound by walking the playlist,
        // so an emptied list would leave the current song sounding for listeners.
        stopPlaylist(jukebox);
        jukebox.getPlaylist().clear();
        saveData();

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("jukebox", jukebox.getName());
        sender.sendMessage(messageManager.getMessage("prefix") + messageManager.getMessage("playlist-cleared", placeholders));
        return true;
    }

    private boolean handleListCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            messageManager.sendMessage(sender, "only-players-list");
            return true;
        }

        Jukebox jukebox = getSelectedJukebox((Player) sender);
        if (jukebox == null) {
            messageManager.sendMessage(sender, "no-jukebox-selected-select");
            return true;
        }

        if (jukebox.getPlaylist().isEmpty()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("jukebox", jukebox.getName());
            sender.sendMessage(messageManager.getMessage("prefix") + messageManager.getMessage("playlist-empty", placeholders));
            return true;
        }

        Map<String, String> listPlaceholders = new HashMap<>();
        listPlaceholders.put("jukebox", jukebox.getName());
        listPlaceholders.put("count", String.valueOf(jukebox.getPlaylist().size()));
        sender.sendMessage(messageManager.getMessage("playlist-header", listPlaceholders));
        
        for (int i = 0; i < jukebox.getPlaylist().size(); i++) {
            Song song = jukebox.getPlaylist().get(i);
            // The current song is marked with a green note only while the jukebox is playing.
            // Numbers are 1-based to match remove.
            String prefix = (jukebox.isPlaying() && i == jukebox.getCurrentSongIndex()) ? "§a♪ " : "§7- ";
            Map<String, String> entryPlaceholders = new HashMap<>();
            entryPlaceholders.put("prefix", prefix);
            entryPlaceholders.put("number", String.valueOf(i + 1));
            entryPlaceholders.put("name", song.getDisplayName());
            entryPlaceholders.put("duration", formatDuration(song.getDuration()));
            sender.sendMessage(messageManager.getMessage("playlist-entry", entryPlaceholders));
        }
        return true;
    }

    private boolean handleStartCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            messageManager.sendMessage(sender, "only-players-start");
            return true;
        }

        Jukebox jukebox = getSelectedJukebox((Player) sender);
        if (jukebox == null) {
            messageManager.sendMessage(sender, "no-jukebox-selected-select");
            return true;
        }

        // Starting again while playing would schedule a second song task. This check rejects the
        // command instead.
        if (jukebox.isPlaying()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("jukebox", jukebox.getName());
            sender.sendMessage(messageManager.getMessage("prefix") + messageManager.getMessage("jukebox-already-playing", placeholders));
            return true;
        }

        startPlaylist(jukebox);
        return true;
    }

    private boolean handleStopCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            messageManager.sendMessage(sender, "only-players-stop");
            return true;
        }

        Jukebox jukebox = getSelectedJukebox((Player) sender);
        if (jukebox == null) {
            messageManager.sendMessage(sender, "no-jukebox-selected-select");
            return true;
        }

        if (!jukebox.isPlaying()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("jukebox", jukebox.getName());
            sender.sendMessage(messageManager.getMessage("prefix") + messageManager.getMessage("jukebox-already-stopped", placeholders));
            return true;
        }

        stopPlaylist(jukebox);
        return true;
    }

    private boolean handleVolumeCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            messageManager.sendMessage(sender, "only-players-volume");
            return true;
        }

        Jukebox jukebox = getSelectedJukebox((Player) sender);
        if (jukebox == null) {
            messageManager.sendMessage(sender, "no-jukebox-selected-select");
            return true;
        }

        if (args.length < 2) {
            messageManager.sendMessage(sender, "usage-volume");
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("jukebox", jukebox.getName());
            placeholders.put("volume", String.valueOf(Math.round(jukebox.getVolume() * 100)));
            sender.sendMessage(messageManager.getMessage("current-volume", placeholders));
            return true;
        }

        try {
            float newVolume = Float.parseFloat(args[1]);
            // Any value below 0.01, including 0 and negatives, is rejected, and no upper bound is
            // checked here. The new value reaches players only on the next playSound, so a note is
            // sent while the jukebox is playing.
            if (newVolume < 0.01f) {
                messageManager.sendMessage(sender, "invalid-number");
                return true;
            }
            jukebox.setVolume(newVolume);
            saveData();

            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("jukebox", jukebox.getName());
            placeholders.put("volume", String.valueOf(Math.round(jukebox.getVolume() * 100)));
            sender.sendMessage(messageManager.getMessage("prefix") + messageManager.getMessage("volume-adjusted", placeholders));

            if (jukebox.isPlaying()) {
                messageManager.sendMessage(sender, "volume-apply-next");
            }
        } catch (NumberFormatException e) {
            messageManager.sendMessage(sender, "invalid-number");
        }
        return true;
    }

    private boolean handleSetCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            messageManager.sendMessage(sender, "only-players-set");
            return true;
        }

        Jukebox jukebox = getSelectedJukebox((Player) sender);
        if (jukebox == null) {
            messageManager.sendMessage(sender, "no-jukebox-selected-select");
            return true;
        }

        // Stores the player's position as the jukebox location. Songs play at this point, and
        // nearest-jukebox searches measure from it.
        jukebox.setLocation(((Player) sender).getLocation());
        saveData();

        // The message shows block coordinates, which round the exact position down.
        Location loc = ((Player) sender).getLocation();
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("jukebox", jukebox.getName());
        placeholders.put("world", loc.getWorld().getName());
        placeholders.put("x", String.valueOf(loc.getBlockX()));
        placeholders.put("y", String.valueOf(loc.getBlockY()));
        placeholders.put("z", String.valueOf(loc.getBlockZ()));
        
        sender.sendMessage(messageManager.getMessage("prefix") + messageManager.getMessage("location-set-success", placeholders));
        sender.sendMessage(messageManager.getMessage("location-world", placeholders));
        sender.sendMessage(messageManager.getMessage("location-coords", placeholders));
        return true;
    }

    private boolean handleStatusCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            messageManager.sendMessage(sender, "only-players-status");
            return true;
        }

        // Chooses which jukebox to describe: the named one, else the nearest one in range, else
        // the player's selection.
        Jukebox jukebox = null;
        if (args.length > 1) {
            jukebox = getJukebox(args[1]);
            if (jukebox == null) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("jukebox", args[1]);
                sender.sendMessage(messageManager.getMessage("prefix") + messageManager.getMessage("jukebox-not-found", placeholders));
                return true;
            }
        } else {
            Player player = (Player) sender;
            double nearestDist = Double.MAX_VALUE;
            for (Jukebox j : jukeboxes.values()) {
                if (j.isPlayerInRange(player)) {
                    // An in-range jukebox without a location counts as distance 0. A region-only
                    // jukebox that the player stands in therefore wins over any jukebox with a
                    // location.
                    double dist = j.getLocation() != null ? player.getLocation().distance(j.getLocation()) : 0;
                    if (dist < nearestDist) {
                        nearestDist = dist;
                        jukebox = j;
                    }
                }
            }
            if (jukebox == null) {
                // Reached only when no jukebox is in range, so getSelectedJukebox's nearest search
                // finds nothing new. It returns an explicit selection or null.
                jukebox = getSelectedJukebox(player);
            }
        }

        if (jukebox == null) {
            messageManager.sendMessage(sender, "no-jukebox-nearby");
            return true;
        }

        Location loc = jukebox.getLocation();
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("jukebox", jukebox.getName());
        placeholders.put("status", messageManager.getMessage(jukebox.isPlaying() ? "status-playing" : "status-stopped"));
        placeholders.put("count", String.valueOf(jukebox.getPlaylist().size()));
        placeholders.put("volume", String.valueOf(Math.round(jukebox.getVolume() * 100)));
        placeholders.put("radius", String.valueOf(jukebox.getPlayRadius()));
        placeholders.put("listeners", String.valueOf(jukebox.getPlayersInRange().size()));
        // The random placeholder reuses the playing and stopped labels. The random line below
        // replaces status with random-active or random-inactive instead.
        placeholders.put("random", messageManager.getMessage(jukebox.isRandomPlaying() ? "status-playing" : "status-stopped"));
        placeholders.put("actionbar", messageManager.getMessage(jukebox.isActionBarHidden() ? "status-hidden" : "status-visible"));

        sender.sendMessage(messageManager.getMessage("status-header", placeholders));
        sender.sendMessage(messageManager.getMessage("status-label", placeholders));
        sender.sendMessage(messageManager.getMessage("status-playlist", placeholders));
        if (jukebox.isPlaying() && !jukebox.getPlaylist().isEmpty()) {
            int current = jukebox.getCurrentSongIndex() + 1;
            Song currentSong = jukebox.getCurrentSong();
            if (currentSong != null) {
                // Seconds since startCurrentSong stamped the time; for example, 95,400 ms gives
                // 95. The count runs from the song's start for the jukebox, not from when this
                // player began hearing it.
                long elapsed = (System.currentTimeMillis() - jukebox.getSongStartTime()) / 1000;
                Map<String, String> songPlaceholders = new HashMap<>(placeholders);
                songPlaceholders.put("current", String.valueOf(current));
                songPlaceholders.put("total", String.valueOf(jukebox.getPlaylist().size()));
                songPlaceholders.put("name", currentSong.getDisplayName());
                songPlaceholders.put("elapsed", String.valueOf(elapsed));
                songPlaceholders.put("duration", String.valueOf(currentSong.getDuration()));
                sender.sendMessage(messageManager.getMessage("status-current", songPlaceholders));
                sender.sendMessage(messageManager.getMessage("status-time", songPlaceholders));
            }
        }
        sender.sendMessage(messageManager.getMessage("status-volume", placeholders));
        sender.sendMessage(messageManager.getMessage("status-radius", placeholders));
        sender.sendMessage(messageManager.getMessage("status-listeners", placeholders));
        
        Map<String, String> randomPlaceholders = new HashMap<>(placeholders);
        randomPlaceholders.put("status", messageManager.getMessage(jukebox.isRandomPlaying() ? "random-active" : "random-inactive"));
        sender.sendMessage(messageManager.getMessage("status-random", randomPlaceholders));
        
        sender.sendMessage(messageManager.getMessage("status-actionbar", placeholders));
        
        // Each trigger line appears only when a sound is set. An empty string is still printed.
        if (jukebox.getOnEnterSound() != null) {
            Map<String, String> soundPlaceholders = new HashMap<>(placeholders);
            soundPlaceholders.put("sound", jukebox.getOnEnterSound());
            sender.sendMessage(messageManager.getMessage("status-on-enter", soundPlaceholders));
        }
        if (jukebox.getOnExitSound() != null) {
            Map<String, String> soundPlaceholders = new HashMap<>(placeholders);
            soundPlaceholders.put("sound", jukebox.getOnExitSound());
            sender.sendMessage(messageManager.getMessage("status-on-exit", soundPlaceholders));
        }
        if (jukebox.getOnEnterAllSound() != null) {
            Map<String, String> soundPlaceholders = new HashMap<>(placeholders);
            soundPlaceholders.put("sound", jukebox.getOnEnterAllSound());
            sender.sendMessage(messageManager.getMessage("status-on-enter-all", soundPlaceholders));
        }
        if (jukebox.getOnExitAllSound() != null) {
            Map<String, String> soundPlaceholders = new HashMap<>(placeholders);
            soundPlaceholders.put("sound", jukebox.getOnExitAllSound());
            sender.sendMessage(messageManager.getMessage("status-on-exit-all", soundPlaceholders));
        }
        
        if (loc != null) {
            Map<String, String> locPlaceholders = new HashMap<>(placeholders);
            locPlaceholders.put("world", loc.getWorld().getName());
            locPlaceholders.put("x", String.valueOf(loc.getBlockX()));
            locPlaceholders.put("y", String.valueOf(loc.getBlockY()));
            locPlaceholders.put("z", String.valueOf(loc.getBlockZ()));
            sender.sendMessage(messageManager.getMessage("status-location", locPlaceholders));
        } else {
            sender.sendMessage(messageManager.getMessage("status-location-not-set", placeholders));
        }
        return true;
    }

    private boolean handleSyncCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            messageManager.sendMessage(sender, "only-players-sync");
            return true;
        }

        Player player = (Player) sender;
        // Restarts the current song from its beginning for this one player, provided they are in
        // range of a playing jukebox.
        Jukebox jukebox = getSelectedJukebox(player);
        if (jukebox == null) {
            messageManager.sendMessage(sender, "no-jukebox-nearby");
            return true;
        }

        if (!jukebox.isPlaying() || jukebox.getPlaylist().isEmpty()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("jukebox", jukebox.getName());
            sender.sendMessage(messageManager.getMessage("prefix") + messageManager.getMessage("jukebox-not-playing", placeholders));
            return true;
        }

        if (!jukebox.isPlayerInRange(player)) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("jukebox", jukebox.getName());
            sender.sendMessage(messageManager.getMessage("prefix") + messageManager.getMessage("sync-not-in-range", placeholders));
            return true;
        }

        Song currentSong = jukebox.getCurrentSong();
        if (currentSong != null) {
            // Every playlist key is stopped, so nothing from an earlier song keeps sounding. The
            // replay is scheduled 2 ticks later rather than in the same tick as the stops.
            for (Song song : jukebox.getPlaylist()) {
                player.stopSound(song.getSoundKey(), SoundCategory.RECORDS);
            }

            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // currentSong was captured before the delay, so this replays that song even if the
                // jukebox moved on during those 2 ticks.
                player.playSound(jukebox.getLocation(), currentSong.getSoundKey(), SoundCategory.RECORDS, 
                        jukebox.getVolume(), jukebox.getPitch());

                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("jukebox", jukebox.getName());
                placeholders.put("song", currentSong.getDisplayName());
                player.sendMessage(messageManager.getMessage("sync-success", placeholders));
            }, 2L);
        }
        return true;
    }

    private boolean handleListenersCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            messageManager.sendMessage(sender, "only-players-listeners");
            return true;
        }

        Jukebox jukebox = getSelectedJukebox((Player) sender);
        if (jukebox == null) {
            messageManager.sendMessage(sender, "no-jukebox-selected-select");
            return true;
        }

        // The set reflects the last range pass, or is empty right after a stop.
        if (jukebox.getPlayersInRange().isEmpty()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("jukebox", jukebox.getName());
            sender.sendMessage(messageManager.getMessage("no-listeners", placeholders));
        } else {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("jukebox", jukebox.getName());
            placeholders.put("count", String.valueOf(jukebox.getPlayersInRange().size()));
            sender.sendMessage(messageManager.getMessage("listeners-header", placeholders));
            
            // The header count is the set size, while the entries skip players Bukkit cannot find.
            // The two can differ for someone who left since the last pass.
            for (UUID playerId : jukebox.getPlayersInRange()) {
                Player listener = Bukkit.getPlayer(playerId);
                if (listener != null) {
                    Map<String, String> entryPlaceholders = new HashMap<>();
                    entryPlaceholders.put("player", listener.getName());
                    sender.sendMessage(messageManager.getMessage("listeners-entry", entryPlaceholders));
                }
            }
        }
        return true;
    }

    private boolean handleNowPlayingCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            messageManager.sendMessage(sender, "only-players-np");
            return true;
        }

        Jukebox jukebox = getSelectedJukebox((Player) sender);
        if (jukebox == null) {
            messageManager.sendMessage(sender, "no-jukebox-selected-select");
            return true;
        }

        if (!jukebox.isPlaying() || jukebox.getPlaylist().isEmpty()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("jukebox", jukebox.getName());
            sender.sendMessage(messageManager.getMessage("prefix") + messageManager.getMessage("jukebox-not-playing", placeholders));
            return true;
        }

        Song currentSong = jukebox.getCurrentSong();
        if (currentSong != null) {
            long elapsed = (System.currentTimeMillis() - jukebox.getSongStartTime()) / 1000;
            // remaining is duration minus elapsed; for example, 180 - 95 = 85.
            long remaining = currentSong.getDuration() - elapsed;

            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("jukebox", jukebox.getName());
            placeholders.put("song", currentSong.getDisplayName());
            placeholders.put("elapsed", String.valueOf(elapsed));
            placeholders.put("duration", String.valueOf(currentSong.getDuration()));
            placeholders.put("remaining", String.valueOf(remaining));
            placeholders.put("count", String.valueOf(jukebox.getPlayersInRange().size()));
            
            sender.sendMessage(messageManager.getMessage("np-header", placeholders));
            sender.sendMessage(messageManager.getMessage("np-song", placeholders));
            sender.sendMessage(messageManager.getMessage("np-time", placeholders));
            sender.sendMessage(messageManager.getMessage("np-listeners", placeholders));
        }
        return true;
    }

    private boolean handleRadiusCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            messageManager.sendMessage(sender, "only-players-radius");
            return true;
        }

        Jukebox jukebox = getSelectedJukebox((Player) sender);
        if (jukebox == null) {
            messageManager.sendMessage(sender, "no-jukebox-selected-select");
            return true;
        }

        if (args.length < 2) {
            messageManager.sendMessage(sender, "usage-radius");
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("jukebox", jukebox.getName());
            placeholders.put("radius", String.valueOf(jukebox.getPlayRadius()));
            sender.sendMessage(messageManager.getMessage("current-radius", placeholders));
            return true;
        }

        try {
            int radius = Integer.parseInt(args[1]);
            // Whole numbers of at least 1 are accepted. Decimals fail the parse and report
            // invalid-number.
            if (radius < 1) {
                messageManager.sendMessage(sender, "invalid-number");
                return true;
            }
            jukebox.setPlayRadius(radius);
            saveData();
            
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("jukebox", jukebox.getName());
            placeholders.put("radius", String.valueOf(radius));
            sender.sendMessage(messageManager.getMessage("prefix") + messageManager.getMessage("radius-set", placeholders));
        } catch (NumberFormatException e) {
            messageManager.sendMessage(sender, "invalid-number");
        }
        return true;
    }

    private boolean handlePitchCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            messageManager.sendMessage(sender, "only-players-pitch");
            return true;
        }

        Jukebox jukebox = getSelectedJukebox((Player) sender);
        if (jukebox == null) {
            messageManager.sendMessage(sender, "no-jukebox-selected-select");
            return true;
        }

        if (args.length < 2) {
            messageManager.sendMessage(sender, "usage-pitch");
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("jukebox", jukebox.getName());
            placeholders.put("pitch", String.valueOf(jukebox.getPitch()));
            sender.sendMessage(messageManager.getMessage("current-pitch", placeholders));
            return true;
        }

        try {
            float newPitch = Float.parseFloat(args[1]);
            // Unlike volume, low values are clamped rather than rejected, so 0 or -1 becomes 0.01.
            // No upper bound is applied here.
            newPitch = Math.max(0.01f, newPitch);
            jukebox.setPitch(newPitch);
            saveData();

            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("jukebox", jukebox.getName());
            placeholders.put("pitch", String.valueOf(jukebox.getPitch()));
            sender.sendMessage(messageManager.getMessage("prefix") + messageManager.getMessage("pitch-adjusted", placeholders));

            if (jukebox.isPlaying()) {
                // Reuses the volume message, because pitch also takes effect only from the next
                // playSound.
                messageManager.sendMessage(sender, "volume-apply-next");
            }
        } catch (NumberFormatException e) {
            messageManager.sendMessage(sender, "invalid-number");
        }
        return true;
    }

    private boolean handleRandomCommand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            messageManager.sendMessage(sender, "only-players-random");
            return true;
        }

        Jukebox jukebox = getSelectedJukebox((Player) sender);
        if (jukebox == null) {
            messageManager.sendMessage(sender, "no-jukebox-selected-select");
            return true;
        }

        // A toggle. The new mode takes effect at the next song change in nextSong.
        jukebox.setRandomPlaying(!jukebox.isRandomPlaying());
        saveData();

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("jukebox", jukebox.getName());
        placeholders.put("status", messageManager.getMessage(jukebox.isRandomPlaying() ? "random-active" : "random-inactive"));
        sender.sendMessage(messageManager.getMessage("random-status-changed", placeholders));

        if (jukebox.isRandomPlaying()) {
            messageManager.sendMessage(sender, "random-order");
        } else {
            messageManager.sendMessage(sender, "sequential-order");
        }
        return true;
    }

    private boolean handleRegionCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            messageManager.sendMessage(sender, "only-players-region");
            return true;
        }

        Jukebox jukebox = getSelectedJukebox((Player) sender);
        if (jukebox == null) {
            messageManager.sendMessage(sender, "no-jukebox-selected-select");
            return true;
        }

        if (args.length < 2) {
            messageManager.sendMessage(sender, "usage-region");
            Map<String, String> placeholders = new HashMap<>();
            // With no region set, the placeholder shows the stopped label's text.
            placeholders.put("region", jukebox.getRegionId() != null ? jukebox.getRegionId() : messageManager.getMessage("status-stopped"));
            sender.sendMessage(messageManager.getMessage("current-region", placeholders));
            return true;
        }

        // Stored as typed, without checking that WorldGuard has such a region. Any existing
        // location is kept alongside it.
        jukebox.setRegionId(args[1]);
        saveData();

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("jukebox", jukebox.getName());
        placeholders.put("region", args[1]);
        sender.sendMessage(messageManager.getMessage("prefix") + messageManager.getMessage("region-set", placeholders));
        return true;
    }

    public void startAllJukeboxes() {
        for (Jukebox jukebox : jukeboxes.values()) {
            // Starts every idle jukebox that has songs and either a location or a region.
            // startPlaylist still requires a location, so a region-only jukebox gets a
            // location-not-set broadcast and stays stopped.
            if (!jukebox.getPlaylist().isEmpty() && (jukebox.getLocation() != null || (jukebox.getRegionId() != null && !jukebox.getRegionId().isEmpty())) && !jukebox.isPlaying()) {
                startPlaylist(jukebox);
            }
        }
    }
}
