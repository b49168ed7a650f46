// Stand-in of the platform class kd.bos.metadata.entity.EntityMetadata, for this project's callers.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityMetadata {

    private String id;
    private List<EntityItem<?>> items = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
