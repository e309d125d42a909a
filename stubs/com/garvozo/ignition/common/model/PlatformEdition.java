// Stand-in for the gateway platform: the Edge edition, selected by a system property.
package com.garvozo.ignition.common.model;

public enum PlatformEdition {
    EDGE("%s is not available on the Edge edition.");

    /** System property naming the edition; "edge" means the gateway runs as EDGE. */
    public static final String PROPERTY = "gateway.edition";

    private final String warningMessageTemplate;

    PlatformEdition(String warningMessageTemplate) {
        this.warningMessageTemplate = warningMessageTemplate;
    }

    /** A format with one {@code %s} for the name of the feature that is left out. */
    public String getWarningMessageTemplate() {
        return warningMessageTemplate;
    }

    public static boolean isEdge() {
        return "edge".equalsIgnoreCase(System.getProperty(PROPERTY));
    }
}
