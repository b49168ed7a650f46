// Stand-in of the platform class kd.bos.metadata.entity.Entity, for this project's callers.
package kd.bos.metadata.entity;

public abstract class Entity extends EntityItem<Entity> {
}
