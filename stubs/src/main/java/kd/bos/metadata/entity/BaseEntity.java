// Stand-in of the platform class kd.bos.metadata.entity.BaseEntity, for this project's callers.
package kd.bos.metadata.entity;

import java.util.List;

import kd.bos.metadata.Plugin;

public class BaseEntity extends MainEntity {

    private List<Plugin> basedataControllers;

    public List<Plugin> getBasedataControllers() {
        return basedataControllers;
    }
}
