// Stand-in for the gateway platform: the path of a live tag, `[provider]folder/tag`, as the tag manager reads it.
package com.garvozo.ignition.common.tags.model;

/** Paths compare without case. */
public final class TagPath {
    private final String source;
    private final String path;

    public TagPath(String source, String path) {
        this.source = source;
        this.path = path;
    }

    /** The tag provider, null when the path names none. */
    public String getSource() {
        return source;
    }

    /** The path without the {@code [source]} part. */
    public String toStringPartial() {
        return path;
    }

    @Override
    public String toString() {
        return source == null ? path : "[" + source + "]" + path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagPath other && toString().equalsIgnoreCase(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().toLowerCase().hashCode();
    }
}
