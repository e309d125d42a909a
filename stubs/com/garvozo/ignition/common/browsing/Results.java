// Stand-in for the gateway platform: the answer of a browse, its entries or a bad quality.
package com.garvozo.ignition.common.browsing;

import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.List;

public class Results<R> {
    private final List<R> results;
    private final QualityCode resultQuality;

    public Results(List<R> results) {
        this.results = results;
        this.resultQuality = QualityCode.Good;
    }

    /** A browse that failed: no entries, and the quality tells why. */
    public Results(QualityCode resultQuality) {
        this.results = List.of();
        this.resultQuality = resultQuality;
    }

    public List<R> getResults() {
        return results;
    }

    public QualityCode getResultQuality() {
        return resultQuality;
    }
}
