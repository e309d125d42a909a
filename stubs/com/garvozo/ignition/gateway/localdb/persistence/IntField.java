// Stand-in for the gateway platform: a record field holding an int value.
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;

public class IntField extends SFieldScalar<Integer> {

    public IntField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        super(name, flags);
        meta.addField(this);
    }

    public IntField setDefault(Integer value) {
        defaultValue(value);
        return this;
    }
}
