/*
 * Holds one playlist entry: a sound key, a duration and a display name. The sound key is fixed at
 * construction, while the duration and display name can be changed later.
 */
package net.syvotro.astralmusic;

public class Song {
    
    private String soundKey;
    private int duration;
    private String displayName;
    
    public Song(String soundKey, int duration, String displayName) {
        this.soundKey = soundKey;
        this.duration = duration;
        // A null display name falls back to the sound key.
        this.displayName = displayName != null ? displayName : soundKey;
    }
    
    public Song(String soundKey) {
        // Defaults to a duration of 60, with the sound key as the display name.
        this(soundKey, 60, soundKey);
    }
    
    public String getSoundKey() { return soundKey; }
    public int getDuration() { return duration; }
    public String getDisplayName() { return displayName; }
    
    public void setDuration(int duration) { this.duration = duration; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
}
