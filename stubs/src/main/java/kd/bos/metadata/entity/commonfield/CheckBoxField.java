// Stand-in of the platform class kd.bos.metadata.entity.commonfield.CheckBoxField, for this project's callers.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field<CheckBoxField> {
}
