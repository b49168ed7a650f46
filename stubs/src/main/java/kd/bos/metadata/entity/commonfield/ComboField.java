// Stand-in of the platform class kd.bos.metadata.entity.commonfield.ComboField, for this project's callers.
package kd.bos.metadata.entity.commonfield;

public class ComboField extends Field<ComboField> {
}
