// Stand-in for the gateway platform: a JSON object keeping its properties in insertion order.
package com.garvozo.ignition.common.gson;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class JsonObject extends JsonElement {
    private final Map<String, JsonElement> members = new LinkedHashMap<>();

    public void add(String property, JsonElement value) {
        members.put(property, value);
    }

    public void addProperty(String property, String value) {
        add(property, new JsonPrimitive(value));
    }

    public void addProperty(String property, Number value) {
        add(property, new JsonPrimitive(value));
    }

    public void addProperty(String property, Boolean value) {
        add(property, new JsonPrimitive(value));
    }

    public JsonElement get(String property) {
        return members.get(property);
    }

    public boolean has(String property) {
        return members.containsKey(property);
    }

    public Set<Map.Entry<String, JsonElement>> entrySet() {
        return members.entrySet();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JsonObject j && members.equals(j.members);
    }

    @Override
    public int hashCode() {
        return members.hashCode();
    }

    @Override
    public String toString() {
        return members.entrySet().stream()
            .map(e -> JsonPrimitive.quote(e.getKey()) + ":" + e.getValue())
            .collect(Collectors.joining(",", "{", "}"));
    }
}
