package com.dradarel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.zallatia.device.Common;
import com.zallatia.device.IDTEMVData;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.IDT_VP3300;
import com.zallatia.device.OnReceiverListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IDTCardReaderTest {

    private ReactApplicationContext js;
    private OnReceiverListener reader;

    @Before
    public void start() throws InterruptedException {
        IDT_Device.batteryRaw = 201;
        IDT_VP3300.advertisedName = "IDTECH-VP3300";
        js = AppHost.start();
        reader = (OnReceiverListener) js.getNativeModule("IDTCardReader");
    }

    /**
     * Returns the data of the latest IDTDevice event, or null if none was sent.
     */
    private Map<String, Object> device() {
        return AppHost.last(js, "IDTDevice");
    }

    private Map<String, Object> message() {
        return AppHost.last(js, "IDTMessage");
    }

    /**
     * Sets each raw reading in turn and polls getDevice once per value, then returns the battery
     * from the last report, which is the average of the readings kept.
     */
    private Object batteryAfterPolling(int... raws) {
        for (int raw : raws) {
            IDT_Device.batteryRaw = raw;
            js.callMethod("IDTCardReader", "getDevice");
        }
        return device().get("battery");
    }

    private static IDTEMVData result(int result) {
        IDTEMVData data = new IDTEMVData();
        data.result = result;
        return data;
    }

    @Test
    public void connectFindsTheNamedReaderAndReportsIt() {
        // A name that matches no advertised reader sends no IDTDevice event at all.
        js.callMethod("IDTCardReader", "connect", "OTHER-READER");
        assertNull(device());

        js.callMethod("IDTCardReader", "connect", "IDTECH-VP3300");
        assertEquals("vp3300", device().get("model"));
        assertEquals(true, device().get("connected"));
        // The raw reading of 201 set in setUp is reported as 50.
        assertEquals(50, device().get("battery"));
    }

    @Test
    public void getDeviceAveragesTheBatteryReadings() {
        js.callMethod("IDTCardReader", "connect", "IDTECH-VP3300");
        // The readings 50, 50 and then the one for 210 give 66 with integer division, which fits
        // 210 reading as 100: (50 + 50 + 100) / 3 = 66. Readings of 192 and 150 add nothing, so
        // the average stays 66.
        assertEquals(66, batteryAfterPolling(201, 210));
        assertEquals(66, batteryAfterPolling(192, 150));
    }

    @Test
    public void batteryIsCappedAt100AndKeepsAWindowOf20() {
        // A raw 192 gives no usable reading, so the first report has no battery key.
        IDT_Device.batteryRaw = 192;
        js.callMethod("IDTCardReader", "connect", "IDTECH-VP3300");
        assertFalse(device().containsKey("battery"));
        // A raw 255 is capped at 100; twenty readings of 50 then push it out of the 20-reading
        // window.
        assertEquals(100, batteryAfterPolling(255));
        assertEquals(50, batteryAfterPolling(201, 201, 201, 201, 201, 201, 201, 201, 201, 201,
                201, 201, 201, 201, 201, 201, 201, 201, 201, 201));
    }

    @Test
    public void noBatteryCommandWhileATransactionIsPending() {
        js.callMethod("IDTCardReader", "connect", "IDTECH-VP3300");
        js.callMethod("IDTCardReader", "startTransaction");
        // While a transaction is pending, no battery reading is taken, so 50 stays; after cancel
        // the 210 reading counts, giving (50 + 100) / 2 = 75.
        assertEquals(50, batteryAfterPolling(210));

        js.callMethod("IDTCardReader", "cancelTransaction");
        assertEquals(75, batteryAfterPolling(210));
    }

    @Test
    public void disconnectReportsTheReaderGone() {
        js.callMethod("IDTCardReader", "connect", "IDTECH-VP3300");
        js.callMethod("IDTCardReader", "disconnect");

        assertEquals(false, device().get("connected"));
        // The disconnected report carries no battery.
        assertFalse(device().containsKey("battery"));

        js.callMethod("IDTCardReader", "connect", "IDTECH-VP3300");
        assertEquals(true, device().get("connected"));
    }

    @Test
    public void sendCommandInvokesTheCallback() {
        js.callMethod("IDTCardReader", "connect", "IDTECH-VP3300");
        boolean[] invoked = new boolean[1];
        js.callMethod("IDTCardReader", "sendCommand", "F0", "02", "", (Callback) args -> invoked[0] = true);
        assertTrue(invoked[0]);
    }

    @Test
    public void startTransactionAsksForTheCard() {
        js.callMethod("IDTCardReader", "connect", "IDTECH-VP3300");
        js.callMethod("IDTCardReader", "startTransaction");
        assertEquals("INSERT CARD", message().get("body"));
        assertEquals(false, message().get("error"));
    }

    @Test
    public void readerPromptsBecomeMessages() {
        reader.lcdDisplay(0, new String[] {"PLEASE WAIT..."}, 0);
        // Reader prompts are rewritten into the app's wording, and TRY ICC AGAIN is also flagged
        // as an error.
        assertEquals("PROCESSING", message().get("body"));
        reader.lcdDisplay(0, new String[] {"TRY ICC AGAIN"}, 0);
        assertEquals("INSERT CHIP AGAIN", message().get("body"));
        assertEquals(true, message().get("error"));
        reader.lcdDisplay(0, new String[] {"USE MAGSTRIPE"}, 0);
        assertEquals("SWIPE CARD", message().get("body"));

        // A two-line prompt sends no message, so the count stays at the three above.
        reader.lcdDisplay(0, new String[] {"APPROVED", "PLEASE WAIT"}, 0);
        assertEquals(3, AppHost.events(js, "IDTMessage").size());
    }

    @Test
    public void result4AuthorizesAndResult2GivesTheCard() {
        js.callMethod("IDTCardReader", "connect", "IDTECH-VP3300");
        js.callMethod("IDTCardReader", "startTransaction");
        reader.emvTransactionData(result(4));
        assertEquals("AUTHORIZING", message().get("body"));

        IDTEMVData approved = result(2);
        approved.unencryptedTags.put("5F20", "DOE/JOHN".getBytes());
        approved.unencryptedTags.put("FFEE12", Common.getByteArray("0102"));
        approved.unencryptedTags.put("9F02", Common.getByteArray("000000000100"));
        approved.encryptedTags.put("9F02", Common.getByteArray("AABB"));
        approved.maskedTags.put("57", Common.getByteArray("476173CCCCCC0010D2512F"));
        approved.maskedTags.put("5A", Common.getByteArray("476173CCCCCC0010"));
        // Tags are written as tag, one-byte length and value, in the order checked below. The
        // encrypted 9F02 replaces the plain one, FFEE12 is also sent as DFEE12, and the masked 5A
        // goes under DFEF5B.
        reader.emvTransactionData(approved);

        Map<String, Object> card = AppHost.last(js, "IDTCard");
        assertEquals("DOE/JOHN", card.get("name"));
        // track2 comes from the masked 57 tag, written as hex.
        assertEquals("476173CCCCCC0010D2512F", card.get("track2"));
        assertEquals("5F2008444F452F4A4F484E" + "9F0202AABB" + "DFEE12020102" + "DFEF5B08476173CCCCCC0010"
                + "FFEE12020102", card.get("cardData"));
    }

    @Test
    public void swipedResultsGiveTrack1() {
        IDTEMVData fallback = result(7);
        fallback.msr_cardData = new IDTMSRData();
        fallback.msr_cardData.track1 = "%B4111111111111111^DOE/JOHN^2512?";
        fallback.unencryptedTags.put("DFEE23", Common.getByteArray("02AB03"));
        // Result 7 with magstripe data gives track1 from msr_cardData, and when DFEE23 is present
        // its bytes alone become cardData.
        reader.emvTransactionData(fallback);
        assertEquals("%B4111111111111111^DOE/JOHN^2512?", AppHost.last(js, "IDTCard").get("track1"));
        assertEquals("02AB03", AppHost.last(js, "IDTCard").get("cardData"));

        IDTEMVData swiped = result(17);
        swiped.msr_cardData = new IDTMSRData();
        swiped.msr_cardData.track1 = "%B5454545454545454^ROE/JANE^2706?";
        reader.emvTransactionData(swiped);
        assertEquals("%B5454545454545454^ROE/JANE^2706?", AppHost.last(js, "IDTCard").get("track1"));
    }

    @Test
    public void chipCardSwipedOrContactlessRestartsAfterASecond() throws InterruptedException {
        js.callMethod("IDTCardReader", "connect", "IDTECH-VP3300");
        IDTEMVData chipSwiped = result(17);
        chipSwiped.msr_cardData = new IDTMSRData();
        chipSwiped.msr_cardData.iccPresent = true;
        long start = System.currentTimeMillis();
        // Result 17 with iccPresent asks for the chip, then restarts no earlier than a second
        // later, which shows as INSERT CARD coming back.
        reader.emvTransactionData(chipSwiped);
        assertEquals("USE CHIP READER", message().get("body"));
        awaitMessage("INSERT CARD");
        assertTrue(System.currentTimeMillis() - start >= 1000);

        IDTEMVData contactless = result(2);
        // A cardType of 1 is refused with a message and no IDTCard event, then restarts the same
        // way.
        contactless.cardType = 1;
        reader.emvTransactionData(contactless);
        assertEquals("CONTACTLESS NOT SUPPORTED", message().get("body"));
        assertNull(AppHost.last(js, "IDTCard"));
        awaitMessage("INSERT CARD");
    }

    private void awaitMessage(String body) throws InterruptedException {
        // Polls up to 50 times at 100 ms, about five seconds, for the delayed restart.
        for (int i = 0; i < 50 && !body.equals(message().get("body")); i++) {
            Thread.sleep(100);
        }
        assertEquals(body, message().get("body"));
    }

    @Test
    public void otherResultsGiveAnError() {
        reader.emvTransactionData(result(10));
        // Any other result is shown as ERROR followed by its number in four hex digits (10 gives
        // 0x000A), is flagged as an error and sends no card.
        assertEquals("ERROR 0x000A", message().get("body"));
        assertEquals(true, message().get("error"));
        List<Map<String, Object>> cards = AppHost.events(js, "IDTCard");
        assertTrue(cards.isEmpty());
    }
}
