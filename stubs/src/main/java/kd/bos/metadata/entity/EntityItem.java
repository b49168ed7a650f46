// Stand-in of the platform class kd.bos.metadata.entity.EntityItem, for this project's callers.
package kd.bos.metadata.entity;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;

@JsonTypeInfo(use = JsonTypeInfo.Id.SIMPLE_NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(MainEntity.class), @JsonSubTypes.Type(BillEntity.class),
        @JsonSubTypes.Type(BaseEntity.class), @JsonSubTypes.Type(EntryEntity.class),
        @JsonSubTypes.Type(SubEntryEntity.class), @JsonSubTypes.Type(TextField.class),
        @JsonSubTypes.Type(IntegerField.class), @JsonSubTypes.Type(DecimalField.class),
        @JsonSubTypes.Type(DateField.class), @JsonSubTypes.Type(CheckBoxField.class),
        @JsonSubTypes.Type(ComboField.class)})
public abstract class EntityItem<T> {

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
