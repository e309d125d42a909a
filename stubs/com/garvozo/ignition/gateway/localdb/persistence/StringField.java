// Stand-in for the gateway platform: a record field holding a text value.
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;

public class StringField extends SFieldScalar<String> {

    public StringField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        super(name, flags);
        meta.addField(this);
    }

    public StringField setDefault(String value) {
        defaultValue(value);
        return this;
    }
}
