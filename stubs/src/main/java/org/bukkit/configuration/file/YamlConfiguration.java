// Stand-in for the Bukkit API (no registry serves it): a configuration read from and written to YAML with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    /** A missing file gives an empty configuration; an unreadable one is logged and gives one too. */
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (NoSuchFileException e) {
            return new YamlConfiguration();
        } catch (IOException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, e);
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            // A top level that is not a map gives an empty configuration here with nothing logged,
            // while Bukkit logs it as invalid.
            if (new Yaml().load(reader) instanceof Map<?, ?> loaded) {
                config.map.putAll(sections(loaded));
            }
        } catch (YAMLException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load configuration", e);
        }
        return config;
    }

    /** Nested maps become sections with string keys. */
    private static Map<String, Object> sections(Map<?, ?> loaded) {
        Map<String, Object> section = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : loaded.entrySet()) {
            // Maps with a "==" type key stay plain sections here, while Bukkit turns them into
            // ConfigurationSerializable objects.
            Object value = entry.getValue() instanceof Map<?, ?> nested ? sections(nested) : entry.getValue();
            section.put(String.valueOf(entry.getKey()), value);
        }
        return section;
    }

    @Override
    public void save(File file) throws IOException {
        if (options.copyDefaults() && defaults != null) {
            for (String path : defaults.getKeys(true)) {
                if (!(defaults.get(path) instanceof Map) && !isSet(path)) {
                    set(path, defaults.get(path));
                }
            }
        }
        StringBuilder text = new StringBuilder();
        if (options.header() != null) {
            for (String line : options.header().split("\n")) {
                text.append("# ").append(line).append('\n');
            }
        }
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        text.append(new Yaml(dumperOptions).dump(map));
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }
}
