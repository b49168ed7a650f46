// Stand-in of the platform class kd.bos.servicehelper.BusinessDataServiceHelper, for this project's callers.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

/** Reads rows of the store as detached DynamicObjects. */
public class BusinessDataServiceHelper {

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingleFromCache(pk, entityName, null);
    }

    /**
     * No cache is kept here, unlike the platform method; each call scans the current rows of the
     * store.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        Map<String, Object> row = DataStore.row(entityName, pk);
        return row == null ? null : select(entityName, row, selectProperties);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = load(entityName, selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** The rows that meet every filter, in table order. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.table(entityName).stream()
                .filter(row -> filters == null || java.util.Arrays.stream(filters).allMatch(f -> f.test(row)))
                .map(row -> select(entityName, row, selectProperties))
                .toArray(DynamicObject[]::new);
    }

    /** A new row with a new id; stored by SaveServiceHelper.save. */
    public static DynamicObject newDynamicObject(String entityName) {
        DynamicObject obj = new DynamicObject(entityName, new HashMap<>());
        obj.set("id", UUID.randomUUID().toString().replace("-", ""));
        return obj;
    }

    private static DynamicObject select(String entityName, Map<String, Object> row, String selectProperties) {
        if (selectProperties == null || selectProperties.isBlank()) {
            return new DynamicObject(entityName, row);
        }
        Map<String, Object> values = new HashMap<>();
        for (String prop : selectProperties.split(",")) {
            values.put(prop.trim(), row.get(prop.trim()));
        }
        return new DynamicObject(entityName, values);
    }
}
