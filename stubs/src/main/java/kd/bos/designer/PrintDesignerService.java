// Stand-in of the print designer module's service kd.bos.designer.PrintDesignerService, for this project's callers.
package kd.bos.designer;

import java.util.HashMap;
import java.util.Map;

import kd.bos.service.IFormDesignService;
import kd.bos.stub.DataStore;

public class PrintDesignerService implements IFormDesignService {

    /** Records the new print template as a row {id: formid} of bos_printtpl. */
    @Override
    public void afterCreateTpl(Map<String, Object> result) {
        Map<String, Object> row = new HashMap<>();
        row.put("id", result.get("formid"));
        DataStore.put("bos_printtpl", row);
    }
}
