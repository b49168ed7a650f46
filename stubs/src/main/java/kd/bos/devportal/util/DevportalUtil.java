// Stand-in of the platform class kd.bos.devportal.util.DevportalUtil, for this project's callers.
package kd.bos.devportal.util;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.isv.ISVService;
import kd.bos.stub.DataStore;

public class DevportalUtil {

    /** Prefixes "isv_" when an ISV is registered and the number lacks that prefix. */
    public static String autoIsvNumber(String number) {
        String isv = ISVService.getISVInfo().getId();
        if (StringUtils.isBlank(isv) || number.startsWith(isv + "_")) {
            return number;
        }
        return isv + "_" + number;
    }

    /** How many rows of the entity have parentId in the field and belong to the current ISV, as text. */
    public static String getParallelExtCountByIsv(String parentId, String entityName, String parentField) {
        String isv = ISVService.getISVInfo().getId();
        long count = DataStore.table(entityName).stream()
                .filter(row -> parentId.equals(row.get(parentField)) && isv != null && isv.equals(row.get("isv")))
                .count();
        return String.valueOf(count);
    }
}
