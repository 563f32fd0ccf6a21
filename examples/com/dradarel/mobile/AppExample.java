package com.dradarel.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.magtek.mobile.android.mtlib.MTSCRA;
import com.zallatia.device.Common;
import com.zallatia.device.IDTEMVData;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.OnReceiverListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Starts the app from its manifest, then plays the JS side and the card holder: each JS call goes
 * to a module's @ReactMethod by name through the host stand-in, which prints each event on one
 * line. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void run() throws Exception {
        ReactApplicationContext js = AppHost.start();

        System.out.println("-- VP3300");
        // A raw reading of 201 is reported as battery 50 on connect; switching to 210 before the
        // second getDevice moves the averaged battery to 66.
        IDT_Device.batteryRaw = 201;
        js.callMethod("IDTCardReader", "connect", "IDTECH-VP3300");
        js.callMethod("IDTCardReader", "getDevice");
        IDT_Device.batteryRaw = 210;
        js.callMethod("IDTCardReader", "getDevice");
        js.callMethod("IDTCardReader", "sendCommand", "F0", "02", "", (com.facebook.react.bridge.Callback) args ->
                System.out.println("sendCommand callback"));
        js.callMethod("IDTCardReader", "startTransaction");
        // The module is itself the reader's listener, so the reader's side is played by calling
        // its callbacks directly.
        OnReceiverListener reader = (OnReceiverListener) js.getNativeModule("IDTCardReader");
        reader.lcdDisplay(0, new String[] {"PLEASE WAIT..."}, 0);
        // Result 4 is shown as AUTHORIZING, and the result 2 that follows carries the tags that
        // make up the IDTCard event.
        reader.emvTransactionData(result(4));
        IDTEMVData approved = result(2);
        approved.unencryptedTags.put("5F20", "DOE/JOHN".getBytes(StandardCharsets.US_ASCII));
        approved.unencryptedTags.put("FFEE12", Common.getByteArray("62994900370000200003"));
        approved.maskedTags.put("57", Common.getByteArray("476173CCCCCC0010D2512F"));
        approved.maskedTags.put("5A", Common.getByteArray("476173CCCCCC0010"));
        reader.emvTransactionData(approved);
        js.callMethod("IDTCardReader", "startTransaction");
        // Result 17 with iccPresent set makes the module ask for the chip and restart the
        // transaction about a second later; the sleep below waits that out.
        IDTEMVData chipSwiped = result(17);
        chipSwiped.msr_cardData = new IDTMSRData();
        chipSwiped.msr_cardData.iccPresent = true;
        reader.emvTransactionData(chipSwiped);
        Thread.sleep(1500);
        js.callMethod("IDTCardReader", "cancelTransaction");
        js.callMethod("IDTCardReader", "disconnect");

        System.out.println("-- uDynamo");
        // Connecting the uDynamo raises the music stream to its maximum and disconnecting sets it
        // to 0, which the two volume lines print.
        AudioManager audio = (AudioManager) js.getSystemService(Context.AUDIO_SERVICE);
        MTSCRA.batteryLevel = 80;
        js.callMethod("MTCardReader", "connect", "uDynamo");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("music volume " + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        MTSCRA.batteryLevel = 70;
        js.callMethod("MTCardReader", "getDevice");
        // Each swipe is delivered through the main looper, so the looper is idled before the next
        // one.
        MTSCRA.swipe("%B4111111111111111^DOE/JOHN^2512101000000000000?", ";4111111111111111=25121010000000000?");
        shadowOf(Looper.getMainLooper()).idle();
        MTSCRA.swipe("%B5454545454545454^ROE/JANE^2706201000000000000?", ";5454545454545454=27062010000000000?");
        shadowOf(Looper.getMainLooper()).idle();
        js.callMethod("MTCardReader", "getDevice");
        js.callMethod("MTCardReader", "disconnect");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("music volume " + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private static IDTEMVData result(int result) {
        IDTEMVData data = new IDTEMVData();
        data.result = result;
        return data;
    }
}
