// Stand-in of the platform class kd.bos.metadata.list.ListGridViewAp, for this project's callers.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ControlAp;

public class ListGridViewAp extends ControlAp<ListGridViewAp> {

    private String orderAndFilter;

    public String getOrderAndFilter() {
        return orderAndFilter;
    }
}
