// Stand-in for the gateway platform: the stored integer qualities and their quality codes.
package com.garvozo.ignition.common.sqltags.model.types;

import com.garvozo.ignition.common.model.values.QualityCode;

public enum DataQuality {
    BAD_DATA(0, QualityCode.Bad),
    STALE(8, QualityCode.Bad_Stale),
    NOT_FOUND(12, QualityCode.Bad_NotFound),
    TAG_EXEC_ERROR(16, QualityCode.Error_Exception),
    GOOD_DATA(192, QualityCode.Good);

    private final int intValue;
    private final QualityCode qualityCode;

    DataQuality(int intValue, QualityCode qualityCode) {
        this.intValue = intValue;
        this.qualityCode = qualityCode;
    }

    public int getIntValue() {
        return intValue;
    }

    public QualityCode getQualityCode() {
        return qualityCode;
    }

    /** The quality stored as value; unknown values from 192 up are good data, others bad data. */
    public static DataQuality getQualityFor(int value) {
        for (DataQuality q : values()) {
            if (q.intValue == value) {
                return q;
            }
        }
        return value >= GOOD_DATA.intValue ? GOOD_DATA : BAD_DATA;
    }

    /** The quality with the same code; otherwise good data for good codes, bad data for the rest. */
    public static DataQuality getQualityFor(QualityCode code) {
        for (DataQuality q : values()) {
            if (q.qualityCode.equals(code)) {
                return q;
            }
        }
        return code != null && code.isGood() ? GOOD_DATA : BAD_DATA;
    }
}
