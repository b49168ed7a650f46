// Stand-in of the platform class kd.bos.devportal.common.util.AppUtils, for this project's callers.
package kd.bos.devportal.common.util;

import java.util.logging.Logger;

public class AppUtils {

    /** Writes one operation log line. */
    public static void addOpLog(String entityNumber, String opKey, String bizObjId, String appId, String opName,
            String description) {
        Logger.getLogger(AppUtils.class.getName()).info(String.join(" | ", entityNumber, opKey, bizObjId, appId,
                opName, description));
    }
}
