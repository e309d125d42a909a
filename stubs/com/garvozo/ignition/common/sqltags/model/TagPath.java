// Stand-in for the gateway platform: a tag path `[source]folder/tag`, with the system it was stored for.
package com.garvozo.ignition.common.sqltags.model;

import java.util.List;
import java.util.Objects;

/**
 * The source is the tag provider, the system the gateway (or {@code gateway:provider} driver)
 * the path belongs to; either may be null. Paths compare without case.
 */
public final class TagPath {
    private final String source;
    private final String system;
    private final List<String> parts;

    public TagPath(String source, String system, List<String> parts) {
        this.source = source;
        this.system = system;
        this.parts = List.copyOf(parts);
    }

    public String getSource() {
        return source;
    }

    public String getSystem() {
        return system;
    }

    /** The path without the {@code [source]} part. */
    public String toStringPartial() {
        return String.join("/", parts);
    }

    @Override
    public String toString() {
        return source == null ? toStringPartial() : "[" + source + "]" + toStringPartial();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagPath other
                && toString().equalsIgnoreCase(other.toString())
                && Objects.equals(lower(system), lower(other.system));
    }

    @Override
    public int hashCode() {
        return Objects.hash(toString().toLowerCase(), lower(system));
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase();
    }
}
