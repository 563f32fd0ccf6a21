// Stand-in for React Native's DeviceEventManagerModule: its emitter interface, which the stand-in
// ReactApplicationContext hands out.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
