// Stand-in of the platform class kd.bos.metadata.list.BillListAp, for this project's callers.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ControlAp;

public class BillListAp extends ControlAp<BillListAp> {

    private String entityId;
    private String queryType;
    private int pageRow;
    private boolean hasFilter;
    private boolean multiOrder;
    private boolean selectedAll;
    private boolean multi;
    private boolean defaultOrder;
    private String defaultView;
    private boolean keepEntrySeqOrder;

    public String getEntityId() {
        return entityId;
    }

    public String getQueryType() {
        return queryType;
    }

    public int getPageRow() {
        return pageRow;
    }

    public boolean isHasFilter() {
        return hasFilter;
    }

    public boolean isMultiOrder() {
        return multiOrder;
    }

    public boolean isSelectedAll() {
        return selectedAll;
    }

    public boolean isMulti() {
        return multi;
    }

    public boolean isDefaultOrder() {
        return defaultOrder;
    }

    public String getDefaultView() {
        return defaultView;
    }

    public boolean isKeepEntrySeqOrder() {
        return keepEntrySeqOrder;
    }
}
