// Stand-in for the gateway platform: the status a historian profile reports (state and message).
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.i18n.LocalizedString;

public class ProfileStatus {
    public static final ProfileStatus RUNNING = new ProfileStatus(State.Running, null);

    private final State state;
    private final LocalizedString message;

    public ProfileStatus(State state, LocalizedString message) {
        this.state = state;
        this.message = message;
    }

    public State getState() {
        return state;
    }

    /** The message explaining the state; null for RUNNING. */
    public LocalizedString getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message == null ? state.name() : state + ": " + message;
    }

    public enum State {
        Running,
        Errored
    }
}
