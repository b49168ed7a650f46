// Stand-in of the platform class kd.bos.servicehelper.devportal.AppMetaServiceHelper, for this project's callers.
package kd.bos.servicehelper.devportal;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.stub.DataStore;

public class AppMetaServiceHelper {

    /** The app of bos_devportal_bizapp with its bos_devportal_bizunit groups; null when absent. */
    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean withRuntime) {
        if (DataStore.row("bos_devportal_bizapp", appId) == null) {
            return null;
        }
        List<AppFunctionPacketElement> packets = DataStore.table("bos_devportal_bizunit").stream()
                .filter(row -> appId.equals(row.get("bizapp")))
                .map(row -> new AppFunctionPacketElement(String.valueOf(row.get("id")), (String) row.get("number")))
                .collect(Collectors.toList());
        return new AppMetadata(packets);
    }
}
