/*
 * Exposes a Bluetooth EMV card reader to React Native JavaScript through methods and three device
 * events. connect starts a BLE search by friendly name. After that, the reader's listener
 * callbacks drive the flow: deviceConnected and deviceDisconnected emit status through getDevice,
 * and emvTransactionData turns transaction results into "IDTCard" payloads or "IDTMessage"
 * prompts, sometimes restarting the transaction after a second. transactionIsPending is shared
 * between the transaction path and getDevice, which polls the battery only while no transaction
 * runs. connect has to run before getDevice, because it creates the battery list that getDevice
 * reads.
 */
package com.dradarel.mobile;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zallatia.device.Common;
import com.zallatia.device.IDTEMVData;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_VP3300;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.StructConfigParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class IDTCardReader extends ReactContextBaseJavaModule implements OnReceiverListener {

    private ReactApplicationContext reactContext;
    private IDT_VP3300 device;
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Set by startTransaction and cleared by the paths that end a transaction, a cancel or a
     * disconnect; the branch that requests completion leaves it set.
     */
    private boolean transactionIsPending;
    /**
     * Rolling window of at most 20 positive battery percentages, replaced with an empty list on
     * each connect; getDevice reports their truncated average.
     */
    private ArrayList<Integer> batteryLevels;
    private String friendlyName;

    IDTCardReader(ReactApplicationContext context) {
        super(context);
        this.reactContext = context;
        Looper.prepare();
        this.device = new IDT_VP3300(this, this.reactContext);
        // Turns the adapter on only when it is off; enable() is asynchronous and returns before
        // the radio is up.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }

    @ReactMethod
    private void connect(String friendlyName) {
        this.friendlyName = friendlyName;
        this.batteryLevels = new ArrayList<>();
        this.device.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT);
        this.device.device_enableBLESearch(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT, this.friendlyName, 3600000);
    }

    @ReactMethod
    private void disconnect() {
        this.device.device_disconnectBLE();
        this.device.release();
        // a released reader can't connect again, so the next connect gets a new one
        this.device = new IDT_VP3300(this, this.reactContext);
    }

    @ReactMethod
    private void getDevice() {
        // While a transaction is pending no battery command is sent to the reader, so the reported
        // level comes from earlier readings.
        if (!this.transactionIsPending) {
            this.updateBatteryLevels();
        }

        WritableMap device = Arguments.createMap();
        device.putString("model", "vp3300");
        device.putBoolean("connected", this.device.device_isConnected());

        // The battery key is added only when connected and at least one reading exists; the
        // average uses integer division, so readings 50 and 51 give 101 / 2 = 50.
        if (this.device.device_isConnected()) {
            if (this.batteryLevels.size() > 0) {
                int averageBatteryLevel = 0;
                for (int i = 0; i < this.batteryLevels.size(); i++) {
                    averageBatteryLevel += this.batteryLevels.get(i);
                }
                averageBatteryLevel /= this.batteryLevels.size();
                device.putInt("battery", averageBatteryLevel);
            }
        }

        this.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("IDTDevice", device);
    }

    @ReactMethod
    private void sendCommand(String classByte, String codeByte, String payloadHex, Callback cb) {
        ResDataStruct resData = new ResDataStruct();
        System.out.println("Sending command " + classByte + "-" + codeByte);
        // The class and code strings are joined into one command, so "F0" and "02" form the same
        // "F002" that updateBatteryLevels sends; the response in resData is discarded, and the
        // callback is invoked with no arguments whatever the outcome.
        this.device.device_sendDataCommand(classByte + codeByte, false, payloadHex, resData);
        cb.invoke();
    }

    private void updateBatteryLevels() {
        ResDataStruct resData = new ResDataStruct();
        this.device.device_sendDataCommand("F002", false, null, resData);
        if (resData.resData != null && resData.resData.length > 0) {
            // Raw reading starts at 192; each step above it is 1/18 of the full range
            int reading = Math.min(100, Math.round((Common.byteToUnsignedInt(resData.resData[0]) - 192) * 100.0F / 18.0F));
            // Example: raw 201 gives (201 - 192) * 100 / 18 = 50; raw 213 gives 116.7, which is
            // capped at 100; raw 192 or lower gives zero or less and is dropped, so it never
            // lowers the average.
            if (reading > 0) {
                this.batteryLevels.add(reading);
                // Once a 21st reading is added the oldest is removed, keeping the last 20.
                if (this.batteryLevels.size() > 20) {
                    this.batteryLevels.remove(0);
                }
            }
        }
    }

    @ReactMethod
    private void startTransaction() {
        // The flag is set before the transaction starts so getDevice stops polling at once.
        this.transactionIsPending = true;
        byte[] fileStructure = Common.getByteArray("DFEF1F020100");
        this.device.emv_startTransaction(1.0, 0.0, 0, 30, fileStructure, false);
        sendMessage("INSERT CARD", false);
    }

    @ReactMethod
    private void cancelTransaction() {
        this.device.emv_cancelTransaction(null);
        this.transactionIsPending = false;
    }

    private void sendMessage(String body, Boolean error) {
        WritableMap params = Arguments.createMap();
        params.putString("body", body);
        params.putBoolean("error", error);
        this.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("IDTMessage", params);
    }

    public String getName() {
        return "IDTCardReader";
    }

    @Override public void msgBatteryLow() {}
    @Override public void msgRKICompleted(String arg0) {}
    @Override public void msgToConnectDevice() {}
    @Override public void msgAudioVolumeAjustFailed() {}
    @Override public void ICCNotifyInfo(byte[] arg0, String arg1) {}
    @Override public void LoadXMLConfigFailureInfo(int arg0, String arg1) {}
    @Override public void lcdDisplay(int arg0, String[] arg1, int arg2, byte[] arg3, byte arg4) {}
    @Override public void timeout(int arg0) {}
    @Override public void dataInOutMonitor(byte[] arg0, boolean arg1) {}
    @Override public void autoConfigProgress(int arg0) {}
    @Override public void autoConfigCompleted(StructConfigParameters arg0) {}
    @Override public void ctlsEvent(byte arg0, byte arg1, byte arg2){}
    @Override public void swipeMSRData(IDTMSRData arg0) {}

    @Override
    public void deviceConnected() {
        this.getDevice();
    }

    @Override
    public void deviceDisconnected() {
        // Clears the flag so a transaction cut off by the disconnect does not keep blocking
        // battery polling on a later connection.
        this.transactionIsPending = false;
        this.getDevice();
    }

    @Override
    public void lcdDisplay(int arg0, String[] displayMessages, int arg1) {
        // Only the first display line is matched; other prompts from the reader are not forwarded.
        if (displayMessages[0].contains("PLEASE WAIT")) {
            this.sendMessage("PROCESSING", false);
        } else if (displayMessages[0].contains("TRY ICC AGAIN")) {
            this.sendMessage("INSERT CHIP AGAIN", true);
        } else if (displayMessages[0].contains("USE MAGSTRIPE")) {
            this.sendMessage("SWIPE CARD", true);
        }
    }

    @Override
    public void emvTransactionData(IDTEMVData emvData) {
        // Branches are checked in order, so the card type test wins over any result value; this
        // branch reports contactless as unsupported and starts a fresh transaction 1000 ms later
        // on a Timer thread.
        if (emvData.cardType == 1) {
            this.transactionIsPending = false;
            this.sendMessage("CONTACTLESS NOT SUPPORTED", false);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    IDTCardReader.this.startTransaction();
                }
            }, 1000);
        } else if (emvData.result == 2) {
            this.transactionIsPending = false;
            // Encrypted tags are added after unencrypted ones, so an encrypted value replaces an
            // unencrypted one under the same key.
            Map<String, byte[]> cardData = new HashMap<>();
            cardData.putAll(emvData.unencryptedTags);
            cardData.putAll(emvData.encryptedTags);
            cardData.put("DFEE12", emvData.unencryptedTags.get("FFEE12"));
            cardData.put("DFEF5B", emvData.maskedTags.get("5A"));
            // Tags missing from the source maps come back from get as null; removing null values
            // here keeps them out of the string built by getTagString.
            cardData.values().removeAll(Collections.singleton(null));
            WritableMap data = Arguments.createMap();
            data.putString("name", Common.byteToString(emvData.unencryptedTags.get("5F20")));
            data.putString("track2", Common.bytesToHex(emvData.maskedTags.get("57")));
            data.putString("cardData", Common.getTagString(cardData));
            this.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("IDTCard", data);
        } else if (emvData.result == 7) {
            this.transactionIsPending = false;
            // The payload has only track1 and the hex of tag DFEE23, the same shape as the swipe
            // branch further down.
            WritableMap data = Arguments.createMap();
            data.putString("track1", emvData.msr_cardData.track1);
            data.putString("cardData", Common.bytesToHex(emvData.unencryptedTags.get("DFEE23")));
            this.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("IDTCard", data);
        } else if (emvData.result == 4) {
            this.sendMessage("AUTHORIZING", false);
            // The pending flag stays set because the transaction is still in progress; completion
            // is requested with these tag lists.
            byte[] tagsToReturn = Common.getByteArray("3030");
            byte[] tagsToList = Common.getByteArray("DFEE1A534F50575A82848A8C8D8E95999B9C5F205F245F255F285F2A5F2D5F345F579F029F039F069F109F139F1A9F1E9F209F269F279F339F349F359F369F379F389F399F409F4D9F4F9F539F5BDFED22DFEE12DFEF5B");
            this.device.emv_completeTransaction(false, tagsToReturn, null, null, tagsToList);
        } else if (emvData.result == 17) {
            this.transactionIsPending = false;
            // When the swiped card also reports a chip, a prompt to use the chip reader is sent
            // and the transaction restarts after 1000 ms instead of emitting swipe data.
            if (emvData.msr_cardData.iccPresent) {
                this.sendMessage("USE CHIP READER", true);
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        IDTCardReader.this.startTransaction();
                    }
                }, 1000);
            } else {
                WritableMap data = Arguments.createMap();
                data.putString("track1", emvData.msr_cardData.track1);
                data.putString("cardData", Common.bytesToHex(emvData.unencryptedTags.get("DFEE23")));
                this.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("IDTCard", data);
            }
        } else {
            this.transactionIsPending = false;
            // Any other result ends the transaction with a four-digit hex code, e.g. result 10
            // becomes "ERROR 0x000A".
            this.sendMessage(String.format("ERROR 0x%04X", emvData.result), true);
        }
    }

}
