// Stand-in of the platform class kd.bos.servicehelper.operation.SaveServiceHelper, for this project's callers.
package kd.bos.servicehelper.operation;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;

public class SaveServiceHelper {

    /** Inserts each row, or replaces the stored row with the same id. */
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            DataStore.put(obj.getEntityName(), new HashMap<>(obj.getValues()));
        }
        return objects;
    }
}
