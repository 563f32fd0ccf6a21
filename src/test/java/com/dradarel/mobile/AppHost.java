package com.dradarel.mobile;

import android.os.AsyncTask;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** Starts the app from its manifest, as Android does, and reads the events that JS received. */
final class AppHost {

    /** Returns once the configuration request that MTCardReader started at creation has finished. */
    static ReactApplicationContext start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CountDownLatch configured = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(configured::countDown);
        configured.await();
        return ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager()
                .getCurrentReactContext();
    }

    /** The data of each event of that name, in order. */
    static List<Map<String, Object>> events(ReactApplicationContext js, String name) {
        List<Map<String, Object>> found = new ArrayList<>();
        synchronized (js.events) {
            for (Map.Entry<String, Object> event : js.events) {
                if (event.getKey().equals(name)) {
                    found.add(((WritableMap) event.getValue()).toHashMap());
                }
            }
        }
        return found;
    }

    static Map<String, Object> last(ReactApplicationContext js, String name) {
        List<Map<String, Object>> found = events(js, name);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }
}
