// Stand-in for the gateway platform: a record field holding a long value.
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;

public class LongField extends SFieldScalar<Long> {

    public LongField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        super(name, flags);
        meta.addField(this);
    }

    public LongField setDefault(Long value) {
        defaultValue(value);
        return this;
    }
}
