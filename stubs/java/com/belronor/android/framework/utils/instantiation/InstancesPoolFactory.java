package com.belronor.android.framework.utils.instantiation;

/**
 * Stand-in for the map SDK's InstancesPoolFactory.
 */
public final class InstancesPoolFactory {

    private InstancesPoolFactory() {
    }

    public static <T> InstancesPool<T> createInstancesPool(int size, InstancesPoolDelegate<T> delegate) {
        return new InstancesPool<>(size, delegate);
    }
}
