// Stand-in for the reader SDK's ReaderInfo: the reader types that the app and WorldPay name.
package com.zallatia.device;

public class ReaderInfo {
    public enum DEVICE_TYPE {
        DEVICE_VP3300_BT,
        DEVICE_NEO2_BT,
        DEVICE_NEO2_USB
    }
}
