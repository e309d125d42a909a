// Stand-in for the gateway platform: one entry of a browse.
package com.garvozo.ignition.common.browsing;

import com.garvozo.ignition.common.QualifiedPath;

public interface Result {

    QualifiedPath getPath();

    /** True for a folder, false for a leaf (a tag). */
    boolean hasChildren();
}
