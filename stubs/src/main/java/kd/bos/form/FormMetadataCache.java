// Stand-in of the platform class kd.bos.form.FormMetadataCache, for this project's callers.
package kd.bos.form;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.FormMetadata;

public class FormMetadataCache {

    /** The list view of the form with that number, or null when the form or its list view is absent. */
    public static FormMetadata getListMeta(String number) {
        String id = MetadataDao.getIdByNumber(number, MetaCategory.Form);
        FormMetadata meta = id == null ? null : (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
        return meta != null && meta.getRootAp() instanceof BillFormAp ? ((BillFormAp) meta.getRootAp()).getListMeta() : null;
    }

    /** The configuration of the form's list view, or null. */
    public static FormConfig getListFormConfig(String number) {
        FormMetadata listMeta = getListMeta(number);
        return listMeta == null ? null : new FormConfig(number, listMeta);
    }
}
