// Stand-in of the platform class kd.bos.form.FormConfig, for this project's callers.
package kd.bos.form;

import java.util.List;

import kd.bos.metadata.Plugin;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;

/** The runtime configuration of a form: id, caption, entity and plugins. */
public class FormConfig {

    private final String formId;
    private final String caption;
    private final String entityTypeId;
    private final List<Plugin> plugins;

    public FormConfig(String formId, FormMetadata meta) {
        FormAp root = meta.getRootAp();
        this.formId = formId;
        this.caption = meta.getName() == null ? null : meta.getName().getLocaleValue();
        this.entityTypeId = meta.getEntityId();
        this.plugins = root == null ? null : root.getPlugins();
    }
}
