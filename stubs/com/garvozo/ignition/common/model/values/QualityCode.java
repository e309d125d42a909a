// Stand-in for the gateway platform: quality codes of values; codes below 100 are good.
package com.garvozo.ignition.common.model.values;

import java.util.Date;

public final class QualityCode {
    public static final QualityCode Good = new QualityCode(0, "Good", null);
    public static final QualityCode Good_Provisional = new QualityCode(1, "Good_Provisional", null);
    public static final QualityCode Bad = new QualityCode(100, "Bad", null);
    public static final QualityCode Bad_Stale = new QualityCode(101, "Bad_Stale", null);
    public static final QualityCode Bad_NotFound = new QualityCode(102, "Bad_NotFound", null);
    public static final QualityCode Bad_Unsupported = new QualityCode(103, "Bad_Unsupported", null);
    public static final QualityCode Bad_Failure = new QualityCode(104, "Bad_Failure", null);
    public static final QualityCode Bad_AggregateNotFound = new QualityCode(105, "Bad_AggregateNotFound", null);
    public static final QualityCode Error_Exception = new QualityCode(200, "Error_Exception", null);

    private final int code;
    private final String name;
    private final String diagnosticMessage;

    private QualityCode(int code, String name, String diagnosticMessage) {
        this.code = code;
        this.name = name;
        this.diagnosticMessage = diagnosticMessage;
    }

    /** The same code carrying a diagnostic message. */
    public QualityCode derive(String message) {
        return new QualityCode(code, name, message);
    }

    /** A value of null with this quality, stamped now. */
    public QualifiedValue toValue() {
        return new BasicQualifiedValue(null, this, new Date());
    }

    public boolean isGood() {
        return code < 100;
    }

    public int getCode() {
        return code;
    }

    public String getDiagnosticMessage() {
        return diagnosticMessage;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QualityCode q && q.code == code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return diagnosticMessage == null ? name : name + "(\"" + diagnosticMessage + "\")";
    }
}
