// Stand-in of the platform class kd.bos.servicehelper.QueryServiceHelper, for this project's callers.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /** The first row that meets every filter, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache(entityName, selectFields, filters);
    }

    /** The rows that meet every filter, in table order. */
    public static List<DynamicObject> query(String entityName, String selectFields, QFilter[] filters) {
        return Arrays.asList(BusinessDataServiceHelper.load(entityName, selectFields, filters));
    }
}
