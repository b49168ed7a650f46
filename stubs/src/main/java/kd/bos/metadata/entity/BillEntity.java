// Stand-in of the platform class kd.bos.metadata.entity.BillEntity, for this project's callers.
package kd.bos.metadata.entity;

public class BillEntity extends MainEntity {

    private LinkSet linkSet;

    public LinkSet getLinkSet() {
        return linkSet;
    }
}
