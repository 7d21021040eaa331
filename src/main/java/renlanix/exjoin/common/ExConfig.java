/*
 * Keeps one YAML document in memory as nested LinkedHashMaps under root. load replaces that tree
 * from the file, get and its typed wrappers walk it by dotted path, and set builds any missing
 * sections on the way down. save writes the whole tree back in block style. Reads never touch the
 * disk, so changes made with set reach the file only when save is called. Failures in load or save
 * are printed to standard error and not thrown.
 */
package renlanix.exjoin.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * A YAML file read and written as UTF-8, with dotted paths such as "death-causes.DEFAULT" leading
 * through nested sections. A missing or unreadable file loads as empty.
 */
public class ExConfig {
    private final File file;
    /**
     * Starts empty, so the getters and set work even if load is never called.
     */
    private Map<String, Object> root = new LinkedHashMap<>();

    public ExConfig(File file) {
        this.file = file;
    }

    public void load() {
        // Reset first, so a missing file or a failed parse leaves an empty tree instead of the
        // previous contents.
        root = new LinkedHashMap<>();
        if (!file.exists()) return;
        try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            Object data = new Yaml().load(reader);
            // A file whose top level is a scalar or a list keeps the empty root, and so does an
            // empty file, which SnakeYAML parses to null.
            if (data instanceof Map<?, ?> map) {
                root = (Map<String, Object>) map;
            }
        } catch (Exception e) {
            System.err.println("Failed to load " + file + ": " + e.getMessage());
        }
    }

    public void save() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            // Creates missing parent folders, such as userdata/, before the stream is opened; a
            // bare file name with no parent skips this.
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            try (Writer writer = new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8)) {
                new Yaml(options).dump(root, writer);
            }
        } catch (IOException e) {
            System.err.println("Failed to save " + file + ": " + e.getMessage());
        }
    }

    /**
     * Walks down one map level per dotted key. Meeting a non-map before the last key, or ending on
     * a missing or null value, returns def. For "death-causes.DEFAULT.deeper" the walk reaches the
     * string under DEFAULT and returns def at "deeper". A map or list found at the end is returned
     * as it is.
     */
    public Object get(String path, Object def) {
        Object value = root;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> map)) return def;
            value = map.get(key);
        }
        return value != null ? value : def;
    }

    public String getString(String path, String def) {
        Object value = get(path, null);
        // Sections count as absent; any other value is turned into text, so the number 5 gives
        // "5".
        return value != null && !(value instanceof Map) ? String.valueOf(value) : def;
    }

    public boolean getBoolean(String path, boolean def) {
        // Only a real Boolean counts; the string yes-please falls back to def.
        return get(path, def) instanceof Boolean value ? value : def;
    }

    public Map<String, Object> getSection(String path) {
        // Gives null, not an empty map, when the path is missing or holds a scalar or a list.
        return get(path, null) instanceof Map<?, ?> map ? (Map<String, Object>) map : null;
    }

    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < keys.length - 1; i++) {
            // An intermediate key that is missing or holds a non-map value gets a new section.
            // set("a.b", x) therefore discards a scalar that was stored at a.
            if (!(section.get(keys[i]) instanceof Map)) section.put(keys[i], new LinkedHashMap<String, Object>());
            section = (Map<String, Object>) section.get(keys[i]);
        }
        section.put(keys[keys.length - 1], value);
    }
}
