/*
 * Builds a future-chain step that passes its input through unchanged, but no sooner than a given
 * number of milliseconds after the step was created.
 */
package com.obtazo.nemo.util;

import com.obtazo.future.Function;
import com.obtazo.future.FunctionWait;
import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;

public class MoreFutures {
    public static <T> FunctionWait<T, T> delayAtLeast(final long duration) {
        // The clock starts when delayAtLeast is called, not when the returned function runs.
        final long begin = System.currentTimeMillis();

        return new DelayAtLeast<T>(begin, duration);
    }

    public static interface Supplier<R> {
        R supply();
    }

    private static class DelayAtLeast<T> implements FunctionWait<T, T> {
        private final long begin;
        private final long duration;

        public DelayAtLeast(long begin, long duration) {
            this.begin = begin;
            this.duration = duration;
        }

        @Override
        public IFuture<T> run(final T input) {
            long delta = System.currentTimeMillis() - begin;
            // Example: duration 500 and a run 200 ms after creation gives a 300 ms delay before
            // the input comes back; a negative delta, as after a clock change, or one already past
            // the duration returns the input at once.
            if (delta >= 0 && delta < duration) {
                return Futures.delayed(duration - delta).map(new Function<Void, T>() {
                    @Override
                    public T run(Void handle) {
                        return input;
                    }
                });
            } else {
                return Futures.value(input);
            }
        }
    }
}
