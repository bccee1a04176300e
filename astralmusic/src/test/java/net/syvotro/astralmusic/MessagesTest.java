/*
 * Scans the JukeboxSystem source for every message key it uses and checks that messages.yml holds
 * exactly those keys. It then checks colour translation, placeholder filling and the fallback for
 * an unknown key.
 */
package net.syvotro.astralmusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class MessagesTest extends PluginTest {

    /** Every key that JukeboxSystem reads: getMessage("key"), sendMessage(sender, "key") and getMessage(x ? "key" : "key"). */
    private static final Pattern KEY = Pattern.compile(
            "getMessage\\(\"([^\"]+)\"|sendMessage\\(sender, \"([^\"]+)\"|getMessage\\([^;]*?\\? \"([^\"]+)\" : \"([^\"]+)\"");

    @Test
    void everyKeyHasATextWithItsPlaceholdersFilledIn() throws Exception {
        // The path is relative to the working directory, so the test must run from the astralmusic
        // module folder.
        String source = Files.readString(Path.of("src/main/java/net/syvotro/astralmusic/JukeboxSystem.java"));
        Set<String> keys = new TreeSet<>();
        for (Matcher matcher = KEY.matcher(source); matcher.find(); ) {
            // Groups 1 and 2 catch plain calls, and groups 3 and 4 catch both branches of a
            // ternary key.
            for (int group = 1; group <= 4; group++) {
                if (matcher.group(group) != null) {
                    keys.add(matcher.group(group));
                }
            }
        }
        YamlConfiguration texts = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
        // The fixed count catches calls the pattern fails to match, since the total would drop.
        assertEquals(139, keys.size());
        // Top-level keys must match exactly, so an unused text fails just as a missing one does.
        assertEquals(keys, texts.getKeys(false));

        MessageManager messages = new MessageManager(plugin);
        // &a becomes §a, and {jukebox} becomes hall.
        assertEquals("§aJukebox hall created.", messages.getMessage("jukebox-created", Map.of("jukebox", "hall")));
        assertEquals("no-such-key", messages.getMessage("no-such-key"));
        assertTrue(messages.getMessage("prefix").startsWith("§8["));
    }
}
