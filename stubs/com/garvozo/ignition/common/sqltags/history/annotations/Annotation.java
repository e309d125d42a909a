// Stand-in for the gateway platform: an annotation on a tag's history (a typed note over a time range).
package com.garvozo.ignition.common.sqltags.history.annotations;

import com.garvozo.ignition.common.QualifiedPath;

import java.util.Date;

/**
 * Built with {@link #newBuilder()}. The storage id is the id the historian keeps it under (a
 * UUID text), null before it is first stored. The updated and deleted flags ask the historian to
 * update or delete the stored annotation with that id.
 */
public class Annotation {
    private QualifiedPath path;
    private String storageId;
    private String type;
    private String data;
    private Date rangeStart;
    private Date rangeEnd;
    private boolean updated;
    private boolean deleted;

    public static Builder newBuilder() {
        return new Builder();
    }

    public QualifiedPath getPath() {
        return path;
    }

    public void updatePath(QualifiedPath path) {
        this.path = path;
    }

    public boolean hasStorageId() {
        return storageId != null;
    }

    public String getStorageId() {
        return storageId;
    }

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public Date getRangeStart() {
        return rangeStart;
    }

    /** Null for an annotation without an end. */
    public Date getRangeEnd() {
        return rangeEnd;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public String toString() {
        return String.format("Annotation[path=%s, id=%s, type=%s, start=%s, end=%s, data=%s%s%s]",
                path, storageId, type, rangeStart == null ? null : rangeStart.getTime(),
                rangeEnd == null ? null : rangeEnd.getTime(), data,
                updated ? ", updated" : "", deleted ? ", deleted" : "");
    }

    public static class Builder {
        private final Annotation annotation = new Annotation();

        public Builder path(QualifiedPath path) {
            annotation.path = path;
            return this;
        }

        public Builder storageId(String storageId) {
            annotation.storageId = storageId;
            return this;
        }

        public Builder type(String type) {
            annotation.type = type;
            return this;
        }

        public Builder data(String data) {
            annotation.data = data;
            return this;
        }

        public Builder start(Date start) {
            annotation.rangeStart = start;
            return this;
        }

        public Builder end(Date end) {
            annotation.rangeEnd = end;
            return this;
        }

        public Annotation build() {
            return annotation;
        }
    }
}
