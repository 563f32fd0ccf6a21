// Stand-in for the MagTek SDK's configuration client. The configuration web service can't be had,
// so no network call is made: the audio configuration is built from the phone's description.
package com.magtek.mobile.android.mtlib.config;

import java.util.Map;

public class MTSCRAConfig {

    private final String version;

    public MTSCRAConfig(String version) {
        this.version = version;
    }

    public String getConfigurationXML(String user, String password, int type, SCRAConfigurationDeviceInfo deviceInfo,
                                      String url, int timeout) {
        StringBuilder xml = new StringBuilder("<Configuration Version=\"" + version + "\">");
        for (Map.Entry<Integer, String> property : deviceInfo.properties.entrySet()) {
            xml.append("<Property Id=\"").append(property.getKey()).append("\">").append(property.getValue()).append("</Property>");
        }
        return xml.append("</Configuration>").toString();
    }
}
