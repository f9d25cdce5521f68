/*
 * Keeps one owner object with its cleanup action. Binding a new owner first runs the previous
 * owner's cleanup. Work runs only for the current owner, and all three methods share one lock.
 */
package ru.zalbetix.mobile;

import java.util.function.BooleanSupplier;

/** Ensures that codec workers have one owner at a time. */
final class AvcWorkerLease {
    /** Current owner of the worker, or null after release. */
    private Object owner;
    /** Cleanup for the current owner. */
    private Runnable withdraw;

    synchronized void bind(Object candidate, Runnable cleanup) {
        if (candidate == null || cleanup == null) throw new IllegalArgumentException("Missing codec owner");
        if (owner != null) release(owner);
        owner = candidate;
        withdraw = cleanup;
    }

    synchronized boolean activate(Object candidate, BooleanSupplier work) {
        if (candidate != owner) return false;
        return work.getAsBoolean();
    }

    synchronized void release(Object candidate) {
        // Stale or repeated releases do nothing; both fields are cleared before cleanup runs, so
        // each bind's cleanup runs at most once.
        if (candidate != owner || owner == null) return;
        Runnable cleanup = withdraw;
        owner = null;
        withdraw = null;
        cleanup.run();
    }
}
