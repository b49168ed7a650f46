// Stand-in of the platform class kd.bos.metadata.entity.operation.Operation, for this project's callers.
package kd.bos.metadata.entity.operation;

import java.util.List;

import kd.bos.metadata.Plugin;

public class Operation {

    private String key;
    private List<Plugin> plugins;

    public String getKey() {
        return key;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }
}
