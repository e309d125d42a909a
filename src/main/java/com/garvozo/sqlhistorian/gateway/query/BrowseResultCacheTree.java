package com.garvozo.sqlhistorian.gateway.query;

import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BasicResult;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagPathTree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Simple extension of TagPathTree to return a list of Results for browsing based on cached entries in the tree.
 * The TagPathTree class only supports returning names under a particular path.  This class returns the more detailed
 * Result objects.
 */
public class BrowseResultCacheTree extends TagPathTree<TagPath> {

    public BrowseResultCacheTree() {

        super();
    }

    /**
     * Return a list of all the Results one level under the provided TagPath
     *
     * @param startPath         Starting QualifiedPath to use in building Result instances
     * @param startPathTagPath  TagPath part of the provided QualifiedPath
     * @return Results for the child nodes, empty if the path is not in the tree
     */
    public List<Result> getResults(QualifiedPath startPath, TagPath startPathTagPath) {

        // The false argument looks the node up without adding it, so a path that is not cached
        // gives null and the result is an empty list.
        PathTree.TreeNode node = findNode(startPathTagPath, false);
        Map<String, PathTree.TreeNode> children = (node == null? null : node.getChildNodes());

        List<Result> ret = new ArrayList<Result>();
        if (children != null) {
            for (Map.Entry<String, PathTree.TreeNode> entry : children.entrySet())  {
                String objName = entry.getKey();

                // Adds a "tag" component id only when the start path's last component is not
                // already "tag"; otherwise the child name extends the existing tag component under
                // an empty id.
                String id = "";
                if (!"tag".equals(startPath.getLastPathComponentId())) {
                    id = "tag";
                }
                QualifiedPath qp = startPath.extend(id, objName);
                // A child with no leaf value is reported as having children, i.e. as a folder
                // rather than a tag.
                ret.add(new BasicResult(qp, (entry.getValue().getLeafValue() == null)));
            }
        }

        return ret;
    }

}
