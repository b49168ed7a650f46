// Stand-in of the platform class kd.bos.metadata.form.control.FieldAp, for this project's callers.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {

    private String fieldId;

    public String getFieldId() {
        return fieldId;
    }
}
