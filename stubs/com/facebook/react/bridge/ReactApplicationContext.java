// Stand-in for React Native's ReactApplicationContext, which also does the host's part that the
// JS engine does in the real app: it keeps the native modules by name, plays a JS call of a
// module's @ReactMethod by name, and prints each event emitted to JS on one line while keeping it
// for a test to read.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {

    private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
    /** Each event emitted to JS, in order: its name and its data. */
    public final List<Map.Entry<String, Object>> events = Collections.synchronizedList(new ArrayList<>());

    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) -> {
        System.out.println(eventName + " " + data);
        events.add(new SimpleEntry<>(eventName, data));
    };

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(emitter);
    }

    public void addNativeModules(List<NativeModule> modules) {
        for (NativeModule module : modules) {
            nativeModules.put(module.getName(), module);
        }
    }

    public NativeModule getNativeModule(String moduleName) {
        return nativeModules.get(moduleName);
    }

    public List<String> getNativeModuleNames() {
        return new ArrayList<>(nativeModules.keySet());
    }

    /** Plays a JS call, such as NativeModules.IDTCardReader.connect("name"), on this thread. */
    public void callMethod(String moduleName, String methodName, Object... args) {
        NativeModule module = nativeModules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No native module " + moduleName);
        }
        for (Method method : module.getClass().getDeclaredMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)
                    && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    method.invoke(module, args);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause());
                }
                return;
            }
        }
        throw new IllegalArgumentException("No @ReactMethod " + moduleName + "." + methodName);
    }
}
