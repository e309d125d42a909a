/*
 * Groups historical tag records by a string key, usually a tag path, into TagInfoList buckets, and
 * also keeps a flat list and an id index of every record added. Records enter only through
 * TagInfoList.add, which updates the bucket and then calls registerAllData on the enclosing map,
 * so both views stay in step. Queries over time windows scan the flat list after a lazy sort by
 * retired time. A retired time of 0 means "not retired" and is treated as Long.MAX_VALUE
 * throughout.
 */
package com.garvozo.sqlhistorian.gateway.query;

import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.util.TimelineList;
import com.garvozo.sqlhistorian.gateway.common.HistoricalTagInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HistoricalInfoMap {

    /**
     * Buckets are created only by get(key, true); getIdSet passes a path as the key.
     */
    private final Map<String, TagInfoList> infoMap;
    private final Map<Integer, HistoricalTagInfo> idToInfo;
    private final List<HistoricalTagInfo> allData;
    /**
     * Cleared by every registerAllData call, so the next time query sorts allData again.
     */
    private boolean dataSorted;

    public HistoricalInfoMap() {
        infoMap = new HashMap<>();
        idToInfo = new HashMap<>();
        allData = new ArrayList<>();
        dataSorted = false;
    }

    public Set<Integer> getScanClassIdSet() {
        Set<Integer> ret = new HashSet<>();
        // Walks the buckets rather than allData; every record reaches both through
        // TagInfoList.add, so the two give the same scan class ids.
        for (List<HistoricalTagInfo> htil : infoMap.values()) {
            for(HistoricalTagInfo hti : htil) {
                ret.add(hti.getScId());
            }
        }
        return ret;
    }

    /**
     * With create false, an unknown key returns null and the map is unchanged.
     */
    public TagInfoList get(String key, boolean create) {
        TagInfoList hi = infoMap.get(key);
        if (hi == null && create) {
            hi = new TagInfoList();
            infoMap.put(key, hi);
        }
        return hi;
    }

    public Set<Map.Entry<String, TagInfoList>> entrySet() {
        return infoMap.entrySet();
    }

    public int getLoadedCount() {
        return allData.size();
    }

    /**
     * A duplicate id replaces the earlier idToInfo entry, but allData keeps both records, so
     * getLoadedCount counts both.
     */
    protected void registerAllData(HistoricalTagInfo ti) {
        allData.add(ti);
        idToInfo.put(ti.getId(), ti);
        dataSorted = false;
    }

    public HistoricalTagInfo getInfoForId(Integer id) {
        return idToInfo.get(id);
    }

    public Set<Integer> getIdSet(String path) {
        TagInfoList info = get(path, false);
        // Returns the bucket's own id set, so ids added to that bucket later show up in the
        // returned set.
        return info == null ? null : info.getIds();
    }

    protected void maybeSortTagInfo() {
        if (!dataSorted) {
            allData.sort((HistoricalTagInfo o1, HistoricalTagInfo o2) -> {
                // completely not-retired tags should always sort LATER
                long r1 = o1.getRetiredTime() == 0 ? Long.MAX_VALUE : o1.getRetiredTime();
                long r2 = o2.getRetiredTime() == 0 ? Long.MAX_VALUE : o2.getRetiredTime();
                // Reduces the long difference to its sign instead of casting it to int; for
                // example retired 500 against not-retired gives 500 - MAX_VALUE, a negative value,
                // so -1 and the retired record comes first.
                long res = r1 - r2;
                if (res == 0) {
                    return 0;
                }
                return res < 0 ? -1 : 1;
            });
            dataSorted = true;
        }
    }

    /**
     * This returns a set of IDs for tags that might need to be "post-created-looked for". This is performed for each
     * "tag path" and any ID which is retired AFTER this time, will be returned since there might be pre-existing
     * historical values for it.
     */
    public Set<Integer> getIdsForPostQuery(long end) {
        // Only Analog_Compressed records are considered; a record qualifies if it is not retired,
        // retired at or after end, or created after end.
        Set<Integer> ret = new HashSet<>();
        maybeSortTagInfo();
        for (HistoricalTagInfo ti : allData) {
            if (ti.getQueryMode() != InterpolationMode.Analog_Compressed) {
                continue;
            }
            long tiRetired = ti.getRetiredTime() == 0 ? Long.MAX_VALUE : ti.getRetiredTime();
            // Entries created after end are added too; the list is sorted by retired time, not
            // created time, so the loop goes on past them.
            if (ti.getCreatedTime() > end || tiRetired >= end) {
                ret.add(ti.getId());
            }
        }
        return ret;
    }

    public Set<Integer> getIdsForTime(long start, long end) {
        maybeSortTagInfo();
        Set<Integer> ret = new HashSet<>();
        for (HistoricalTagInfo ti : allData) {
            long tiRetired = ti.getRetiredTime() == 0 ? Long.MAX_VALUE : ti.getRetiredTime();
            if (end == 0) {
                // an end of zero is treated as a one-ms window by using the
                // start time for both the >= and <= filtering.
                if (ti.getCreatedTime() <= start && tiRetired >= start) {
                    ret.add(ti.getId());
                }
            } else {
                // A record is kept when its lifetime overlaps the window: with start 100 and end
                // 200, created 150 and never retired is kept, while created 50 and retired 90 is
                // dropped.
                if (ti.getCreatedTime() <= end && tiRetired >= start) {
                    ret.add(ti.getId());
                }
            }
        }
        return ret;
    }

    /**
     * Non-static, so each list belongs to one HistoricalInfoMap and its add feeds that map's flat
     * list and id index.
     */
    public class TagInfoList extends ArrayList<HistoricalTagInfo> {

        private long minTime;
        private long maxTime;

        TimelineList<InterpolationMode> interpModeTimeline;
        TimelineList<Integer> scanClassTimeline;

        boolean timelinesGenerated;
        boolean tagInfoSorted;

        Set<Integer> idSet;

        public TagInfoList() {
            // Both bounds track created times only; on an empty list getMinTime returns
            // Long.MAX_VALUE and getMaxTime returns 0.
            minTime = Long.MAX_VALUE;
            maxTime = 0;
            timelinesGenerated = false;
            tagInfoSorted = false;
            idSet = new HashSet<>();
        }

        public Set<Integer> getIds() {
            return idSet;
        }

        public boolean add(HistoricalTagInfo e) {
            boolean ret = super.add(e);
            if (e.getCreatedTime() < minTime) {
                minTime = e.getCreatedTime();
            }

            if (e.getCreatedTime() > maxTime) {
                maxTime = e.getCreatedTime();
            }

            // Any addition invalidates the sort and the timelines, so they are rebuilt on next
            // use.
            timelinesGenerated = false;
            tagInfoSorted = false;
            idSet.add(e.getId());
            registerAllData(e);

            return ret;
        }

        public long getMinTime() {
            return minTime;
        }

        public long getMaxTime() {
            return maxTime;
        }

        protected void maybeSortTagInfo() {
            if (!tagInfoSorted) {
                // Uses HistoricalTagInfo's natural ordering, which is separate from the
                // retired-time order of the outer map's list.
                Collections.sort(this);
                tagInfoSorted = true;
            }
        }

        protected void createTimelines() {
            maybeSortTagInfo();
            // create a TimelineList based on each of the information items.
            interpModeTimeline = new TimelineList<>();
            scanClassTimeline = new TimelineList<>();

            for (HistoricalTagInfo ti : this) {
                long retired = ti.getRetiredTime();
                // if retired is 0 then it became "infinity"
                interpModeTimeline.add(ti.getCreatedTime(),
                        retired == 0 ? Long.MAX_VALUE : retired, ti.getQueryMode());
                scanClassTimeline.add(ti.getCreatedTime(),
                        retired == 0 ? Long.MAX_VALUE : retired, ti.getScId());
            }
            timelinesGenerated = true;
        }

        public TimelineList<InterpolationMode> getInterpolationTimeline() {
            // Built lazily and reused until the next add.
            if (!timelinesGenerated) {
                createTimelines();
            }
            return interpModeTimeline;
        }
    }
}
