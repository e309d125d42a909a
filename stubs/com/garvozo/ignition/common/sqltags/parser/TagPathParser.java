// Stand-in for the gateway platform: parses `[source]folder/tag` and `folder/tag` into TagPaths.
package com.garvozo.ignition.common.sqltags.parser;

import com.garvozo.ignition.common.sqltags.model.TagPath;

import java.util.ArrayList;
import java.util.List;

public final class TagPathParser {

    private TagPathParser() {
    }

    /** @throws IllegalArgumentException for a blank path or an unclosed {@code [source]} */
    public static TagPath parse(String path) {
        return parse(null, null, path);
    }

    /** Like {@link #parse(String)}, but null for text that is not a tag path. */
    public static TagPath parseSafe(String path) {
        try {
            return parse(path);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Parses a path for a system; a {@code [source]} in the text wins over the default source.
     * Empty names (from doubled or outer slashes) are dropped.
     */
    public static TagPath parse(String defaultSource, String system, String path) {
        if (path == null) {
            throw new IllegalArgumentException("No tag path");
        }
        String rest = path.trim();
        String source = defaultSource;
        if (rest.startsWith("[")) {
            int end = rest.indexOf(']');
            if (end < 0) {
                throw new IllegalArgumentException("Unclosed source in tag path '" + path + "'");
            }
            source = rest.substring(1, end);
            rest = rest.substring(end + 1);
        }
        List<String> parts = new ArrayList<>();
        for (String name : rest.split("/")) {
            if (!name.isBlank()) {
                parts.add(name.trim());
            }
        }
        if (parts.isEmpty()) {
            throw new IllegalArgumentException("Empty tag path '" + path + "'");
        }
        return new TagPath(source, system, parts);
    }
}
