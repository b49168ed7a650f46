// Stand-in of the platform class kd.bos.metadata.form.MobileBillFormAp, for this project's callers.
package kd.bos.metadata.form;

public class MobileBillFormAp extends MobileFormAp {
}
