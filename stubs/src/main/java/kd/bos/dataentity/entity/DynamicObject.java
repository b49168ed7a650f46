// Stand-in of the platform class kd.bos.dataentity.entity.DynamicObject, for this project's callers.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

/** A row of an entity's table, detached from the store until it is saved. */
public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> values;

    public DynamicObject(String entityName, Map<String, Object> values) {
        this.entityName = entityName;
        this.values = new HashMap<>(values);
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String property) {
        return values.get(property);
    }

    public String getString(String property) {
        Object value = values.get(property);
        return value == null ? null : value.toString();
    }

    public void set(String property, Object value) {
        values.put(property, value);
    }
}
