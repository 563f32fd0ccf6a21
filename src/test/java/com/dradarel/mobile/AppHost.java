package com.dradarel.mobile;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Starts the app from its manifest, as Android does, and reads the events that JS received. */
final class AppHost {

    static ReactApplicationContext start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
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
