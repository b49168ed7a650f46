// Stand-in of the platform class kd.bos.metadata.entity.MainEntity, for this project's callers.
package kd.bos.metadata.entity;

import java.util.List;

import kd.bos.metadata.entity.operation.Operation;

public class MainEntity extends Entity {

    private List<Operation> operations;

    public List<Operation> getOperations() {
        return operations;
    }
}
