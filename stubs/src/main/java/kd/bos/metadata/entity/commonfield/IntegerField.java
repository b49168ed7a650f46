// Stand-in of the platform class kd.bos.metadata.entity.commonfield.IntegerField, for this project's callers.
package kd.bos.metadata.entity.commonfield;

public class IntegerField extends Field<IntegerField> {
}
