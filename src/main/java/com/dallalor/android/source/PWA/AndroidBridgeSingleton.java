package com.dallalor.android.source.PWA;

/**
 * Singleton holding the shared AndroidBridge instance
 */
public final class AndroidBridgeSingleton {
    // Volatile is needed so that multiple threads can reference the instance variable correctly
    private volatile static AndroidBridgeSingleton instance;
    private AndroidBridge androidBridge;

    private AndroidBridgeSingleton() {
    }

    /**
     * Double-checked locking: only the first caller to get the lock creates the instance. Later
     * calls skip the lock.
     */
    public static AndroidBridgeSingleton getInstance() {
        // Check for the first time
        if (instance == null) {
            // Check for the second time.
            synchronized (AndroidBridgeSingleton.class) {
                if (instance == null) {
                    instance = new AndroidBridgeSingleton();
                }
            }
        }

        return instance;
    }

    /**
     * Returns null until setAndroidBridge has been called.
     */
    public AndroidBridge getAndroidBridge() {
        return androidBridge;
    }

    public void setAndroidBridge( AndroidBridge androidBridge ) {
        this.androidBridge = androidBridge;
    }
}
