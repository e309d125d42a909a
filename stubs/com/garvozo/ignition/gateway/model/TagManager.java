// Stand-in for the gateway platform: current tag values, set by the caller and read back by path.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class TagManager {
    private final Map<TagPath, QualifiedValue> values = new ConcurrentHashMap<>();

    public void setValue(TagPath path, QualifiedValue value) {
        values.put(path, value);
    }

    /** Reads the current value of each path, in order; a path never set reads Bad_NotFound. */
    public CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> paths, SecurityContext securityContext) {
        List<QualifiedValue> result = paths.stream()
                .map(p -> values.getOrDefault(p, QualityCode.Bad_NotFound.toValue()))
                .toList();
        return CompletableFuture.completedFuture(result);
    }
}
