// Stand-in of the platform class kd.bos.metadata.entity.LinkSet, for this project's callers.
package kd.bos.metadata.entity;

import java.util.List;

import kd.bos.metadata.Plugin;

public class LinkSet {

    private List<Plugin> plugIns;

    public List<Plugin> getPlugIns() {
        return plugIns;
    }
}
