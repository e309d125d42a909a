// Stand-in for the gateway platform: an immutable path of `id:value` components joined by `:/`.
package com.garvozo.ignition.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A path such as {@code histprov:h:/drv:gw:prov:/tag:a/b}. Every edit returns a new path.
 */
public final class QualifiedPath {
    private static final String SEPARATOR = ":/";

    private final List<String[]> components;

    public QualifiedPath() {
        this(List.of());
    }

    private QualifiedPath(List<String[]> components) {
        this.components = List.copyOf(components);
    }

    /**
     * Parses the text form; each component is split at its first colon into id and value.
     */
    public static QualifiedPath parse(String text) {
        List<String[]> parts = new ArrayList<>();
        if (text != null && !text.isEmpty()) {
            for (String piece : text.split(SEPARATOR)) {
                int ndx = piece.indexOf(':');
                parts.add(ndx < 0 ? new String[]{piece, ""}
                        : new String[]{piece.substring(0, ndx), piece.substring(ndx + 1)});
            }
        }
        return new QualifiedPath(parts);
    }

    /** Value of the first component with the id, null when there is none. */
    public String getPathComponent(String id) {
        int ndx = indexOf(id);
        return ndx < 0 ? null : components.get(ndx)[1];
    }

    public boolean hasPathComponent(String id) {
        return indexOf(id) >= 0;
    }

    /** Id of the last component, null for an empty path. */
    public String getLastPathComponentId() {
        return components.isEmpty() ? null : components.get(components.size() - 1)[0];
    }

    /**
     * Adds a component at the end. A blank id instead extends the last component's value with
     * {@code /value}.
     */
    public QualifiedPath extend(String id, String value) {
        List<String[]> parts = new ArrayList<>(components);
        if ((id == null || id.isEmpty()) && !parts.isEmpty()) {
            String[] last = parts.remove(parts.size() - 1);
            parts.add(new String[]{last[0], last[1].isEmpty() ? value : last[1] + "/" + value});
        } else {
            parts.add(new String[]{id, value});
        }
        return new QualifiedPath(parts);
    }

    public QualifiedPath prepend(String id, String value) {
        List<String[]> parts = new ArrayList<>(components);
        parts.add(0, new String[]{id, value});
        return new QualifiedPath(parts);
    }

    /** Inserts a component right after the one with {@code afterId}, or at the end without it. */
    public QualifiedPath insertAfter(String id, String value, String afterId) {
        List<String[]> parts = new ArrayList<>(components);
        int ndx = indexOf(afterId);
        parts.add(ndx < 0 ? parts.size() : ndx + 1, new String[]{id, value});
        return new QualifiedPath(parts);
    }

    /** Removes every component with the id. */
    public QualifiedPath remove(String id) {
        List<String[]> parts = new ArrayList<>(components);
        parts.removeIf(c -> c[0].equals(id));
        return new QualifiedPath(parts);
    }

    /** Sets the value of the first component with the id. */
    public QualifiedPath replace(String id, String value) {
        int ndx = indexOf(id);
        if (ndx < 0) {
            return this;
        }
        List<String[]> parts = new ArrayList<>(components);
        parts.set(ndx, new String[]{id, value});
        return new QualifiedPath(parts);
    }

    private int indexOf(String id) {
        for (int i = 0; i < components.size(); i++) {
            if (components.get(i)[0].equals(id)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QualifiedPath && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(toString());
    }

    @Override
    public String toString() {
        List<String> parts = new ArrayList<>();
        for (String[] c : components) {
            parts.add(c[0] + ":" + c[1]);
        }
        return String.join(SEPARATOR, parts);
    }
}
