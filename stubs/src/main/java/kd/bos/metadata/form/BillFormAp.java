// Stand-in of the platform class kd.bos.metadata.form.BillFormAp, for this project's callers.
package kd.bos.metadata.form;

/** A bill's root; each linked view is null when it is not enabled. */
public class BillFormAp extends FormAp {

    private FormMetadata listMeta;
    private FormMetadata mobMeta;
    private FormMetadata mobListMeta;

    public FormMetadata getListMeta() {
        return listMeta;
    }

    public FormMetadata getMobMeta() {
        return mobMeta;
    }

    public FormMetadata getMobListMeta() {
        return mobListMeta;
    }
}
