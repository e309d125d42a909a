// Stand-in for the gateway platform: stored data that can be retried value by value, with GOOD/BAD marks.
package com.garvozo.ignition.gateway.storeforward.data;

/**
 * Data whose values are stored one by one when retry is enabled; each value is marked GOOD or BAD.
 *
 * @param <V> the type of the values that are marked
 */
public interface RetryPersistentData<V> {

    /** Outcome of storing one value. */
    enum DataState { GOOD, BAD }

    /** OFF: stored as a whole; ENABLED: stored value by value; ATTEMPTED: a value-by-value store has run. */
    enum RetryState { OFF, ENABLED, ATTEMPTED }

    /** True unless the retry state is OFF. */
    boolean retryEnabled();

    RetryState getRetry();

    void setRetry(RetryState state);

    void markAs(V value, DataState state);

    void markAll(DataState state);

    /** The mark of a value, null when it has none. */
    DataState getState(V value);

    void setFailureReason(Throwable reason);

    Throwable getFailureReason();
}
