/*
 * value and error subscribe and then poll through until, which fails the test after ten seconds.
 */
package com.tapsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tds.common.reactor.Observable;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Waits for the modules' background work, running the main looper meanwhile. */
public final class Await {

    private Await() {
    }

    public static void until(BooleanSupplier condition) throws InterruptedException {
        // Each poll idles the looper and then sleeps 10 ms, so a condition that never holds is
        // checked roughly a thousand times before the timeout.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A final idle runs whatever was posted as the condition turned true, such as queued
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T> T value(Observable<T> observable) throws InterruptedException {
        AtomicReference<T> value = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        observable.subscribe(value::set, error::set);
        // A null value looks the same as no value yet, so an Observable that emits null waits
        // until the timeout.
        until(() -> value.get() != null || error.get() != null);
        if (error.get() != null) {
            throw new AssertionError("failed", error.get());
        }
        return value.get();
    }

    public static Throwable error(Observable<?> observable) throws InterruptedException {
        AtomicReference<Throwable> error = new AtomicReference<>();
        observable.subscribe(value -> { }, error::set);
        until(() -> error.get() != null);
        return error.get();
    }
}
