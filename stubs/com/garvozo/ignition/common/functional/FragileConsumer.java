// Stand-in for the gateway platform: a consumer that may throw, for use where a Consumer is expected.
package com.garvozo.ignition.common.functional;

import java.util.function.Consumer;

@FunctionalInterface
public interface FragileConsumer<T> {

    void accept(T t) throws Exception;

    /** Gives a Consumer that rethrows unchecked exceptions as they are and wraps checked ones. */
    static <T> Consumer<T> wrap(FragileConsumer<T> consumer) {
        return t -> {
            try {
                consumer.accept(t);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }
}
