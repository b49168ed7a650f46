// Stand-in of the platform class kd.bos.metadata.list.ListColumnAp, for this project's callers.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ControlAp;

/**
 * Getters only, unlike the platform class, which also has setters for these properties.
 */
public class ListColumnAp extends ControlAp<ListColumnAp> {

    private String listFieldId;
    private String order;
    private boolean hyperlink;
    private boolean showTitle;
    private String visible;
    private String seqColumnType;
    private String fieldTextAlign;
    private boolean autoTextWrap;
    private String columnOrderAndFilter;

    public String getListFieldId() {
        return listFieldId;
    }

    public String getOrder() {
        return order;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public String getVisible() {
        return visible;
    }

    public String getSeqColumnType() {
        return seqColumnType;
    }

    public String getFieldTextAlign() {
        return fieldTextAlign;
    }

    public boolean isAutoTextWrap() {
        return autoTextWrap;
    }

    public String getColumnOrderAndFilter() {
        return columnOrderAndFilter;
    }
}
