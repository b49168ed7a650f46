// Stand-in of the platform class kd.bos.metadata.form.MobileFormAp, for this project's callers.
package kd.bos.metadata.form;

public class MobileFormAp extends FormAp {
}
