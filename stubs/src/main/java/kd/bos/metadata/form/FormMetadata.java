// Stand-in of the platform class kd.bos.metadata.form.FormMetadata, for this project's callers.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class FormMetadata {

    private String id;
    private LocaleString name;
    private String entityId;
    private List<ControlAp<?>> items = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** The first item when it is a FormAp, else null. */
    public FormAp getRootAp() {
        return !items.isEmpty() && items.get(0) instanceof FormAp ? (FormAp) items.get(0) : null;
    }
}
