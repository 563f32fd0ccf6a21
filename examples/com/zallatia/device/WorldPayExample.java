package com.zallatia.device;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import elementexpress.ElementExpressGateway;

/**
 * Plays WorldPay's caller and the card holder: a SALE through the stand-in VP3300, posted to the
 * stand-in gateway, then a COMPLETION of that sale, a cancel with nothing pending, and an amount
 * that does not parse. Run it with the README's WorldPay command.
 */
@RunWith(RobolectricTestRunner.class)
public class WorldPayExample {

    /**
     * Holds the last text given to the WorldpayListener; after the sale this is the gateway's
     * reply, from which the TransactionID is taken.
     */
    private String reply;

    @Test
    public void run() throws Exception {
        ElementExpressGateway.start();
        // The app's own reader listener, which WorldPay forwards the reader's other events to.
        OnReceiverListener app = (OnReceiverListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {OnReceiverListener.class}, (proxy, method, args) -> {
                    System.out.println("app listener: " + method.getName());
                    return null;
                });
        IDT_VP3300 reader = new IDT_VP3300(app, RuntimeEnvironment.getApplication());
        reader.device_enableBLESearch(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT, IDT_VP3300.advertisedName, 30000);
        WorldpayListener listener = (result, resultCode, dataInt) -> {
            reply = result;
            System.out.println("WorldPayCallback " + resultCode + ":\n" + result);
        };

        WorldPay worldPay = new WorldPay();
        WorldPay.WorldPayData sale = credentials(new WorldPay.WorldPayData());
        sale.amount = "12.34";
        sale.isTest = true;
        // With the last argument false, the sale waits for the card and is then posted;
        // WorldPayTest shows that true returns the request XML to the callback instead.
        System.out.println("SALE started: " + worldPay.executeTransaction(reader, sale, listener, false));

        // The card holder inserts a chip card; the reader reads it and asks for completion.
        reader.card = emv(0);
        reader.card.unencryptedTags.put("9F02", Common.getByteArray("000000001234"));
        reader.card.unencryptedTags.put("5F20", "DOE/JOHN".getBytes(StandardCharsets.US_ASCII));
        reader.card.unencryptedTags.put("DFEF57", "VP3300".getBytes(StandardCharsets.US_ASCII));
        reader.card.maskedTags.put("5A", Common.getByteArray("476173CCCCCC0010"));
        reader.card.encryptedTags.put("57", Common.getByteArray("8C2B6E4B0F1D3A59A1C2E3F405162738"));
        // Result 4 produces no callback; idling the main looper lets whatever it posted run before
        // result 2 triggers the post.
        reader.m_recListener.emvTransactionData(emv(4));
        shadowOf(Looper.getMainLooper()).idle();
        reader.m_recListener.emvTransactionData(emv(2));

        Matcher id = Pattern.compile("<TransactionID>(\\d+)</TransactionID>").matcher(reply);
        WorldPay.WorldPayData completion = credentials(new WorldPay.WorldPayData());
        completion.transactionType = WorldPay.TRANSACTION_TYPE.TRANSACTION_TYPE_COMPLETION;
        // If the reply has no TransactionID, the completion is sent with an empty one, which
        // WorldPayTest shows still produces a request.
        completion.transactionID = id.find() ? id.group(1) : "";
        completion.amount = "12.34";
        completion.originalAmount = "12.34";
        completion.isTest = true;
        // returnRequest makes the callback text the request XML, then a blank line, then the
        // reply.
        worldPay.returnRequest = true;
        // A completion needs no reader, so null is passed and the request is posted at once.
        System.out.println("COMPLETION: " + worldPay.executeTransaction(null, completion, listener, false));

        // With nothing pending, WorldPayTest expects this to return 27136.
        System.out.println("cancel with nothing pending: " + worldPay.cancelTransaction());
        WorldPay.WorldPayData badAmount = credentials(new WorldPay.WorldPayData());
        badAmount.amount = "twelve";
        // The printed return code shows how executeTransaction treats an amount that does not
        // parse.
        System.out.println("amount \"twelve\": " + worldPay.executeTransaction(reader, badAmount, listener, false));
    }

    private static WorldPay.WorldPayData credentials(WorldPay.WorldPayData data) {
        data.accountID = "1013963";
        data.accountToken = "683EF2A6F3F2E0E2B3B3B5C7E4BD61D4A3B0B8B3";
        data.acceptorID = "3928907";
        return data;
    }

    private static IDTEMVData emv(int result) {
        IDTEMVData data = new IDTEMVData();
        data.result = result;
        return data;
    }
}
