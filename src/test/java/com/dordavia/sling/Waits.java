package com.dordavia.sling;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Lets the main looper run the stand-ins' answers until a condition holds. */
public final class Waits {

    private Waits() {
    }

    /** Every 25 ms runs the main looper, its clock moved on by step, until done holds; fails after 400 rounds. */
    public static void until(BooleanSupplier done, Duration step) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(step);
        }
        assertTrue(done.getAsBoolean());
    }
}
