// Stand-in of the platform class kd.bos.metadata.form.control.FlexPanelAp, for this project's callers.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp<FlexPanelAp> {
}
