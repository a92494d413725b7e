// Stands in for the Bukkit API: settings loaded from and saved to YAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (reader) {
            Map<String, Object> values = new Yaml().load(reader);
            if (values != null) {
                config.values = values;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        try {
            return file.isFile() ? loadConfiguration(Files.newBufferedReader(file.toPath())) : new YamlConfiguration();
        } catch (IOException e) {
            // Throws on a read error; Bukkit's loadConfiguration logs it and still returns a
            // configuration.
            throw new UncheckedIOException(e);
        }
    }

    public boolean isSet(String path) {
        // Looks only at values loaded or set; in Bukkit, with copyDefaults on, a path found only
        // among the defaults counts as set.
        return find(values, path) != null;
    }

    @SuppressWarnings("unchecked")
    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new YamlConfiguration();
        }
        Map<String, Object> section = defaults.values;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            section = (Map<String, Object>) section.computeIfAbsent(keys[i], key -> new LinkedHashMap<>());
        }
        section.put(keys[keys.length - 1], value);
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    public void save(File file) throws IOException {
        if (options.copyDefaults && defaults != null) {
            copyDefaults(values, defaults.values);
        }
        StringBuilder text = new StringBuilder();
        if (options.header != null) {
            options.header.lines().forEach(line -> text.append("# ").append(line).append('\n'));
        }
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        text.append(new Yaml(dumperOptions).dump(values));
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        Files.writeString(file.toPath(), text);
    }

    @SuppressWarnings("unchecked")
    private static void copyDefaults(Map<String, Object> section, Map<String, Object> defaults) {
        defaults.forEach((key, value) -> {
            if (section.get(key) instanceof Map && value instanceof Map) {
                copyDefaults((Map<String, Object>) section.get(key), (Map<String, Object>) value);
            } else {
                section.putIfAbsent(key, value);
            }
        });
    }
}
