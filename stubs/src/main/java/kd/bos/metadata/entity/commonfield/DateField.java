// Stand-in of the platform class kd.bos.metadata.entity.commonfield.DateField, for this project's callers.
package kd.bos.metadata.entity.commonfield;

public class DateField extends Field<DateField> {
}
