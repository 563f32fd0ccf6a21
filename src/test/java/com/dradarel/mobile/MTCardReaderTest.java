package com.dradarel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Message;

import com.facebook.react.bridge.ReactApplicationContext;
import com.magtek.mobile.android.mtlib.MTSCRA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MTCardReaderTest {

    private ReactApplicationContext js;
    private AudioManager audio;

    @Before
    public void start() throws InterruptedException {
        MTSCRA.batteryLevel = 80;
        js = AppHost.start();
        audio = (AudioManager) js.getSystemService(Context.AUDIO_SERVICE);
    }

    private Map<String, Object> device() {
        return AppHost.last(js, "MTDevice");
    }

    private void connect() {
        js.callMethod("MTCardReader", "connect", "uDynamo");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectOpensTheReaderWithTheFetchedConfigurationAtFullVolume() {
        connect();

        // The stand-in reader opens on the audio jack only with a configuration handed to it.
        assertEquals("udynamo", device().get("model"));
        assertEquals(true, device().get("connected"));
        assertEquals(80, device().get("battery"));
        // Connecting raises the music stream to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void getDeviceAveragesTheLast20PositiveReadings() {
        connect();
        MTSCRA.batteryLevel = 71;
        js.callMethod("MTCardReader", "getDevice");
        // Positive readings are averaged, so (80 + 71) / 2 = 75 with integer division; a reading
        // of 0 is dropped, so 75 holds.
        assertEquals(75, device().get("battery"));
        MTSCRA.batteryLevel = 0;
        js.callMethod("MTCardReader", "getDevice");
        assertEquals(75, device().get("battery"));

        MTSCRA.batteryLevel = 50;
        // Twenty readings of 50 fill the 20-reading window and push out 80 and 71.
        for (int i = 0; i < 20; i++) {
            js.callMethod("MTCardReader", "getDevice");
        }
        assertEquals(50, device().get("battery"));
    }

    @Test
    public void disconnectClosesTheReaderAndMutesTheMusic() {
        connect();
        js.callMethod("MTCardReader", "disconnect");
        shadowOf(Looper.getMainLooper()).idle();

        // Disconnecting sets the music volume to 0.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(false, device().get("connected"));
        assertFalse(device().containsKey("battery"));
    }

    @Test
    public void swipeGivesTheCardsFields() {
        connect();
        MTSCRA.swipe("%B4111111111111111^DOE/JOHN^2512101?", ";4111111111111111=2512101?");
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, Object> card = AppHost.last(js, "MTCard");
        assertEquals("magtek", card.get("reader"));
        assertEquals("swipe", card.get("interaction"));
        assertEquals("411111******1111", card.get("maskedPAN"));
        assertEquals("2512", card.get("expiration"));
        assertEquals("DOE/JOHN", card.get("name"));
        assertEquals(";4111111111111111=2512101?", card.get("encryptedTrack2"));
        assertTrue(((String) card.get("maskedTracks")).contains(";411111******1111=2512101?"));
    }

    @Test
    public void otherMessagesAreIgnored() {
        MTCardReader module = (MTCardReader) js.getNativeModule("MTCardReader");
        // Messages with these what values are consumed (handleMessage returns true) without
        // sending any event.
        assertTrue(module.handleMessage(Message.obtain(null, 1)));
        assertTrue(module.handleMessage(Message.obtain(null, 3)));
        assertNull(device());
        assertNull(AppHost.last(js, "MTCard"));
    }
}
