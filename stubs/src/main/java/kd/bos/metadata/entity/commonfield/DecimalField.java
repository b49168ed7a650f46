// Stand-in of the platform class kd.bos.metadata.entity.commonfield.DecimalField, for this project's callers.
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field<DecimalField> {
}
