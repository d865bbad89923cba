package com.belronor.android.framework.utils.instantiation;

import java.util.ArrayDeque;

/**
 * Stand-in for the map SDK's InstancesPool: hands out reusable instances, thread-safe. It keeps at
 * most its size of returned instances.
 */
public final class InstancesPool<T> {

    private final int mSize;
    private final InstancesPoolDelegate<T> mDelegate;
    private final ArrayDeque<T> mFreeInstances = new ArrayDeque<>();

    InstancesPool(int size, InstancesPoolDelegate<T> delegate) {
        mSize = size;
        mDelegate = delegate;
    }

    /**
     * A returned instance when there is one, else a new one.
     */
    public synchronized T takeInstance() {
        final T instance = mFreeInstances.poll();
        return instance != null ? instance : mDelegate.createInstance();
    }

    /**
     * Resets instance to its initial state and keeps it for the next take.
     */
    public synchronized void notifyInstanceNotInUse(T instance) {
        mDelegate.restoreInstanceInitialState(instance);
        if (mFreeInstances.size() < mSize) {
            mFreeInstances.push(instance);
        }
    }
}
