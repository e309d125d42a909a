// Stand-in for the gateway platform: a tag group history set holding its values and their retry marks.
package com.garvozo.ignition.gateway.sqltags.model;

import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.history.TagGroupHistorySet;

import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class BasicTagGroupHistorySet implements TagGroupHistorySet {
    private final String providerName;
    private final String tagGroupName;
    private final int executionRate;
    private final Date executionTime;
    private String gatewayName;
    private final List<HistoricalTagValue> values = new ArrayList<>();

    private RetryState retry = RetryState.OFF;
    private final Map<HistoricalTagValue, DataState> marks = new IdentityHashMap<>();
    private Throwable failureReason;

    public BasicTagGroupHistorySet(String providerName, String tagGroupName, int executionRate, Date executionTime) {
        this.providerName = providerName;
        this.tagGroupName = tagGroupName;
        this.executionRate = executionRate;
        this.executionTime = executionTime;
    }

    public void setGatewayName(String gatewayName) {
        this.gatewayName = gatewayName;
    }

    public void add(HistoricalTagValue value) {
        values.add(value);
    }

    public boolean removeIf(Predicate<? super HistoricalTagValue> filter) {
        return values.removeIf(filter);
    }

    @Override
    public String getGatewayName() {
        return gatewayName;
    }

    @Override
    public String getProviderName() {
        return providerName;
    }

    @Override
    public String getTagGroupName() {
        return tagGroupName;
    }

    @Override
    public int getExecutionRate() {
        return executionRate;
    }

    @Override
    public Date getExecutionTime() {
        return executionTime;
    }

    @Override
    public int getDataCount() {
        return values.size();
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public Iterator<HistoricalTagValue> iterator() {
        return values.iterator();
    }

    @Override
    public boolean retryEnabled() {
        return retry != RetryState.OFF;
    }

    @Override
    public RetryState getRetry() {
        return retry;
    }

    @Override
    public void setRetry(RetryState state) {
        this.retry = state;
    }

    @Override
    public synchronized void markAs(HistoricalTagValue value, DataState state) {
        marks.put(value, state);
    }

    @Override
    public synchronized void markAll(DataState state) {
        values.forEach(v -> marks.put(v, state));
    }

    @Override
    public synchronized DataState getState(HistoricalTagValue value) {
        return marks.get(value);
    }

    @Override
    public void setFailureReason(Throwable reason) {
        this.failureReason = reason;
    }

    @Override
    public Throwable getFailureReason() {
        return failureReason;
    }

    @Override
    public String toString() {
        return String.format("%s/%s@%d: %d values", providerName, tagGroupName,
                executionTime == null ? 0L : executionTime.getTime(), values.size());
    }
}
