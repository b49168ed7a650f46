// Stand-in of the platform class kd.bos.metadata.entity.commonfield.TextField, for this project's callers.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<TextField> {
}
