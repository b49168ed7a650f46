// Stand-in of the platform class kd.bos.isv.ISVService, for this project's callers.
package kd.bos.isv;

import kd.bos.stub.DataStore;

public class ISVService {

    /** The developer registered in this data center: the data file's isv. */
    public static ISVInfo getISVInfo() {
        return new ISVInfo(DataStore.getIsv());
    }

    public static class ISVInfo {

        private final String id;

        ISVInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
