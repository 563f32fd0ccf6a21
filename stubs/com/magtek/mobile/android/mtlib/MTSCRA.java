// Stand-in for the MagTek SDK's MTSCRA, a uDynamo audio-jack swipe reader: no device is behind it.
// Its state comes from the calls it receives; what is physical is set by an example or test: the
// battery level and a card swiped through the reader that is open. As the SDK does, it sends the
// state message (what 0) and the card data message (what 2) to the handler it was given. A stand-in
// does no cryptography, so what a real reader encrypts (tracks, MagnePrint, session ID, KSN) comes
// back as its own plain values.
package com.magtek.mobile.android.mtlib;

import android.content.Context;
import android.os.Handler;

public class MTSCRA {

    /** Physical: the battery level in percent. */
    public static long batteryLevel = 90;
    private static MTSCRA openReader;

    private final Handler handler;
    private String configuration;
    private MTConnectionType connectionType;
    private int swipes;
    private String track1 = "";
    private String track2 = "";

    public MTSCRA(Context context, Handler handler) {
        this.handler = handler;
    }

    public void setDeviceConfiguration(String configuration) {
        this.configuration = configuration;
    }

    public void setConnectionType(MTConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    /** An audio reader opens only with an audio configuration for the phone. */
    public void openDevice() {
        if (connectionType == MTConnectionType.Audio && configuration != null) {
            openReader = this;
        }
        handler.obtainMessage(0).sendToTarget();
    }

    public void closeDevice() {
        if (openReader == this) {
            openReader = null;
        }
        handler.obtainMessage(0).sendToTarget();
    }

    public boolean isDeviceConnected() {
        return openReader == this;
    }

    public long getBatteryLevel() {
        return isDeviceConnected() ? batteryLevel : 0;
    }

    /**
     * Physical: a card swiped through the open reader, with its tracks as read, such as
     * "%B4111111111111111^DOE/JOHN^2512101?" and ";4111111111111111=2512101?".
     */
    public static void swipe(String track1, String track2) {
        MTSCRA reader = openReader;
        if (reader != null) {
            reader.track1 = track1;
            reader.track2 = track2;
            reader.swipes++;
            reader.handler.obtainMessage(2).sendToTarget();
        }
    }

    /** A track's fields, without its start and end sentinels. */
    private static String[] fields(String track, String separator) {
        return track.replaceAll("^[%;]|\\?$", "").split(separator, -1);
    }

    private String pan() {
        return fields(track2, "=")[0];
    }

    public String getCardPAN() {
        String pan = pan();
        if (pan.length() < 10) {
            return pan;
        }
        return pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll(".", "*") + pan.substring(pan.length() - 4);
    }

    /** YYMM, as the track gives it. */
    public String getCardExpDate() {
        String[] fields = fields(track2, "=");
        return fields.length > 1 && fields[1].length() >= 4 ? fields[1].substring(0, 4) : "";
    }

    public String getCardName() {
        String[] fields = fields(track1, "\\^");
        return fields.length > 1 ? fields[1].trim() : "";
    }

    /** Both tracks with the PAN's middle digits masked. */
    public String getMaskedTracks() {
        String pan = pan();
        if (pan.isEmpty()) {
            return track1 + track2;
        }
        return (track1 + track2).replace(pan, getCardPAN());
    }

    /** Two digits a track: 00 read, 01 empty. */
    public String getTrackDecodeStatus() {
        return (track1.isEmpty() ? "01" : "00") + (track2.isEmpty() ? "01" : "00") + "01";
    }

    /** The stand-in encrypts nothing: each track's and the MagnePrint's status is plain. */
    public String getEncryptionStatus() {
        return "0000";
    }

    public String getTrack1() {
        return track1;
    }

    public String getTrack2() {
        return track2;
    }

    public String getTrack3() {
        return "";
    }

    /** A stand-in reads no magnetic fingerprint. */
    public String getMagnePrintStatus() {
        return "00000001";
    }

    public String getMagnePrint() {
        return "";
    }

    public String getDeviceSerial() {
        return "B0000001";
    }

    public String getSessionID() {
        return String.format("%016X", swipes);
    }

    public String getKSN() {
        return getDeviceSerial() + String.format("%012X", swipes);
    }
}
