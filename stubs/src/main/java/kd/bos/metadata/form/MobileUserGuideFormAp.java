// Stand-in of the platform class kd.bos.metadata.form.MobileUserGuideFormAp, for this project's callers.
package kd.bos.metadata.form;

public class MobileUserGuideFormAp extends MobileFormAp {
}
