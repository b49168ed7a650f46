// Stand-in of the platform's database, for this project's callers: one in-memory store of tables.
package kd.bos.stub;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Tables of rows ({@code Map<String,Object>}) and the current ISV, loaded from a JSON data file
 * {@code {"isv": "..", "tables": {"name": [{..}, ..]}}}. Metadata objects go to and from JSON by
 * their fields, with {@link #MAPPER}.
 */
public final class DataStore {

    public static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    private static volatile Map<String, List<Map<String, Object>>> tables = new ConcurrentHashMap<>();
    private static volatile String isv;

    private DataStore() {
    }

    /** Replaces the store with the content of the data file. */
    public static void load(Path dataFile) throws IOException {
        Map<String, Object> file = MAPPER.readValue(dataFile.toFile(), new TypeReference<Map<String, Object>>() { });
        isv = (String) file.get("isv");
        Map<String, List<Map<String, Object>>> loaded = new ConcurrentHashMap<>();
        Object given = file.get("tables");
        if (given != null) {
            loaded.putAll(MAPPER.convertValue(given, new TypeReference<Map<String, List<Map<String, Object>>>>() { }));
        }
        tables = loaded;
    }

    public static String getIsv() {
        return isv;
    }

    /** The live rows of a table, created empty when absent. */
    public static List<Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** The live row of a table with that id, or null. */
    public static Map<String, Object> row(String table, Object id) {
        for (Map<String, Object> row : table(table)) {
            if (id != null && id.toString().equals(String.valueOf(row.get("id")))) {
                return row;
            }
        }
        return null;
    }

    /** Inserts the row, or replaces the row with the same id in its place. */
    public static void put(String table, Map<String, Object> row) {
        List<Map<String, Object>> rows = table(table);
        int index = rows.indexOf(row(table, row.get("id")));
        if (index < 0) {
            rows.add(row);
        } else {
            rows.set(index, row);
        }
    }

    /** A copy of every table and row, for {@link #restore}. Rows are replaced, never changed in place. */
    public static Map<String, List<Map<String, Object>>> snapshot() {
        Map<String, List<Map<String, Object>>> copy = new ConcurrentHashMap<>();
        tables.forEach((name, rows) -> {
            List<Map<String, Object>> list = new ArrayList<>();
            rows.forEach(r -> list.add(new HashMap<>(r)));
            copy.put(name, list);
        });
        return copy;
    }

    public static void restore(Map<String, List<Map<String, Object>>> snapshot) {
        tables = snapshot;
    }
}
