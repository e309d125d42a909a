// Stand-in for the gateway platform: the redundancy state of this gateway.
package com.garvozo.ignition.gateway.redundancy.types;

public class RedundancyState {
    private final ActivityLevel activityLevel;

    public RedundancyState(ActivityLevel activityLevel) {
        this.activityLevel = activityLevel;
    }

    public ActivityLevel getActivityLevel() {
        return activityLevel;
    }
}
