// Stand-in for the gateway platform: a group of timelines, such as one per tag.
package com.garvozo.ignition.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TimelineSet {
    private final List<Timeline> timelines;

    public TimelineSet(Collection<Timeline> timelines) {
        this.timelines = new ArrayList<>(timelines);
    }

    public List<Timeline> getTimelines() {
        return timelines;
    }

    /** Adds the timelines of other to this set. */
    public void merge(TimelineSet other) {
        timelines.addAll(other.timelines);
    }

    @Override
    public String toString() {
        return timelines.toString();
    }
}
