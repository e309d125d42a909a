// Stand-in for the gateway platform: how active this gateway is in a redundant pair.
package com.garvozo.ignition.gateway.redundancy.types;

public enum ActivityLevel {
    Undecided, Cold, Warm, Active
}
