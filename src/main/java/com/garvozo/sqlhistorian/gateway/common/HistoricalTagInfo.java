/*
 * Holds one historical tag record as a mutable bean: id, path, interpolation mode, data type,
 * scid, provider id, and created and retired timestamps, each set through its own setter.
 * compareTo sorts records by id, then by creation time, and toString prints every field except the
 * tag path.
 */
package com.garvozo.sqlhistorian.gateway.common;

import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

import java.util.Objects;

public class HistoricalTagInfo implements Comparable<HistoricalTagInfo> {

    private Integer id;
    private String tagPath;
    private InterpolationMode queryMode;
    private DataTypeClass dType;
    private Integer scid;
    private Integer providerId;
    private Long createdTime;
    /**
     * Stays null until setRetiredTime is called, and toString then prints "retired=null".
     */
    private Long retiredTime = null;

    public Integer getId() {

        return id;
    }

    public void setId(Integer id) {

        this.id = id;
    }

    public void setProviderId(Integer providerId) {

        this.providerId = providerId;
    }

    public Integer getProviderId() {

        return providerId;
    }

    public String getTagPath() {

        return tagPath;
    }

    public void setTagPath(String tagPath) {

        this.tagPath = tagPath;
    }

    public InterpolationMode getQueryMode() {

        return queryMode;
    }

    public void setQueryMode(InterpolationMode queryMode) {

        this.queryMode = queryMode;
    }

    public DataTypeClass getDType() {

        return dType;
    }

    public void setDType(DataTypeClass dType) {

        this.dType = dType;
    }

    public Integer getScId() {

        return scid;
    }

    public void setScId(Integer scid) {

        this.scid = scid;
    }

    public Long getCreatedTime() {

        return createdTime;
    }

    public void setCreatedTime(Long createdTime) {

        this.createdTime = createdTime;
    }

    public Long getRetiredTime() {

        return retiredTime;
    }

    public void setRetiredTime(Long retiredTime) {

        this.retiredTime = retiredTime;
    }

    /**
     * Sorts by id first, so ids 5 and 7 give a negative result and 5 comes first. Only equal ids
     * fall through to the created-time tie-break, where 1000 against 2000 is also negative.
     */
    @Override
    public int compareTo(HistoricalTagInfo o) {

        // Objects.equals lets two null ids count as equal, but if only one id is null, the
        // subtraction unboxes it and throws NullPointerException.
        if (!Objects.equals(o.getId(), getId())) {
            return getId() - o.getId();
        } else {
            // Long.compare unboxes both created times, so records with equal ids must both have a
            // creation time set.
            return Long.compare(getCreatedTime(), o.getCreatedTime());
        }
    }

    @Override
    public String toString() {

        // The %d slots accept a null Integer and print "null".
        return String.format("{id=%d, scid=%d, provid=%d, mode=%s, datatype=%s, created=%s, retired=%s}",
            getId(),
            getScId(),
            getProviderId(),
            getQueryMode(),
            getDType(),
            getCreatedTime(),
            getRetiredTime());
    }
}
