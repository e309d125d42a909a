// Stand-in for the gateway platform: a record field holding a constant of enum E.
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;

public class EnumField<E extends Enum<E>> extends SFieldScalar<E> {

    public EnumField(RecordMeta<?> meta, String name, Class<E> enumType, SFieldFlags... flags) {
        super(name, flags);
        meta.addField(this);
    }

    public EnumField<E> setDefault(E value) {
        defaultValue(value);
        return this;
    }
}
