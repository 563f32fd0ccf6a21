package com.zallatia.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import elementexpress.ElementExpressGateway;

@RunWith(RobolectricTestRunner.class)
public class WorldPayTest {

    private static final String APPROVED = "<ExpressResponseMessage>Approved</ExpressResponseMessage>";

    private final List<String> appEvents = new ArrayList<>();
    private final List<Object[]> callbacks = new ArrayList<>();
    /**
     * Keeps each callback's text and code; dataInt is not recorded.
     */
    private final WorldpayListener listener = (result, code, data) -> callbacks.add(new Object[] {result, code});
    private OnReceiverListener app;
    private IDT_VP3300 reader;
    private WorldPay worldPay;

    @Before
    public void setUp() throws Exception {
        ElementExpressGateway.start();
        app = (OnReceiverListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {OnReceiverListener.class}, (proxy, method, args) -> {
                    appEvents.add(method.getName());
                    return null;
                });
        reader = new IDT_VP3300(app, RuntimeEnvironment.getApplication());
        // The reader is found by BLE search and given a card whose 5A tag should show up in the
        // card data WorldPay builds.
        reader.device_enableBLESearch(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT, IDT_VP3300.advertisedName, 1000);
        reader.card = emv(0);
        reader.card.unencryptedTags.put("5A", Common.getByteArray("4761739001010010"));
        worldPay = new WorldPay();
    }

    /**
     * Builds a request with test credentials and amount 12.34; the transaction type varies per
     * test.
     */
    private static WorldPay.WorldPayData data(WorldPay.TRANSACTION_TYPE type) {
        WorldPay.WorldPayData data = new WorldPay.WorldPayData();
        data.transactionType = type;
        data.accountID = "1013963";
        data.accountToken = "683EF2A6";
        data.acceptorID = "3928907";
        data.amount = "12.34";
        data.isTest = true;
        return data;
    }

    private static IDTEMVData emv(int result) {
        IDTEMVData data = new IDTEMVData();
        data.result = result;
        return data;
    }

    /**
     * Fails unless exactly one callback arrived, then returns its text.
     */
    private String onlyResult() {
        assertEquals(1, callbacks.size());
        return (String) callbacks.get(0)[0];
    }

    @Test
    public void saleIsCompletedPostedAndAnsweredOnce() {
        WorldPay.WorldPayData sale = data(WorldPay.TRANSACTION_TYPE.TRANSACTION_TYPE_SALE);
        // A return of 0 means the sale started and WorldPay now receives the reader's events.
        assertEquals(0, worldPay.executeTransaction(reader, sale, listener, false));
        assertSame(worldPay, reader.m_recListener);

        reader.m_recListener.emvTransactionData(emv(4));
        // Result 4 gives no callback; idling the main looper runs what it posted before result 2
        // triggers the post.
        assertTrue(callbacks.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        reader.m_recListener.emvTransactionData(emv(2));

        String reply = onlyResult();
        assertTrue(reply.contains("<CreditCardSaleResponse"));
        assertTrue(reply.contains(APPROVED));
        assertTrue(reply.contains("<ReferenceNumber>" + sale.referenceNumber + "</ReferenceNumber>"));
        // The cardData built from the card holds tag 5A with length 08 and the PAN set in setUp.
        assertTrue(sale.cardData.contains("5A084761739001010010"));
        // After answering, the app's listener is back in place.
        assertSame(app, reader.m_recListener);

        IDTEMVData late = emv(10);
        late.unencryptedTags = null;
        // A result arriving after the sale is done, even one with null tags, gives no second
        // callback.
        worldPay.emvTransactionData(late);
        assertEquals(1, callbacks.size());
    }

    @Test
    public void swipeForAPreAuthGivesTheAuthorizationXml() {
        WorldPay.WorldPayData preAuth = data(WorldPay.TRANSACTION_TYPE.TRANSACTION_TYPE_PRE_AUTH);
        // With the last argument true, the callback gets the request XML instead of a posted
        // reply.
        worldPay.executeTransaction(reader, preAuth, listener, true);
        IDTMSRData swipe = new IDTMSRData();
        swipe.unencryptedTags = new HashMap<>();
        swipe.unencryptedTags.put("DFEE23", Common.getByteArray("AABBCC"));
        reader.m_recListener.swipeMSRData(swipe);

        String xml = onlyResult();
        assertTrue(xml.startsWith("<CreditCardAuthorization xmlns"));
        // The swipe's DFEE23 bytes are wrapped by makeCommand before going into MagneprintData,
        // and a swipe is sent with CardInputCode 2.
        assertTrue(xml.contains("<MagneprintData>020300AABBCCDD3103</MagneprintData>"));
        assertTrue(xml.contains("<CardInputCode>2</CardInputCode>"));
    }

    @Test
    public void fallbackSwipeSendsTheTrackAfterItsFourByteHeader() {
        WorldPay.WorldPayData sale = data(WorldPay.TRANSACTION_TYPE.TRANSACTION_TYPE_SALE);
        worldPay.executeTransaction(reader, sale, listener, true);
        IDTEMVData fallback = emv(7);
        fallback.unencryptedTags = null;
        fallback.msr_cardData = new IDTMSRData();
        // The first four bytes of rawTrackData are a header that is dropped; the rest goes through
        // msrToKB, and a result 7 fallback is sent with CardInputCode 9.
        fallback.msr_cardData.rawTrackData = Common.getByteArray("01020304" + "02160080000503000300" + "6162633b31323334" + "AABB0C03");
        reader.m_recListener.emvTransactionData(fallback);

        String xml = onlyResult();
        assertTrue(xml.contains("<MagneprintData>02160080000503000300ABC;1234AABB0C03</MagneprintData>"));
        assertTrue(xml.contains("<CardInputCode>9</CardInputCode>"));
    }

    @Test
    public void aReaderLostBeforeCompletionEndsTheTransaction() {
        worldPay.executeTransaction(reader, data(WorldPay.TRANSACTION_TYPE.TRANSACTION_TYPE_SALE), listener, false);
        // Result 16 gives no callback, and the transaction stays pending.
        reader.m_recListener.emvTransactionData(emv(16));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(callbacks.isEmpty());

        // The disconnect is forwarded to the app listener; the next result 4 then ends the sale
        // with code 11 and restores the app listener.
        reader.device_disconnectBLE();
        assertTrue(appEvents.contains("deviceDisconnected"));
        reader.m_recListener.emvTransactionData(emv(4));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Complete Transaction Failure", onlyResult());
        assertEquals(11, callbacks.get(0)[1]);
        assertSame(app, reader.m_recListener);
    }

    @Test
    public void requestXmlForEachType() {
        WorldPay.WorldPayData sale = data(WorldPay.TRANSACTION_TYPE.TRANSACTION_TYPE_SALE);
        // An empty terminalID is replaced with 0001 in the data as well as in the XML.
        sale.terminalID = "";
        sale.duplicateCheck = true;
        String xml = worldPay.worldPayXML(sale);
        assertTrue(xml.startsWith("<CreditCardSale xmlns=\"https://transaction.elementexpress.com\">"));
        // Reference and ticket numbers are generated when not set, with 2 to 16 digits and 1 to 6
        // digits.
        assertTrue(sale.referenceNumber.matches("\\d{2,16}"));
        assertTrue(sale.ticketNumber.matches("\\d{1,6}"));
        assertTrue(xml.contains("<ReferenceNumber>" + sale.referenceNumber + "</ReferenceNumber>"));
        assertTrue(xml.contains("<TicketNumber>" + sale.ticketNumber + "</TicketNumber>"));
        assertEquals("0001", sale.terminalID);
        assertTrue(xml.contains("<TerminalID>0001</TerminalID>"));
        assertTrue(xml.contains("<MarketCode>7</MarketCode>"));
        assertTrue(xml.contains("<TerminalType>1</TerminalType>"));
        assertTrue(xml.contains("<TerminalCapabilityCode>6</TerminalCapabilityCode>"));
        assertTrue(xml.contains("<TerminalEnvironmentCode>3</TerminalEnvironmentCode>"));
        assertTrue(xml.contains("<CardPresentCode>2</CardPresentCode>"));
        assertTrue(xml.contains("<CardInputCode>6</CardInputCode>"));
        assertTrue(xml.contains("<CardholderPresentCode>2</CardholderPresentCode>"));
        // duplicateCheck true sets the disable flag and leaves out the override flag.
        assertTrue(xml.contains("<DuplicateCheckDisableFlag>1</DuplicateCheckDisableFlag>"));
        assertFalse(xml.contains("DuplicateOverrideFlag"));
        // worldPayXML builds a VOID as an authorization request.
        assertTrue(worldPay.worldPayXML(data(WorldPay.TRANSACTION_TYPE.TRANSACTION_TYPE_VOID))
                .startsWith("<CreditCardAuthorization "));

        WorldPay.WorldPayData followUp = data(WorldPay.TRANSACTION_TYPE.TRANSACTION_TYPE_COMPLETION);
        followUp.transactionID = "100123";
        followUp.referenceNumber = "42";
        // Follow-up requests carry the given TransactionID and ReferenceNumber, and their element
        // follows the type: completion, return or void.
        xml = worldPay.worldPayCompletionXML(followUp);
        assertTrue(xml.startsWith("<CreditCardAuthorizationCompletion "));
        assertTrue(xml.contains("<TransactionID>100123</TransactionID>"));
        assertTrue(xml.contains("<ReferenceNumber>42</ReferenceNumber>"));
        followUp.transactionType = WorldPay.TRANSACTION_TYPE.TRANSACTION_TYPE_RETURN;
        assertTrue(worldPay.worldPayCompletionXML(followUp).startsWith("<CreditCardReturn "));
        followUp.transactionType = WorldPay.TRANSACTION_TYPE.TRANSACTION_TYPE_VOID;
        assertTrue(worldPay.worldPayCompletionXML(followUp).endsWith("</CreditCardVoid>\r\n"));
        // Null data gives an empty string.
        assertEquals("", worldPay.worldPayXML(null));
    }

    @Test
    public void completionAndVoidArePostedAtOnceWithTheRequestBeforeTheReply() {
        WorldPay.WorldPayData completion = data(WorldPay.TRANSACTION_TYPE.TRANSACTION_TYPE_COMPLETION);
        completion.transactionID = "100001";
        worldPay.returnRequest = true;
        // A completion needs no reader and is posted at once; returnRequest puts the request, a
        // blank line and then the reply into one callback text.
        assertEquals(0, worldPay.executeTransaction(null, completion, listener, false));

        String result = onlyResult();
        // The request and the reply are split at the first CRLF CRLF.
        int split = result.indexOf("\r\n\r\n");
        assertTrue(result.substring(0, split).contains("<TransactionID>100001</TransactionID>"));
        assertTrue(result.substring(split).contains("<CreditCardAuthorizationCompletionResponse"));
        assertTrue(result.substring(split).contains(APPROVED));

        callbacks.clear();
        completion.transactionID = "";
        // An empty transactionID still builds a request with an empty TransactionID element, and
        // with the last argument true that request is what comes back.
        worldPay.executeTransaction(null, completion, listener, true);
        assertTrue(onlyResult().contains("<TransactionID></TransactionID>"));

        callbacks.clear();
        completion.transactionID = "100001";
        completion.transactionType = WorldPay.TRANSACTION_TYPE.TRANSACTION_TYPE_VOID;
        worldPay.returnRequest = false;
        // A void given a reader is also posted at once and leaves m_recListener with the app.
        assertEquals(0, worldPay.executeTransaction(reader, completion, listener, false));
        assertTrue(onlyResult().contains("<CreditCardVoidResponse"));
        assertSame(app, reader.m_recListener);
    }

    @Test
    public void cancelEndsThePendingTransaction() {
        // With nothing pending, cancel returns 27136. Once a sale is pending it returns 0 and
        // restores the app listener, and a later result gives no callback.
        assertEquals(27136, worldPay.cancelTransaction());
        worldPay.executeTransaction(reader, data(WorldPay.TRANSACTION_TYPE.TRANSACTION_TYPE_SALE), listener, false);

        assertEquals(0, worldPay.cancelTransaction());
        assertSame(app, reader.m_recListener);
        assertEquals(27136, worldPay.cancelTransaction());
        worldPay.emvTransactionData(emv(10));
        assertTrue(callbacks.isEmpty());
    }

    @Test
    public void returnCodes() {
        WorldPay.WorldPayData sale = data(WorldPay.TRANSACTION_TYPE.TRANSACTION_TYPE_SALE);
        // Null data, a null listener or a null reader for a sale each return 4; an empty amount
        // returns 27392 without taking the listener.
        assertEquals(4, worldPay.executeTransaction(reader, null, listener, false));
        assertEquals(4, worldPay.executeTransaction(reader, sale, null, false));
        assertEquals(4, worldPay.executeTransaction(null, sale, listener, false));
        sale.amount = "";
        assertEquals(27392, worldPay.executeTransaction(reader, sale, listener, false));
        assertSame(app, reader.m_recListener);

        reader.device_disconnectBLE();
        sale.amount = "1.00";
        // A sale on a disconnected reader returns 11, and it neither takes the listener nor calls
        // back.
        assertEquals(11, worldPay.executeTransaction(reader, sale, listener, false));
        assertSame(app, reader.m_recListener);
        assertTrue(callbacks.isEmpty());
    }

    @Test
    public void neo2StartsWithTheTagListThatMsrOnlyChooses() {
        byte[][] started = new byte[1][];
        // The overridden start records the tag list WorldPay passes and returns a nonzero code,
        // yet executeTransaction still returns 0.
        IDT_VP3300 neo2 = new IDT_VP3300(app, RuntimeEnvironment.getApplication()) {
            @Override
            public int device_startTransaction(double amount, double other, int type, int timeout, byte[] tags) {
                started[0] = tags;
                return 61027;
            }
        };
        neo2.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB);
        WorldPay.WorldPayData sale = data(WorldPay.TRANSACTION_TYPE.TRANSACTION_TYPE_SALE);
        sale.msrOnly = true;
        assertEquals(0, worldPay.executeTransaction(neo2, sale, listener, false));
        // msrOnly gives DFEF37 the value 01 and enableCTLS gives it 07; DFED46 is 01 both times.
        assertArrayEquals(Common.getByteArray("DFEF370101DFED460101"), started[0]);

        sale.msrOnly = false;
        sale.enableCTLS = true;
        new WorldPay().executeTransaction(neo2, sale, listener, false);
        assertArrayEquals(Common.getByteArray("DFEF370107DFED460101"), started[0]);
    }

    @Test
    public void neo2ShowsTheGatewaysAnswer() {
        reader.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT);
        worldPay.executeTransaction(reader, data(WorldPay.TRANSACTION_TYPE.TRANSACTION_TYPE_SALE), listener, false);
        reader.m_recListener.emvTransactionData(emv(2));
        assertTrue(onlyResult().contains(APPROVED));
        // On a NEO2 the reader's display shows APPROVED or DECLINED according to the gateway's
        // reply; an empty accountToken draws an Invalid credentials reply.
        assertEquals("APPROVED", reader.display);

        WorldPay.WorldPayData noCredentials = data(WorldPay.TRANSACTION_TYPE.TRANSACTION_TYPE_SALE);
        noCredentials.accountToken = "";
        worldPay.executeTransaction(reader, noCredentials, listener, false);
        reader.m_recListener.emvTransactionData(emv(2));
        assertTrue(((String) callbacks.get(1)[0]).contains("<ExpressResponseMessage>Invalid credentials"));
        assertEquals("DECLINED", reader.display);
    }

    @Test
    public void anErrorResultGivesItsText() {
        worldPay.executeTransaction(reader, data(WorldPay.TRANSACTION_TYPE.TRANSACTION_TYPE_SALE), listener, false);
        reader.m_recListener.emvTransactionData(emv(10));

        // Result 10 gives the callback this fixed text with code 10, and the event is also
        // forwarded to the app listener; an unknown code gives an empty error string.
        assertEquals("err response or data", onlyResult());
        assertEquals(10, callbacks.get(0)[1]);
        assertTrue(appEvents.contains("emvTransactionData"));
        assertEquals("", WorldPay.getErrorString(9999));
    }

    @Test
    public void aFailedPostGivesNothing() {
        // A failed post gives an empty string.
        assertEquals("", worldPay.postToWorldPay(true, "not xml", 5000));
    }

    @Test
    public void swipeRecordsBecomeKbCardData() {
        byte[] record = Common.getByteArray("02160080000503000300" + "6162633b31323334" + "AABB0C03");
        // The header and trailer stay hex while the track bytes between them come out as text, and
        // a header with extra fields keeps them.
        assertEquals("02160080000503000300ABC;1234AABB0C03", worldPay.msrToKB(record));
        byte[] withKsn = Common.getByteArray("021600804005030003000201" + "02" + "6162633b31323334" + "03");
        assertEquals("02160080400503000300020102ABC;123403", worldPay.msrToKB(withKsn));
        // A record too short to parse, or one whose header length doesn't match, comes back as
        // lowercase hex; empty input gives empty output.
        assertEquals("02aabb03", worldPay.msrToKB(Common.getByteArray("02AABB03")));
        byte[] badLength = Common.getByteArray("021600800090030003006162633b31323334aabb0c03");
        assertEquals("021600800090030003006162633b31323334aabb0c03", worldPay.msrToKB(badLength));
        assertEquals("", worldPay.msrToKB(new byte[0]));

        // makeCommand wraps AABBCC with a 020300 prefix and a DD3103 suffix, while the second
        // input is returned byte for byte.
        assertArrayEquals(Common.getByteArray("020300AABBCCDD3103"), worldPay.makeCommand("AABBCC"));
        assertArrayEquals(Common.getByteArray("5669564f00"), worldPay.makeCommand("5669564f00"));
    }

    @Test
    public void emvTagsBecomeKbCardDataWithFallbacks() {
        worldPay.device = reader;
        IDTEMVData card = emv(9);
        card.unencryptedTags.put("FFEE12", Common.getByteArray("0102"));
        card.unencryptedTags.put("5A", Common.getByteArray("4761739001010010"));
        card.unencryptedTags.put("9F02", new byte[150]);
        card.encryptedTags.put("5F20", new byte[300]);
        card.maskedTags.put("5a", Common.getByteArray("476173CCCCCC0010"));

        String kb = worldPay.createQCKB(null, card);
        // The card data begins with fixed DFEE25 and DFEE26 tags, then FFEE12's value as DFEE12,
        // then 4F with length 0.
        assertTrue(kb.startsWith("DFEE25020203DFEE26022000DFEE120201024F0050"));
        assertTrue(kb.contains("5A084761739001010010"));
        assertTrue(kb.contains("DFEF5B08476173CCCCCC0010"));
        // Lengths over 127 use the long BER form, so 150 becomes 81 96 and 300 becomes 82 01 2C.
        assertTrue(kb.contains("9F028196" + Common.bytesToHex(new byte[150])));
        assertTrue(kb.contains("5F2082012C" + Common.bytesToHex(new byte[300])));
        StringBuilder firmware = new StringBuilder();
        reader.device_getFirmwareVersion(firmware);
        String firmwareHex = Common.bytesToHex(firmware.toString().getBytes());
        // DFEF57 carries the reader's firmware version string, preceded by a one-byte length.
        assertTrue(kb.contains("DFEF57" + String.format("%02X", firmwareHex.length() / 2) + firmwareHex));
        // FFEE12 itself is not sent, and building the data leaves the reader ready for the next
        // command and swipe.
        assertFalse(kb.contains("FFEE12"));
        assertTrue(IDT_Device.readyForCardSwipe && IDT_Device.readyForNextCommand);

        card.unencryptedTags.put("DFEE23", Common.getByteArray("02160080000503000300" + "6162633b31323334" + "AABB0C03"));
        // Once DFEE23 is present, createQCKB returns its msrToKB form instead of the tag list.
        assertEquals("02160080000503000300ABC;1234AABB0C03", worldPay.createQCKB(null, card));
    }

    @Test
    public void nestedFf8105TagsReplaceTheCardsTags() {
        worldPay.device = reader;
        IDTEMVData card = emv(9);
        card.unencryptedTags.put("9F02", Common.getByteArray("000000000100"));
        // FF8105 holds tags in the same tag-length-value form, and they replace the card's own, so
        // 9F02 comes from inside.
        card.unencryptedTags.put("FF8105", Common.getByteArray("9F0206000000001234" + "5A04476173CC" + "5A0411223344"));

        String kb = worldPay.createQCKB(null, card);
        assertTrue(kb.contains("9F0206000000001234"));
        assertTrue(kb.contains("5A0411223344"));
        // Of the two inner 5A tags, the later one is sent as 5A and the earlier one appears under
        // DFEF5B.
        assertTrue(kb.contains("DFEF5B04476173CC"));
    }
}
