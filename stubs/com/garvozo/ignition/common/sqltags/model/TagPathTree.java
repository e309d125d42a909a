// Stand-in for the gateway platform: a PathTree keyed by the folder/tag names of tag paths.
package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.PathTree;

import java.util.List;

/** Source and system are ignored; a null path is the root. */
public class TagPathTree<T> extends PathTree<TagPath, T> {

    @Override
    protected List<String> getComponents(TagPath path) {
        return path == null ? List.of() : List.of(path.toStringPartial().split("/"));
    }
}
