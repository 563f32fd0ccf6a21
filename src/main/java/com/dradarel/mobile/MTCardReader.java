/*
 * Exposes an audio-jack magnetic stripe reader to React Native JavaScript, reporting status as
 * "MTDevice" events and swipes as "MTCard" events. The constructor builds the reader with a
 * Handler on the main looper, so handleMessage runs on the main thread. It also starts a
 * background fetch of the configuration XML that connect later applies; until that fetch succeeds
 * the configuration is null. connect sets the music stream to maximum volume before opening the
 * reader, and disconnect sets it to zero. connect must run before getDevice, since it creates the
 * battery list.
 */
package com.dradarel.mobile;

import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.magtek.mobile.android.mtlib.MTConnectionType;
import com.magtek.mobile.android.mtlib.MTSCRA;
import com.magtek.mobile.android.mtlib.config.MTSCRAConfig;
import com.magtek.mobile.android.mtlib.config.SCRAConfigurationDeviceInfo;

import java.util.ArrayList;

public class MTCardReader extends ReactContextBaseJavaModule implements Handler.Callback {

    private ReactApplicationContext reactContext;
    private MTSCRA device;
    /**
     * Written by DeviceConfigurationRequest on a background thread and read by connect; stays null
     * if the request has not finished or has failed.
     */
    private String deviceConfiguration;
    private AudioManager audioManager;
    private ArrayList<Integer> batteryLevels;

    MTCardReader(ReactApplicationContext context) {
        super(context);
        this.reactContext = context;
        this.device = new MTSCRA(context, new Handler(Looper.getMainLooper(), this));
        new DeviceConfigurationRequest().execute();
        this.audioManager = (AudioManager) this.reactContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @ReactMethod
    public void connect(String friendlyName) {
        this.batteryLevels = new ArrayList<>();
        this.device.setDeviceConfiguration(this.deviceConfiguration);
        this.device.setConnectionType(MTConnectionType.Audio);
        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        this.device.openDevice();
    }

    @ReactMethod
    public void disconnect() {
        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        this.device.closeDevice();
    }

    @ReactMethod
    public void getDevice() {
        // Unlike the Bluetooth reader module, this reads the battery on every call, with no
        // pending-transaction check.
        this.updateBatteryLevels();

        WritableMap device = Arguments.createMap();
        device.putString("model", "udynamo");
        device.putBoolean("connected", this.device.isDeviceConnected());

        if (this.device.isDeviceConnected()) {
            if (this.batteryLevels.size() > 0) {
                int averageBatteryLevel = 0;
                for (int i = 0; i < this.batteryLevels.size(); i++) {
                    averageBatteryLevel += this.batteryLevels.get(i);
                }
                averageBatteryLevel /= this.batteryLevels.size();
                device.putInt("battery", averageBatteryLevel);
            }
        }

        this.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("MTDevice", device);
    }

    private void updateBatteryLevels() {
        // The level is cast to int, dropping any fraction; zero or negative readings are skipped,
        // so they never pull the average down.
        int reading = (int) this.device.getBatteryLevel();
        if (reading > 0) {
            this.batteryLevels.add(reading);
            // Keeps the last 20 readings; getDevice averages them with integer division.
            if (this.batteryLevels.size() > 20) {
                this.batteryLevels.remove(0);
            }
        }
    }

    public boolean handleMessage(Message msg) {
        // Only what values 0 and 2 are acted on; others fall through and true is still returned,
        // marking the message handled.
        switch (msg.what) {
            case 0:
                this.getDevice();
                break;
            case 2:
                // Each field is read from the reader object at the time the message is handled and
                // is sent as a string.
                WritableMap cardData = Arguments.createMap();
                cardData.putString("reader", "magtek");
                cardData.putString("interaction", "swipe");
                cardData.putString("trackDecodeStatus", this.device.getTrackDecodeStatus());
                cardData.putString("maskedPAN", this.device.getCardPAN());
                cardData.putString("expiration", this.device.getCardExpDate());
                cardData.putString("name", this.device.getCardName());
                cardData.putString("maskedTracks", this.device.getMaskedTracks());
                cardData.putString("encryptionStatus", this.device.getEncryptionStatus());
                cardData.putString("encryptedTrack1", this.device.getTrack1());
                cardData.putString("encryptedTrack2", this.device.getTrack2());
                cardData.putString("encryptedTrack3", this.device.getTrack3());
                cardData.putString("magneprintStatus", this.device.getMagnePrintStatus());
                cardData.putString("encryptedMagneprint", this.device.getMagnePrint());
                cardData.putString("deviceSerialNumber", this.device.getDeviceSerial());
                cardData.putString("encryptedSessionID", this.device.getSessionID());
                cardData.putString("deviceKSN", this.device.getKSN());
                this.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("MTCard", cardData);
                break;
        }
        return true;
    }

    public String getName() {
        return "MTCardReader";
    }

    private class DeviceConfigurationRequest extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The platform name and the uppercased model are set as properties 3 and 5 of the info
            // sent with the configuration request.
            String model = Build.MODEL.toUpperCase();
            SCRAConfigurationDeviceInfo deviceInfo = new SCRAConfigurationDeviceInfo();

            deviceInfo.setProperty(3, "Android");
            deviceInfo.setProperty(5, model);

            try {
                // Any exception is printed and leaves deviceConfiguration unchanged, so connect
                // then passes its earlier value, which is null on the first run.
                MTSCRAConfig scraConfig = new MTSCRAConfig("102.02");
                deviceConfiguration = scraConfig.getConfigurationXML("magtek", "YOUR_PASSWORD", 0, deviceInfo, "https://deviceconfig.magensa.net/service.asmx", 10000);
            } catch (Exception e) {
                System.out.println(e);
            }
            return null;
        }
    }
}
