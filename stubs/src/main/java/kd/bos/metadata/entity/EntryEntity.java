// Stand-in of the platform class kd.bos.metadata.entity.EntryEntity, for this project's callers.
package kd.bos.metadata.entity;

public class EntryEntity extends Entity {
}
