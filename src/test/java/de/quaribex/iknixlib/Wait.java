/*
 * Polls a condition until it holds, running the Robolectric main looper between checks so that
 * work posted from other threads gets done, then sleeping 20 ms. On timeout it throws an
 * AssertionError naming what was awaited. The description is a Supplier so it is built only on
 * failure and can show current values; the two shorter overloads wait 10 s.
 */
package de.quaribex.iknixlib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Bounded wait for work done on other threads: runs the main looper between checks.
 */
public final class Wait {

    public static void until(String what, BooleanSupplier condition) {
        until(() -> what, condition, 10);
    }

    public static void until(Supplier<String> what, BooleanSupplier condition) {
        until(what, condition, 10);
    }

    public static void until(Supplier<String> what, BooleanSupplier condition, int seconds) {
        // The long literal keeps the product from overflowing int for large second counts.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what.get());
            }
            // Runs the tasks queued on the main looper, which would otherwise stay queued while
            // the test thread waits.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure rather than a checked exception.
                throw new AssertionError(e);
            }
        }
    }
}
