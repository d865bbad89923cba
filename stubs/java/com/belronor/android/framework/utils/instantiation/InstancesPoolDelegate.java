package com.belronor.android.framework.utils.instantiation;

/**
 * Stand-in for the map SDK's InstancesPoolDelegate: makes and resets the instances of one pool.
 */
public interface InstancesPoolDelegate<T> {

    T createInstance();

    String getInstancesPoolName();

    void restoreInstanceInitialState(T instance);
}
