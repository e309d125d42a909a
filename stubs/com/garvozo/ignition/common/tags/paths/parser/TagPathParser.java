// Stand-in for the gateway platform: parses `[provider]folder/tag` or `folder/tag` into a live tag path.
package com.garvozo.ignition.common.tags.paths.parser;

import com.garvozo.ignition.common.tags.model.TagPath;

public final class TagPathParser {

    private TagPathParser() {
    }

    /**
     * A {@code [provider]} in the text wins over the default provider; null for text that is not
     * a tag path.
     */
    public static TagPath parseSafe(String defaultProvider, String path) {
        try {
            var parsed = com.garvozo.ignition.common.sqltags.parser.TagPathParser.parse(defaultProvider, null, path);
            return new TagPath(parsed.getSource(), parsed.toStringPartial());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
