// Stand-in of the platform class kd.bos.metadata.form.FormAp, for this project's callers.
package kd.bos.metadata.form;

import java.util.List;

import kd.bos.metadata.Plugin;

public class FormAp extends ControlAp<FormAp> {

    private List<Plugin> plugins;

    public List<Plugin> getPlugins() {
        return plugins;
    }
}
