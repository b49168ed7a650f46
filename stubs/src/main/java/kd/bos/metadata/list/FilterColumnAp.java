// Stand-in of the platform class kd.bos.metadata.list.FilterColumnAp, for this project's callers.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ControlAp;

public abstract class FilterColumnAp extends ControlAp<FilterColumnAp> {

    private String fieldName;
    private String defaultValue;

    public String getFieldName() {
        return fieldName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
