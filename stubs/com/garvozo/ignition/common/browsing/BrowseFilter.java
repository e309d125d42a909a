// Stand-in for the gateway platform: browse options, recursion and name filters with `*` wildcards.
package com.garvozo.ignition.common.browsing;

import com.garvozo.ignition.common.QualifiedPath;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class BrowseFilter {
    private boolean recursive;
    private List<String> nameFilters;

    public boolean isRecursive() {
        return recursive;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    /** The name filters, null when none was added. */
    public List<String> getNameFilters() {
        return nameFilters;
    }

    public void addNameFilter(String filter) {
        if (nameFilters == null) {
            nameFilters = new ArrayList<>();
        }
        nameFilters.add(filter);
    }

    /**
     * True when there are no name filters or one of them matches the name of the path's last
     * component (the text after its last {@code /}), ignoring case.
     */
    public boolean checkNameFilters(QualifiedPath path) {
        if (nameFilters == null || nameFilters.isEmpty()) {
            return true;
        }
        String value = path.getPathComponent(path.getLastPathComponentId());
        String name = value == null ? "" : value.substring(value.lastIndexOf('/') + 1);
        for (String filter : nameFilters) {
            String[] parts = filter.split("\\*", -1);
            StringBuilder regex = new StringBuilder(Pattern.quote(parts[0]));
            for (int i = 1; i < parts.length; i++) {
                regex.append(".*").append(Pattern.quote(parts[i]));
            }
            if (Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(name).matches()) {
                return true;
            }
        }
        return false;
    }
}
