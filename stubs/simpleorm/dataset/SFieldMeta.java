// Stand-in for the gateway platform: a named field of a persistent record type.
package simpleorm.dataset;

import java.util.EnumSet;
import java.util.Set;

public abstract class SFieldMeta {
    private final String fieldName;
    private final Set<SFieldFlags> flags = EnumSet.noneOf(SFieldFlags.class);

    protected SFieldMeta(String fieldName, SFieldFlags... flags) {
        this.fieldName = fieldName;
        this.flags.addAll(Set.of(flags));
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean hasFlag(SFieldFlags flag) {
        return flags.contains(flag);
    }

    @Override
    public String toString() {
        return fieldName;
    }
}
