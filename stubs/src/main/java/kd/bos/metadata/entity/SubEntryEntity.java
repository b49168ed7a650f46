// Stand-in of the platform class kd.bos.metadata.entity.SubEntryEntity, for this project's callers.
package kd.bos.metadata.entity;

public class SubEntryEntity extends EntryEntity {
}
