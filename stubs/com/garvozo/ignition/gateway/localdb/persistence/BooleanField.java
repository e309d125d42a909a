// Stand-in for the gateway platform: a record field holding a true/false value.
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;

public class BooleanField extends SFieldScalar<Boolean> {

    public BooleanField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        super(name, flags);
        meta.addField(this);
    }

    public BooleanField setDefault(Boolean value) {
        defaultValue(value);
        return this;
    }
}
