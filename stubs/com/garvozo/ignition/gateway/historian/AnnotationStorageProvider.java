// Stand-in for the gateway platform: something that stores annotations.
package com.garvozo.ignition.gateway.historian;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;

import java.util.List;

public interface AnnotationStorageProvider {

    /** Stores (inserts, updates or deletes) the annotations; one result per annotation, in order. */
    List<QualifiedValue> storeAnnotations(List<Annotation> annotations);
}
