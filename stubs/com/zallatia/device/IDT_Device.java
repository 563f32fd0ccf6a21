// Stand-in for the reader SDK's IDT_Device, a card reader: no device is behind it. Its state comes
// from the calls it receives (connected, the reader type, a transaction pending); what is physical
// is set by an example or test: the battery's raw level and the card held in the reader. The
// reader's events go to m_recListener, as the SDK delivers them. Return codes are the SDK's, as
// WorldPay.getErrorString lists them: 0 done, 11 no reader attached, 25 no data available, 61962
// unexpected command.
package com.zallatia.device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IDT_Device {

    static final int NO_READER = 11;
    static final int NO_DATA = 25;
    static final int UNEXPECTED_COMMAND = 61962;

    public static int maxLoopNum;
    public static boolean readyForCardSwipe;
    public static boolean readyForNextCommand;

    /** Physical: the battery's raw level, as F002 answers it. */
    public static int batteryRaw = 200;
    /** Physical: the card that the reader holds, whose tags a transaction result gives. */
    public IDTEMVData card;
    /** What the reader's display shows. */
    public String display = "";

    public OnReceiverListener m_recListener;
    ReaderInfo.DEVICE_TYPE deviceType;
    boolean connected;
    boolean transactionPending;

    public IDT_Device(OnReceiverListener listener) {
        this.m_recListener = listener;
    }

    /** The stand-in never authenticates on its own: the caller does, with emv_authenticateTransaction. */
    public static void emv_setAutoAuthenticateTransaction(boolean auto) {
    }

    /** The stand-in never completes on its own: the caller does, with emv_completeTransaction. */
    public static void emv_setAutoCompleteTransaction(boolean auto) {
    }

    public ReaderInfo.DEVICE_TYPE device_getDeviceType() {
        return deviceType;
    }

    public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE type) {
        this.deviceType = type;
        return true;
    }

    public boolean device_isConnected() {
        return connected;
    }

    /** F002 answers the battery as one raw byte; any other command is taken with no data. */
    public int device_sendDataCommand(String command, boolean calcLRC, String data, ResDataStruct resData) {
        if (!connected) {
            return NO_READER;
        }
        resData.resData = command.equalsIgnoreCase("F002") ? new byte[] {(byte) batteryRaw} : new byte[0];
        return 0;
    }

    public int emv_startTransaction(double amount, double amtOther, int type, int timeout, byte[] tags, boolean forceOnline) {
        return setTransactionPending(true);
    }

    public int device_startTransaction(double amount, double amtOther, int type, int timeout, byte[] tags) {
        return setTransactionPending(true);
    }

    public int msr_startMSRSwipe() {
        return setTransactionPending(true);
    }

    private int setTransactionPending(boolean pending) {
        if (!connected) {
            return NO_READER;
        }
        transactionPending = pending;
        return 0;
    }

    public int emv_cancelTransaction(ResDataStruct resData) {
        return device_cancelTransaction();
    }

    public int device_cancelTransaction() {
        return setTransactionPending(false);
    }

    public int emv_authenticateTransaction(byte[] tags) {
        if (!connected) {
            return NO_READER;
        }
        return transactionPending ? 0 : UNEXPECTED_COMMAND;
    }

    /** Ends the pending transaction; the reader then gives its final transaction data. */
    public int emv_completeTransaction(boolean commError, byte[] authCode, byte[] iad, byte[] tlvScripts, byte[] tags) {
        if (!connected) {
            return NO_READER;
        }
        if (!transactionPending) {
            return UNEXPECTED_COMMAND;
        }
        transactionPending = false;
        return 0;
    }

    /** Puts the requested tags of the card held under "tags", with its "masked" and "encrypted" maps. */
    public int emv_retrieveTransactionResult(byte[] tags, Map result) {
        if (!connected) {
            return NO_READER;
        }
        if (card == null || card.unencryptedTags == null) {
            return NO_DATA;
        }
        Map<String, byte[]> found = new HashMap<>();
        for (String name : tagNames(tags)) {
            if (card.unencryptedTags.containsKey(name)) {
                found.put(name, card.unencryptedTags.get(name));
            }
        }
        result.put("tags", found);
        result.put("masked", card.maskedTags);
        result.put("encrypted", card.encryptedTags);
        return 0;
    }

    /** Splits a list of BER tag names, such as DFEE25 4F 50, into its names. */
    static List<String> tagNames(byte[] tags) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tags.length; ) {
            int start = i;
            i = Common.tagEnd(tags, i);
            names.add(Common.bytesToHex(Arrays.copyOfRange(tags, start, i)));
        }
        return names;
    }

    public int device_getFirmwareVersion(StringBuilder version) {
        if (!connected) {
            return NO_READER;
        }
        version.append("Stand-in ").append(deviceType).append(" FW v1.00");
        return 0;
    }

    /** Shows the gateway's answer on a contactless reader's display. */
    public int ctls_displayOnlineAuthResult(boolean approved, byte[] tags) {
        if (!connected) {
            return NO_READER;
        }
        display = approved ? "APPROVED" : "DECLINED";
        System.out.println("Reader shows " + display);
        return 0;
    }
}
