// Stand-in for the MagTek SDK's phone description, sent to the configuration service.
package com.magtek.mobile.android.mtlib.config;

import java.util.Map;
import java.util.TreeMap;

public class SCRAConfigurationDeviceInfo {

    final Map<Integer, String> properties = new TreeMap<>();

    public void setProperty(int property, String value) {
        properties.put(property, value);
    }
}
