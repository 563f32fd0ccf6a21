// Stand-in for React Native's ReactInstanceManager. As React Native does, it builds the
// ReactApplicationContext and the packages' native modules on a background thread that has no
// Looper.
package com.facebook.react;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public class ReactInstanceManager {

    private final Context context;
    private final List<ReactPackage> packages;
    private volatile ReactApplicationContext currentReactContext;

    ReactInstanceManager(Context context, List<ReactPackage> packages) {
        this.context = context;
        this.packages = packages;
    }

    /** Builds the context on a new thread and waits for it, so a failure shows at start. */
    public void createReactContextInBackground() {
        RuntimeException[] failure = new RuntimeException[1];
        Thread thread = new Thread(() -> {
            try {
                ReactApplicationContext reactContext = new ReactApplicationContext(context);
                for (ReactPackage reactPackage : packages) {
                    reactContext.addNativeModules(reactPackage.createNativeModules(reactContext));
                }
                currentReactContext = reactContext;
            } catch (RuntimeException e) {
                failure[0] = e;
            }
        }, "create_react_context");
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    public ReactApplicationContext getCurrentReactContext() {
        return currentReactContext;
    }
}
