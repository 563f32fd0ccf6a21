// Stand-in for the reader SDK's VP3300 Bluetooth reader (see IDT_Device): no radio is behind it.
// A search finds a reader when the name asked for is the one that the physical reader, set by an
// example or test, advertises.
package com.zallatia.device;

import android.content.Context;

public class IDT_VP3300 extends IDT_Device {

    /** Physical: the name that the reader in range advertises. */
    public static String advertisedName = "IDTECH-VP3300";

    private boolean released;

    public IDT_VP3300(OnReceiverListener listener, Context context) {
        super(listener);
        this.deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT;
    }

    public boolean device_enableBLESearch(ReaderInfo.DEVICE_TYPE type, String friendlyName, long timeout) {
        if (released) {
            return false;
        }
        deviceType = type;
        if (advertisedName.equals(friendlyName) && !connected) {
            connected = true;
            m_recListener.deviceConnected();
        }
        return true;
    }

    public void device_disconnectBLE() {
        if (connected) {
            connected = false;
            transactionPending = false;
            m_recListener.deviceDisconnected();
        }
    }

    /** Lets the reader go; a released reader is no longer connected and searches no more. */
    public void release() {
        released = true;
        connected = false;
        transactionPending = false;
    }
}
