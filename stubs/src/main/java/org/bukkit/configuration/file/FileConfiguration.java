// Stand-in for the Bukkit server API, written for this project from the calls the plug-in makes.
// Flat keys only, read and written as YAML by snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Here a missing file just leaves the values empty, where Bukkit's load throws
 * FileNotFoundException. Read and write failures come out as UncheckedIOException instead of a
 * checked IOException.
 */
public class FileConfiguration {
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public void load(File file) {
        values.clear();
        if (!file.exists()) {
            return;
        }
        try {
            Map<String, Object> loaded = new Yaml().load(Files.readString(file.toPath()));
            if (loaded != null) {
                values.putAll(loaded);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public void save(File file) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            Files.createDirectories(file.toPath().getParent());
            Files.writeString(file.toPath(), new Yaml(options).dump(values));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public boolean contains(String path) {
        return values.containsKey(path);
    }

    public void set(String path, Object value) {
        values.put(path, value);
    }

    public int getInt(String path, int def) {
        Object value = values.get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = values.get(path);
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : def;
    }
}
