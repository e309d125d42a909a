// Stand-in for the gateway platform: runs tasks once or on a schedule on daemon threads.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ExecutionManager {
    /** Time between the end of one run of a registered task and the start of the next. */
    private static final long PERIOD_MS = 60_000L;

    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build(ExecutionManager.class);

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "gateway-execution");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, ScheduledFuture<?>> registered = new ConcurrentHashMap<>();

    public void executeOnce(Runnable task) {
        executor.execute(task);
    }

    /** Runs the task now and then every {@link #PERIOD_MS}, replacing a task registered under the same names. */
    public void register(String owner, String name, Runnable task) {
        ScheduledFuture<?> future = executor.scheduleWithFixedDelay(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error(String.format("Error running task '%s/%s'.", owner, name), e);
            }
        }, 0L, PERIOD_MS, TimeUnit.MILLISECONDS);
        ScheduledFuture<?> old = registered.put(owner + "/" + name, future);
        if (old != null) {
            old.cancel(false);
        }
    }

    public void unRegister(String owner, String name) {
        ScheduledFuture<?> future = registered.remove(owner + "/" + name);
        if (future != null) {
            future.cancel(false);
        }
    }
}
