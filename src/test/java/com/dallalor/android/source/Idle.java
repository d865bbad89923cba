package com.dallalor.android.source;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Tests only: lets the main looper, AsyncTasks and the app's threads run until a condition holds. */
final class Idle {
    private Idle() {
    }

    /** Runs the main looper (the clock moved on by stepMs, 0 = just idle) and sleeps 10 ms, until cond holds. */
    static boolean until(BooleanSupplier cond, long stepMs, long timeoutMs) {
        for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; ) {
            if (stepMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            else shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
