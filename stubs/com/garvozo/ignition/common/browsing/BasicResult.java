// Stand-in for the gateway platform: a browse entry holding its path and whether it has children.
package com.garvozo.ignition.common.browsing;

import com.garvozo.ignition.common.QualifiedPath;

public class BasicResult implements Result {
    private final QualifiedPath path;
    private final boolean hasChildren;

    public BasicResult(QualifiedPath path, boolean hasChildren) {
        this.path = path;
        this.hasChildren = hasChildren;
    }

    @Override
    public QualifiedPath getPath() {
        return path;
    }

    @Override
    public boolean hasChildren() {
        return hasChildren;
    }

    @Override
    public String toString() {
        return path + (hasChildren ? " (folder)" : "");
    }
}
