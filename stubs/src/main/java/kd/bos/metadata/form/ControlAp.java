// Stand-in of the platform class kd.bos.metadata.form.ControlAp, for this project's callers.
package kd.bos.metadata.form;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.FlexPanelAp;
import kd.bos.metadata.form.control.ToolbarAp;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.CommonFilterColumnAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.ListFormAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.bos.metadata.list.MobileListFormAp;
import kd.bos.metadata.list.SchemeFilterColumnAp;

@JsonTypeInfo(use = JsonTypeInfo.Id.SIMPLE_NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(FormAp.class), @JsonSubTypes.Type(BillFormAp.class),
        @JsonSubTypes.Type(MobileFormAp.class), @JsonSubTypes.Type(MobileBillFormAp.class),
        @JsonSubTypes.Type(MobileUserGuideFormAp.class), @JsonSubTypes.Type(ListFormAp.class),
        @JsonSubTypes.Type(MobileListFormAp.class), @JsonSubTypes.Type(BillListAp.class),
        @JsonSubTypes.Type(ListColumnAp.class), @JsonSubTypes.Type(ListGridViewAp.class),
        @JsonSubTypes.Type(CommonFilterColumnAp.class), @JsonSubTypes.Type(SchemeFilterColumnAp.class),
        @JsonSubTypes.Type(FieldAp.class), @JsonSubTypes.Type(FlexPanelAp.class),
        @JsonSubTypes.Type(ToolbarAp.class), @JsonSubTypes.Type(BarItemAp.class)})
public abstract class ControlAp<T> {

    private String id;
    private String key;
    private LocaleString name;
    private String parentId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
