// Stand-in for the gateway platform: annotations handed to a history sink for storage.
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;

import java.util.ArrayList;
import java.util.Collection;

public class AnnotationPersistentData extends ArrayList<Annotation> implements TagHistoryData {

    public AnnotationPersistentData(Collection<? extends Annotation> annotations) {
        super(annotations);
    }
}
