// Stand-in for the gateway platform: a tree of named nodes built from paths, with optional leaf values.
package com.garvozo.ignition.common;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stores values under paths split into names by {@link #getComponents}. Names compare without case.
 */
public abstract class PathTree<P, V> {
    private final TreeNode root = new TreeNode();

    /** The names from the root down to the path's node; empty (or null path) means the root. */
    protected abstract List<String> getComponents(P path);

    public void put(P path, V value) {
        findNode(path, true).leafValue = value;
    }

    /**
     * Finds the node of a path, creating missing nodes when {@code create} is set; otherwise
     * null when it is not in the tree.
     */
    public TreeNode findNode(P path, boolean create) {
        TreeNode node = root;
        for (String name : getComponents(path)) {
            TreeNode child = node.children.get(name);
            if (child == null) {
                if (!create) {
                    return null;
                }
                child = new TreeNode();
                node.children.put(name, child);
            }
            node = child;
        }
        return node;
    }

    public static class TreeNode {
        private final Map<String, TreeNode> children = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private Object leafValue;

        /** Child nodes by name, sorted by name. */
        public Map<String, TreeNode> getChildNodes() {
            return children;
        }

        /** The value stored at this node, null for a node that is only a folder. */
        public Object getLeafValue() {
            return leafValue;
        }
    }
}
