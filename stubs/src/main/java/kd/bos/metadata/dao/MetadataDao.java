// Stand-in of the platform class kd.bos.metadata.dao.MetadataDao, for this project's callers.
package kd.bos.metadata.dao;

import java.util.HashMap;
import java.util.Map;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.stub.DataStore;

/** Form metadata in the data column of bos_formmeta rows, entity metadata in bos_entitymeta rows. */
public class MetadataDao {

    private static String table(MetaCategory category) {
        return category == MetaCategory.Form ? "bos_formmeta" : "bos_entitymeta";
    }

    /** The id of the row with that number, or null. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return DataStore.table(table(category)).stream()
                .filter(row -> number != null && number.equals(row.get("number")))
                .map(row -> String.valueOf(row.get("id"))).findFirst().orElse(null);
    }

    /** The number of the form with that id, or null. */
    public static String getNumberById(String id) {
        Map<String, Object> row = DataStore.row("bos_formmeta", id);
        return row == null ? null : (String) row.get("number");
    }

    /** A new FormMetadata or EntityMetadata from the row's data, or null when absent. */
    public static Object readMeta(String id, MetaCategory category) {
        Map<String, Object> row = DataStore.row(table(category), id);
        if (row == null || row.get("data") == null) {
            return null;
        }
        Class<?> type = category == MetaCategory.Form ? FormMetadata.class : EntityMetadata.class;
        return DataStore.MAPPER.convertValue(row.get("data"), type);
    }

    /** The form's row as a map, with its model type under modelType; null when absent. */
    public static Map<String, Object> loadDesignerMetadata(String id) {
        Map<String, Object> row = DataStore.row("bos_formmeta", id);
        if (row == null) {
            return null;
        }
        Map<String, Object> result = new HashMap<>(row);
        result.put("modelType", row.get("modeltype"));
        return result;
    }

    /** Writes the form metadata into the data of its bos_formmeta row, which must exist. */
    public static void save(FormMetadata formMeta) {
        saveData(MetaCategory.Form, formMeta.getId(), null, formMeta);
    }

    /** Writes the entity metadata into its bos_entitymeta row under the number, creating the row. */
    public static void save(EntityMetadata entityMeta, String number) {
        saveData(MetaCategory.Entity, entityMeta.getId(), number, entityMeta);
    }

    private static void saveData(MetaCategory category, String id, String number, Object meta) {
        Map<String, Object> old = DataStore.row(table(category), id);
        if (old == null && category == MetaCategory.Form) {
            throw new IllegalStateException("form " + id + " does not exist");
        }
        Map<String, Object> row = old == null ? new HashMap<>() : new HashMap<>(old);
        row.put("id", id);
        if (number != null) {
            row.put("number", number);
        }
        row.put("data", DataStore.MAPPER.convertValue(meta, Map.class));
        DataStore.put(table(category), row);
    }
}
