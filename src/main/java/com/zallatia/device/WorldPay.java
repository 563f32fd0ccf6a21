/*
 * Runs a card payment against a payment host's XML interface: sale and pre-authorization read a
 * card through an IDT_Device, while completion, void and return are sent without a reader.
 * executeTransaction saves the app's listener from device.m_recListener and installs this object,
 * so emvTransactionData and swipeMSRData receive the read. They build card data with createQCKB
 * and msrToKB, wrap it with worldPayXML, post it through postToWorldPay unless xmlOnly is set, and
 * report through deliverResult. deliverResult, cancelTransaction and the start failures restore
 * the saved listener and clear transactionData, the field that marks a transaction in progress.
 */
package com.zallatia.device;

import android.os.Handler;
import android.os.StrictMode;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Stands in for the app's OnReceiverListener while a card transaction runs: reader events arrive
 * here, some are forwarded to savedReceiverListener, and the rest are handled or dropped. The
 * fields are shared by executeTransaction, the reader callbacks and the two posted Runnables, and
 * each card transaction overwrites them when it starts.
 */
public class WorldPay implements OnReceiverListener {
	/**
	 * Set once in the constructor and used only to post completeTransactionTask and
	 * authenticateTransactionTask.
	 */
	private Handler handler = null;
    /**
     * When true, every delivered host response is preceded by the pretty-printed request XML and a
     * blank line, on the card path and on the completion, void and return path alike. It has no
     * effect when xmlOnly is set, because then only the request is delivered.
     */
    public boolean returnRequest = false;
    /**
     * Non-null only while a card transaction still owes its caller a result. deliverResult checks
     * and then clears it, so a second result for the same transaction is dropped;
     * cancelTransaction and the start failures clear it as well.
     */
    private WorldpayListener worldPayListener = null;
    /**
     * The listener that was in device.m_recListener when the card transaction started. Events this
     * class does not consume, such as connect, disconnect, LCD and contactless events, are passed
     * on to it, and it is put back into the device when the transaction ends.
     */
    private OnReceiverListener savedReceiverListener = null;
    /**
     * Set only on the card path; the completion, void and return path leaves it as it was.
     * cancelTransaction, the Runnables and, in some cases, createQCKB call into it, so they need a
     * card transaction to have been started first.
     */
    IDT_Device device = null;
    /**
     * The request of the card transaction in progress, null when none is. cancelTransaction reads
     * null as nothing to cancel, and the callbacks write the read card data and input code into it
     * before building the XML.
     */
    private WorldPayData transactionData = null;
    /**
     * Copied from the executeTransaction argument; when true the card callbacks deliver the
     * request XML and skip the network post.
     */
    private boolean xmlOnly = false;
    /**
     * Raw track bytes cached from the latest read, cleared when each card transaction starts and
     * at the top of swipeMSRData. When non-null, createQCKB formats these bytes and ignores any
     * EMV tags.
     */
    private byte[] trackData = null;
    /**
     * Set only by completeTransactionTask once the SDK accepts the completion. On non-NEO2
     * readers, emvTransactionData treats tagged data as the final read only after this becomes
     * true.
     */
    boolean transactionCompleted = false;
	/**
	 * True for the NEO2 Bluetooth and USB device types. It changes how executeTransaction starts
	 * the read, lets tagged EMV data be used without a completion step, and makes the callbacks
	 * show the approval result on the reader.
	 */
	private boolean isNeo2Device = false;
	
    /**
     * Each of these code enums is written into the request XML by its ordinal, so reordering,
     * inserting or removing a constant changes the number sent. Example:
     * CARD_HOLDER_PRESENT_CODE_PRESENT is third in this list and goes out as 2.
     */
    public enum CARD_HOLDER_PRESENT_CODE
    {
        CARD_HOLDER_PRESENT_CODE_DEFAULT,
        CARD_HOLDER_PRESENT_CODE_UNKNOWN,
        CARD_HOLDER_PRESENT_CODE_PRESENT,
        CARD_HOLDER_PRESENT_CODE_NOT_PRESENT,
        CARD_HOLDER_PRESENT_CODE_MAIL_ORDER,
        CARD_HOLDER_PRESENT_CODE_PHONE_ORDER,
        CARD_HOLDER_PRESENT_CODE_STANDING_AUTH,
        CARD_HOLDER_PRESENT_CODE_ECOMMERCE
    };
	
    /**
     * Sent by ordinal as CardInputCode: the default CHIP_READ goes out as 6, a plain swipe sets
     * MAGSTRIPE_READ and sends 2, and an EMV result 7 sets MAGSTRIPE_READ_CHIP_READ_FAILURE and
     * sends 9.
     */
    public enum CARD_INPUT_CODE
    {
        CARD_INPUT_CODE_DEFAULT,
		CARD_INPUT_CODE_UNKNOWN,
        CARD_INPUT_CODE_MAGSTRIPE_READ,
        CARD_INPUT_CODE_CONTACTLESS_MAGSTRIPE_READ,
        CARD_INPUT_CODE_MANUAL_KEYED,
        CARD_INPUT_CODE_MANUAL_KEYED_MAGSTRIPE_FAILURE,
        CARD_INPUT_CODE_CHIP_READ,
        CARD_INPUT_CODE_CONTACTLESS_CHIP_READ,
        CARD_INPUT_CODE_MANUAL_KEYED_CHIP_READ_FAILURE,
        CARD_INPUT_CODE_MAGSTRIPE_READ_CHIP_READ_FAILURE,
        CARD_INPUT_CODE_MAGSTRIPE_READ_NON_TECHNICAL_FALLBACK
    };
	
    /**
     * Sent by ordinal as CardPresentCode; the WorldPayData default PRESENT goes out as 2.
     */
    public enum CARD_PRESENT_CODE
    {
        CARD_PRESENT_CODE_DEFAULT,
		CARD_PRESENT_CODE_UNKNOWN,
        CARD_PRESENT_CODE_PRESENT,
        CARD_PRESENT_CODE_NOT_PRESENT
    };
	
    /**
     * Sent by ordinal as MarketCode; the default RETAIL is eighth in the list and goes out as 7.
     */
    public enum MARKET_CODE
    {
        MARKET_CODE_DEFAULT,
		MARKET_CODE_AUTO_RENTAL,
        MARKET_CODE_DIRECT_MARKETING,
        MARKET_CODE_ECOMMERCE,
        MARKET_CODE_FOOD_RESTAURANT,
        MARKET_CODE_HOTEL_LODGING,
        MARKET_CODE_PETROLEUM,
        MARKET_CODE_RETAIL,
        MARKET_CODE_QSR,
        MARKET_CODE_GROCERY
    };	
	
    /**
     * Sent by ordinal as TerminalCapabilityCode; the default CHIP_READER goes out as 6.
     */
    public enum TERMINAL_CAPABILITY_CODE
    {
        TERMINAL_CAPABILITY_CODE_DEFAULT,
		TERMINAL_CAPABILITY_CODE_UNKNOWN,
        TERMINAL_CAPABILITY_CODE_NO_TERMINAL,
        TERMINAL_CAPABILITY_CODE_MAGSRIPE_READER,
        TERMINAL_CAPABILITY_CODE_CONTACTLESS_MAGSTRIPE_READER,
        TERMINAL_CAPABILITY_CODE_KEY_ENTERED,
        TERMINAL_CAPABILITY_CODE_CHIP_READER,
        TERMINAL_CAPABILITY_CODE_CONTACTLESS_CHIP_READER
    };
	
    /**
     * Sent by ordinal as TerminalEnvironmentCode; the default LOCAL_UNATTENDED goes out as 3.
     */
    public enum TERMINAL_ENVIRONMENT_CODE_TYPE
    {
        TERMINAL_ENVIRONMENT_CODE_DEFAULT,
		TERMINAL_ENVIRONMENT_CODE_NO_TERMINAL,
        TERMINAL_ENVIRONMENT_CODE_LOCAL_ATTENDED,
        TERMINAL_ENVIRONMENT_CODE_LOCAL_UNATTENDED,
        TERMINAL_ENVIRONMENT_CODE_REMOTE_ATTENDED,
        TERMINAL_ENVIRONMENT_CODE_REMOTE_UNATTENDED,
        TERMINAL_ENVIRONMENT_CODE_ECOMMERCE
    };
    /**
     * Sent by ordinal as TerminalType; the default POINT_OF_SALE goes out as 1.
     */
    public enum TERMINAL_TYPE
    {
        TERMINAL_TYPE_UNKNOWN,
        TERMINAL_TYPE_POINT_OF_SALE,
        TERMINAL_TYPE_ECOMMERCE,
        TERMINAL_TYPE_MOTO,
        TERMINAL_TYPE_FUEL_PUMP,
        TERMINAL_TYPE_ATM,
        TERMINAL_TYPE_VOICE
    };
	
    /**
     * Not sent by ordinal. executeTransaction sends COMPLETION, VOID and RETURN without a card
     * read; worldPayXML picks its root element by SALE versus anything else, and
     * worldPayCompletionXML by RETURN, VOID or anything else.
     */
    public enum TRANSACTION_TYPE
    {
        TRANSACTION_TYPE_SALE,
        TRANSACTION_TYPE_PRE_AUTH,
        TRANSACTION_TYPE_COMPLETION,
        TRANSACTION_TYPE_VOID,
        TRANSACTION_TYPE_RETURN
    };
	
	
    /**
     * Mutable request filled by the caller and written to by this class: the XML builders replace
     * null strings and store generated reference and ticket numbers back into it, and the card
     * callbacks overwrite cardData and cardInputCode. Reusing one instance for a second request
     * therefore reuses the generated numbers.
     */
    public static class WorldPayData {
        public MARKET_CODE marketCode = MARKET_CODE.MARKET_CODE_RETAIL;
        /**
         * Left empty, a random number is generated by whichever builder runs first and stored
         * here, so later requests built from the same object send the same value.
         */
        public String referenceNumber = "";
        public String ticketNumber = "";
        /**
         * Sent as TerminalID. The builders turn null into empty and empty into 0001, so this
         * default of 01 is sent unchanged.
         */
        public String terminalID = "01";
        /**
         * Kept as text: executeTransaction parses it with Double.valueOf only to start the read,
         * while both builders copy the string verbatim into TransactionAmount. Example: 12.50
         * starts the read at 12.5 and is sent as 12.50; an empty or non-numeric value makes a card
         * transaction return 27392.
         */
        public String amount = "";
        /**
         * Overwritten by the card callbacks with the output of createQCKB before the request is
         * built, so a value set by the caller is replaced on the card path.
         */
        public String cardData = "";
        public String accountID = "";
        public String accountToken = "";
        public String acceptorID = "";
        public TERMINAL_ENVIRONMENT_CODE_TYPE terminalEnvironmentCode = TERMINAL_ENVIRONMENT_CODE_TYPE.TERMINAL_ENVIRONMENT_CODE_LOCAL_UNATTENDED;
        public TERMINAL_TYPE terminalType = TERMINAL_TYPE.TERMINAL_TYPE_POINT_OF_SALE;
        public TERMINAL_CAPABILITY_CODE terminalCapabilityCode = TERMINAL_CAPABILITY_CODE.TERMINAL_CAPABILITY_CODE_CHIP_READER;
        public CARD_PRESENT_CODE cardPresentCode = CARD_PRESENT_CODE.CARD_PRESENT_CODE_PRESENT;
        public CARD_HOLDER_PRESENT_CODE cardHolderPresent = CARD_HOLDER_PRESENT_CODE.CARD_HOLDER_PRESENT_CODE_PRESENT;
        public CARD_INPUT_CODE cardInputCode = CARD_INPUT_CODE.CARD_INPUT_CODE_CHIP_READ;
		
        /**
         * These amounts and transactionID appear only in the completion, void and return request;
         * worldPayXML does not send them. worldPayCompletionXML turns a null amount into 0.00 and
         * a null transactionID into empty.
         */
        public String originalAmount = "0.00";
        /**
         * Names the earlier transaction that a completion, void or return request refers to.
         */
        public String transactionID = "";
        public String salesTax = "0.00";
        public String tip = "0.00";
        public String cashBack = "0.00";

        /**
         * SALE and PRE_AUTH read a card; any other value takes the no-reader path in
         * executeTransaction.
         */
        public TRANSACTION_TYPE transactionType = TRANSACTION_TYPE.TRANSACTION_TYPE_SALE;
        /**
         * When true, postToWorldPay posts to the certification host instead of the production one.
         */
        public boolean isTest = false;
        /**
         * On NEO2 it chooses the MSR tag list; on other readers it also starts an MSR swipe before
         * the transaction start call.
         */
        public boolean msrOnly = false;
        /**
         * Passed to the reader start call on the card path; the completion, void and return path
         * does not use it.
         */
        public int timeout = 30;
        
        /**
         * When true the builders add DuplicateCheckDisableFlag set to 1, and duplicateOverride
         * likewise adds DuplicateOverrideFlag; with both false the elements are left out.
         */
        public boolean duplicateCheck = false;
        public boolean duplicateOverride = false;
        
        /**
         * Chooses device_startTransaction over emv_startTransaction on readers other than NEO2,
         * and, unless msrOnly is set, chooses the tag list on NEO2.
         */
        public boolean enableCTLS = false;
    }
	
    /**
     * Both steps act on the calling thread: one replaces its StrictMode policy and the other binds
     * the Handler to its looper.
     */
    public WorldPay(){
        // A policy that permits everything means the blocking HTTP post in postToWorldPay is not
        // rejected when it runs on this thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // new Handler() binds to the current thread's looper and fails on a thread without one, so
        // the posted Runnables run on the thread that built this object.
        handler = new Handler();
    }
    
    /**
     * For COMPLETION, VOID and RETURN, builds and posts the request at once. For SALE and
     * PRE_AUTH, starts a card read whose outcome reaches WorldPayCallback later, at most once.
     * Returns 0 when started or done. Returns 4 when transactionData or listener is null, or when
     * reader is null on the card path. Returns 27392 when amount does not parse. Otherwise
     * returns the device start result.
     */
    public int executeTransaction(IDT_Device reader, WorldPayData transactionData, WorldpayListener listener, boolean xmlOnly){
        // Stays 0 on the completion, void and return path, where it is also the code passed to the
        // callback.
        int ret = 0;
        
        String xml = "";
        
        // Both a request and a listener are needed for either path; a missing one returns 4
        // without touching the device or any field.
        if((transactionData != null) && (listener != null)) {
            // COMPLETION, VOID and RETURN take this path: they name an earlier transaction by its
            // ID, so no card is read. The callback fires synchronously on the calling thread with
            // ret 0, no reader is needed, and the device listener is not touched.
            if(transactionData.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_COMPLETION
                    || transactionData.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_VOID
                    || transactionData.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_RETURN) {
            	// The request is built in both modes, so generated reference and ticket numbers
            	// are stored into transactionData even when only the XML is wanted.
            	xml = worldPayCompletionXML(transactionData);
                if (xmlOnly) {
                	listener.WorldPayCallback(xml, ret, 0);
                }
                else {
                	// Blocks this thread until the host answers or the 20000 ms connect and read
                	// timeouts expire; a failure arrives as an empty response string, still with
                	// code 0.
                	String response = postToWorldPay(transactionData.isTest, xml, 20000);

                    // With returnRequest the request is pretty-printed and placed before the
                    // response, separated by a blank line.
                    listener.WorldPayCallback(returnRequest ? prettyPrintXml(xml) + "\r\n\r\n" + response : response, ret, 0);
                }
            } else {
                // The card path returns before any reader event arrives; its result comes later
                // through the reader callbacks.
                if(reader != null){
                    ret = 0;
                    device = reader;
                    
                    ReaderInfo.DEVICE_TYPE deviceType = device.device_getDeviceType();
                    // Reset before the check so a previous NEO2 transaction does not carry its
                    // flag over to another reader.
                    isNeo2Device = false;
                    if ((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) 
                			|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)) {
                    	isNeo2Device = true;
                    }
                    
                    this.xmlOnly = xmlOnly;
                    
                    // Clears the previous transaction's cached tracks so swipeMSRData or
                    // emvTransactionData cannot format them for this one.
                    trackData = null;
                    
                    worldPayListener = listener;
                    // The current listener is saved before this object replaces it, so
                    // savedReceiverListener holds the app's listener. A new card transaction
                    // therefore needs the previous one to have delivered or been cancelled first,
                    // so that the app's listener is back in the device when it is saved.
                    savedReceiverListener = device.m_recListener;
                    this.transactionData = transactionData;
                    device.m_recListener = this;
                    
                    //tell the SDK to not authenticate the transaction automatically
                    IDT_Device.emv_setAutoAuthenticateTransaction(false);
                    
                    //tell the SDK to not complete the transaction automatically
                    IDT_Device.emv_setAutoCompleteTransaction(false);
                    
                    // Reset so that on non-NEO2 readers tagged EMV data is not taken as final
                    // until completeTransactionTask succeeds for this transaction.
                    transactionCompleted = false;
                    
                    double amount = 0.0;
                    
                    try {
                        // Example: 12.50 becomes 12.5 for the reader; an empty string throws
                        // NumberFormatException and null throws NullPointerException, and the
                        // catch turns both into 27392.
                        amount = Double.valueOf(transactionData.amount);
                    }
                    catch (Exception e) {
                        ret = 27392;
                        // no transaction starts, so the app's listener is put back
                        this.transactionData = null;
                        device.m_recListener = savedReceiverListener;
                        worldPayListener = null;
                        return ret;
                    }
                    
					// A static on IDT_Device, so the value applies to every reader object and not
					// only to this one.
					IDT_Device.maxLoopNum = 2;
					
                    // NEO2 readers get a tag list with the start call: msrOnly chooses the MSR
                    // list, else enableCTLS chooses between the two others. Other readers start
                    // with null.
                    if (isNeo2Device) {
                    	byte[] tags2Read = null;
                    	if (transactionData.msrOnly) {
                    		tags2Read = Common.getByteArray("DFEF370101DFED460101");
                    	}
                    	
                    	else if (transactionData.enableCTLS) {
                    		tags2Read = Common.getByteArray("DFEF370107DFED460101");
                    	}
                    	else {
                    		tags2Read = Common.getByteArray("DFEF370105DFED460101");
                    	}
                    	ret = device.device_startTransaction(amount, 0.0, 0, transactionData.timeout, tags2Read);
                    }
                    else {
                    	
                        if (transactionData.msrOnly) {
                        	// The return value of the swipe start is ignored, and one of the start
                        	// calls below still runs, so only that call's result decides ret.
                        	device.msr_startMSRSwipe();
                        }
                        
                    	if (transactionData.enableCTLS) {
                        	ret = device.device_startTransaction(amount, 0.0, 0, transactionData.timeout, null);
                    	}
                    	else {
                    		ret = device.emv_startTransaction(amount, 0.0, 0, transactionData.timeout, null, false);
                    	}
                    }
                    
                    // 61027 counts as a successful start, the same way the posted Runnables treat
                    // it.
                    if (ret == 61027) {
                    	ret = 0;
                    }
                    
                    if (ret != 0) {
                    	// reset still on failure
                    	this.transactionData = null;
                        device.m_recListener = savedReceiverListener;
                        worldPayListener = null;
                    }
                }else{
                    // A card transaction needs a reader; nothing is saved or swapped before
                    // returning 4.
                    ret = 4;
                }
            }
        } else {
            ret = 4;
        }
        
        return ret;
    }
    
    /**
     * Returns 27136 when no transaction is in progress, which getErrorString maps to an
     * unsupported-command message, and otherwise the device cancel result. The saved listener is
     * put back and worldPayListener cleared before the device is told to cancel, so reader events
     * that follow go to the app's listener and nothing is delivered to the WorldpayListener.
     * transactionData is cleared whatever the cancel returns.
     */
    public int cancelTransaction() {
    	int ret = 0;
    	
    	if (transactionData == null) {
    		ret = 27136;
    	}
    	else {
            device.m_recListener = savedReceiverListener;
            worldPayListener = null;
    		ret = device.device_cancelTransaction();
    		transactionData = null;
    	}    	
    	
    	return ret;
    }
    
    /**
     * Reports a result at most once per transaction: the WorldpayListener is called only while it
     * is still set, then the saved listener is put back into the device and the listener and
     * transactionData are cleared. The restore happens after the callback returns, so reader
     * events raised during the callback still arrive here. Both card callbacks and both posted
     * Runnables end through this method.
     */
    private void deliverResult(String resultStr, int resultCode, int dataInt) {
    	if (worldPayListener != null) {
    		worldPayListener.WorldPayCallback(resultStr, resultCode, dataInt);
    		
    		device.m_recListener = savedReceiverListener;
    		worldPayListener = null;
    		transactionData = null;
    	}
    }

    /**
     * Re-serializes XML with indentation and a UTF-8 declaration. Any failure, including an empty
     * or non-XML string, returns an empty string, so postToWorldPay turns a failed or malformed
     * reply into empty text.
     */
    private static String prettyPrintXml(String xml) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setValidating(false);
            try {
                // do not resolve external entities from the parsed document
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (Exception featureException) {
                // the parser does not support these features
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xml));
            // The whole string is parsed at once; a reply that is empty or not well-formed throws
            // and leads to the empty return below.
            Document doc = db.parse(is);
            // A default Transformer copies the parsed document unchanged, and INDENT adds line
            // breaks and indentation between elements.
            Transformer xmlTransform = TransformerFactory.newInstance().newTransformer();
            xmlTransform.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            xmlTransform.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter writer = new StringWriter();
            xmlTransform.transform(new DOMSource(doc), new StreamResult(writer));
            return writer.toString();
        }
        catch (Exception e) {
            return "";
        }
    }
    
    /**
     * Builds the sale or authorization request with the card data in MagneprintData. It writes
     * back into its argument: null strings become empty, and empty reference, ticket and terminal
     * values are replaced by generated or default ones. Strings are appended as they are and enum
     * codes as ordinals. Returns an empty string for a null argument.
     */
    public String worldPayXML(WorldPayData worldPayData) {
        if (worldPayData == null) {
            return "";
        }
        
        if (worldPayData.ticketNumber == null) {
            worldPayData.ticketNumber = "";
        }
        
        if (worldPayData.referenceNumber == null) {
            worldPayData.referenceNumber = "";
        }
        
        if (worldPayData.cardData == null) {
        	worldPayData.cardData = "";
        }
        
        if (worldPayData.cardData == null) {
            worldPayData.cardData = "";
        }
        
        if (worldPayData.terminalID == null) {
            worldPayData.terminalID = "";
        }
        
        if (worldPayData.amount == null) {
            worldPayData.amount = "";
        }
        
        if (worldPayData.accountID == null) {
            worldPayData.accountID = "";
        }
        
        if (worldPayData.accountToken == null) {
            worldPayData.accountToken = "";
        }
        
        if (worldPayData.acceptorID == null) {
            worldPayData.acceptorID = "";
        }
        
        StringBuilder xml = new StringBuilder();
        
        // SALE opens CreditCardSale; PRE_AUTH and any other type open CreditCardAuthorization, and
        // the closing tag below is chosen by the same test so the two always match.
        if (worldPayData.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_SALE) {
            xml.append("<CreditCardSale xmlns=\"https://transaction.elementexpress.com\">\r\n");
        }
        else {
            xml.append("<CreditCardAuthorization xmlns=\"https://transaction.elementexpress.com\">\r\n");
        }
        
        xml.append("    <Credentials>\r\n");
        xml.append("        <AccountID>");
        xml.append(worldPayData.accountID);
        xml.append("</AccountID>\r\n");
        xml.append("        <AccountToken>");
        xml.append(worldPayData.accountToken);
        xml.append("</AccountToken>\r\n");
        xml.append("        <AcceptorID>");
        xml.append(worldPayData.acceptorID);
        xml.append("</AcceptorID>\r\n");
        xml.append("    </Credentials>\r\n");
        xml.append("    <Application>\r\n");
        xml.append("        <ApplicationID>");
        // ApplicationID, name and version are fixed for every request; only credentials, card,
        // transaction and terminal values vary.
        xml.append("11654");
        xml.append("</ApplicationID>\r\n");
        xml.append("        <ApplicationName>ID Tech Common L2</ApplicationName>\r\n");
        xml.append("        <ApplicationVersion>1.00</ApplicationVersion>\r\n");
        xml.append("     </Application>\r\n");
        xml.append("    <Card>\r\n");
        xml.append("        <MagneprintData>");
        // Holds the string from createQCKB; when a card callback stored null there, the null check
        // above turns it into an empty element.
        xml.append(worldPayData.cardData);
        xml.append("</MagneprintData>\r\n");
        xml.append("        <EncryptedFormat>4</EncryptedFormat>\r\n");
        xml.append("    </Card>\r\n");
        xml.append("    <Transaction>\r\n");
        xml.append("        <TransactionAmount>");
        xml.append(worldPayData.amount);
        xml.append("</TransactionAmount>\r\n");
        xml.append("        <ReferenceNumber>");
        
        if ((worldPayData.referenceNumber == null) || (worldPayData.referenceNumber.length() == 0)) {
            Random rand = new Random();
            // Two draws from 0 to 99999998 are concatenated without padding, so the result has 2
            // to 16 digits. Example: draws 12345678 and 42 give 1234567842. The value is stored
            // back, so later builds reuse it.
            worldPayData.referenceNumber = String.valueOf(rand.nextInt(99999999)) + String.valueOf(rand.nextInt(99999999));
        }
        
        xml.append(worldPayData.referenceNumber);
        
        xml.append("</ReferenceNumber>\r\n");
        xml.append("        <TicketNumber>");
        
        if ((worldPayData.ticketNumber == null) || (worldPayData.ticketNumber.length() == 0)) {
            Random rand = new Random();
            // Draws 0 to 999998 without padding, for example 4711, and stores it back into the
            // request.
            worldPayData.ticketNumber = String.valueOf(rand.nextInt(999999));
        }
        
        xml.append(worldPayData.ticketNumber);
        
        xml.append("</TicketNumber>\r\n");
        xml.append("        <MarketCode>");
        // The enum's ordinal, 7 for the RETAIL default.
        xml.append(worldPayData.marketCode.ordinal());
        xml.append("</MarketCode>\r\n");
        
        // PartialApprovedFlag is sent as 1 on every request, and PaymentType and SubmissionType as
        // 0 below; none of them come from WorldPayData.
        xml.append("        <PartialApprovedFlag>1</PartialApprovedFlag>\r\n");

        if (worldPayData.duplicateCheck) {
        	xml.append("        <DuplicateCheckDisableFlag>1</DuplicateCheckDisableFlag>\r\n");
        }
        
        if (worldPayData.duplicateOverride) {
            xml.append("        <DuplicateOverrideFlag>1</DuplicateOverrideFlag>\r\n");
        }
        
        xml.append("        <PaymentType>0</PaymentType>\r\n");
        xml.append("        <SubmissionType>0</SubmissionType>\r\n");
        xml.append("        <NetworkTransactionID></NetworkTransactionID>\r\n");
        xml.append("    </Transaction>");
        xml.append("    <Terminal>\r\n");
        xml.append("        <TerminalID>");
        
        if ((worldPayData.terminalID == null) || (worldPayData.terminalID.length() == 0)) {
            // Null was already turned into empty above, so this test replaces both with 0001.
            worldPayData.terminalID = "0001";
        }
        
        xml.append(worldPayData.terminalID);
        
        xml.append("</TerminalID>\r\n");
        xml.append("        <TerminalType>");
        // The terminal block follows the ordinal rule: with the WorldPayData defaults it sends
        // TerminalType 1, capability 6, environment 3, card present 2, input 6 and cardholder
        // present 2.
        xml.append(worldPayData.terminalType.ordinal());
        xml.append("</TerminalType>\r\n");
        xml.append("        <TerminalCapabilityCode>");
        xml.append(worldPayData.terminalCapabilityCode.ordinal());
        xml.append("</TerminalCapabilityCode>\r\n");
        xml.append("        <TerminalEnvironmentCode>");
        xml.append(worldPayData.terminalEnvironmentCode.ordinal());
        xml.append("</TerminalEnvironmentCode>\r\n");
        xml.append("        <CardPresentCode>");
        xml.append(worldPayData.cardPresentCode.ordinal());
        xml.append("</CardPresentCode>\r\n");
        // CVVPresenceCode and MotoECICode are fixed values, not taken from WorldPayData.
        xml.append("        <CVVPresenceCode>0</CVVPresenceCode>\r\n");
        xml.append("        <CardInputCode>");
        xml.append(worldPayData.cardInputCode.ordinal());
        xml.append("</CardInputCode>\r\n");
        xml.append("        <CardholderPresentCode>");
        xml.append(worldPayData.cardHolderPresent.ordinal());
        xml.append("</CardholderPresentCode>\r\n");
        xml.append("        <MotoECICode>1</MotoECICode>\r\n");
        xml.append("    </Terminal>\r\n");
        xml.append("    <ExtendedParameters>\r\n");
        xml.append("\t   </ExtendedParameters>\r\n");
        
        if (worldPayData.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_SALE) {
            xml.append("</CreditCardSale>\r\n");
        }
        else {
            xml.append("</CreditCardAuthorization>\r\n");
        }
        
        return xml.toString();
    }
    
    /**
     * Chooses the certification host when isTestAccount is true and the production host otherwise,
     * posts the XML and returns the reply re-indented by prettyPrintXml. timeOut is in
     * milliseconds and applies to connecting and to reading separately. A network failure gives an
     * empty reply, which prettyPrintXml also returns as empty.
     */
    public String postToWorldPay(boolean isTestAccount, String xml, int timeOut) {
        String response = "";
        String postUrl = "";
        
        if (isTestAccount) {
            postUrl = "https://certtransaction.elementexpress.com";
        } else {
            postUrl = "https://transaction.elementexpress.com";
        }
        
        response = httpPost(postUrl, xml, timeOut);
        
        response = prettyPrintXml(response);
        
        return response;
    }
    
    /**
     * Sends requestData as a UTF-8 XML POST body and returns the reply body as text, or an empty
     * string on any exception. HttpURLConnection throws from getInputStream for an HTTP error
     * status, so error replies come back empty too. The connection is disconnected only in the
     * failure branch.
     */
    private static String httpPost(String url, String requestData, int timeOut) {
        String requestResult = "";
        HttpURLConnection connection = null;
        
        try {
            connection = (HttpURLConnection)(new URL(url).openConnection());
            // The same timeout in milliseconds is set for connecting and for each read, so a slow
            // reply can take longer than timeOut in total.
            connection.setConnectTimeout(timeOut);
            connection.setReadTimeout(timeOut);
            connection.setDoOutput(true);
            connection.setUseCaches(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "text/xml");
            connection.setRequestProperty("Content-Type", "text/xml");
            // getOutputStream connects; the body is written and the stream closed before
            // getInputStream reads the reply.
            OutputStream wr = connection.getOutputStream();
            wr.write(requestData.getBytes("UTF-8"));
            wr.flush();
            wr.close();
            InputStream response = connection.getInputStream();
            
            byte[] buffer = new byte[2048];
            StringBuilder stringBuilder = new StringBuilder();
            int length;
            // Reads chunks of up to 2048 bytes until end of stream, turning each chunk into a
            // String and appending it.
            while ((length = response.read(buffer)) != -1) {
                stringBuilder.append(new String(buffer, 0, length));
            }
            
            response.close();
            requestResult = stringBuilder.toString();
        } catch (Exception e) {
            requestResult = "";
            // a failed read leaves the reply stream open, and disconnect closes it
            if (connection != null) {
                connection.disconnect();
            }
        }
        
        return requestResult;
    }
    
    /**
     * Builds a completion, return or void request. It fills nulls and writes generated values back
     * just as worldPayXML does. executeTransaction calls this for COMPLETION, VOID and RETURN.
     * Returns "" for null input.
     */
    public String worldPayCompletionXML(WorldPayData worldPayData) {
        if (worldPayData == null) {
            return "";
        }
        
        if (worldPayData.ticketNumber == null) {
            worldPayData.ticketNumber = "";
        }
        
        if (worldPayData.referenceNumber == null) {
            worldPayData.referenceNumber = "";
        }
        
        if (worldPayData.cardData == null) {
        	worldPayData.cardData = "";
        }
        
        if (worldPayData.cardData == null) {
            worldPayData.cardData = "";
        }
        
        if (worldPayData.terminalID == null) {
            worldPayData.terminalID = "";
        }
        
        if (worldPayData.amount == null) {
            worldPayData.amount = "";
        }
        
        if (worldPayData.accountID == null) {
            worldPayData.accountID = "";
        }
        
        if (worldPayData.accountToken == null) {
            worldPayData.accountToken = "";
        }
        
        if (worldPayData.acceptorID == null) {
            worldPayData.acceptorID = "";
        }
        
        // Unlike worldPayXML this builder also needs transactionID and the four amounts; nulls
        // become empty or 0.00 so each element is always written.
        if (worldPayData.transactionID == null) {
        	worldPayData.transactionID = "";
        }
        
        if (worldPayData.originalAmount == null) {
        	worldPayData.originalAmount = "0.00";
        }
        
        if (worldPayData.salesTax == null) {
        	worldPayData.salesTax = "0.00";
        }
        
        if (worldPayData.tip == null) {
        	worldPayData.tip = "0.00";
        }
        
        if (worldPayData.cashBack == null) {
        	worldPayData.cashBack = "0.00";
        }
        
        StringBuilder xml = new StringBuilder();
        // COMPLETION, and any type other than RETURN or VOID, produces
        // CreditCardAuthorizationCompletion; the same type string closes the document below.
        String type = "CreditCardAuthorizationCompletion";
        
        if (worldPayData.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_RETURN) {
        	type = "CreditCardReturn";
        }
        
        if (worldPayData.transactionType == TRANSACTION_TYPE.TRANSACTION_TYPE_VOID) {
        	type = "CreditCardVoid";
        }
        
        xml.append("<");
        xml.append(type);
        xml.append(" xmlns=\"https://transaction.elementexpress.com\">");
        
        xml.append("    <Credentials>\r\n");
        xml.append("        <AccountID>");
        xml.append(worldPayData.accountID);
        xml.append("</AccountID>\r\n");
        xml.append("        <AccountToken>");
        xml.append(worldPayData.accountToken);
        xml.append("</AccountToken>\r\n");
        xml.append("        <AcceptorID>");
        xml.append(worldPayData.acceptorID);
        xml.append("</AcceptorID>\r\n");
        xml.append("    </Credentials>\r\n");
        
        xml.append("    <Application>\r\n");
        xml.append("        <ApplicationID>");
        xml.append("11654");
        xml.append("</ApplicationID>\r\n");
        xml.append("        <ApplicationName>ID Tech Common L2</ApplicationName>\r\n");
        xml.append("        <ApplicationVersion>1.00</ApplicationVersion>\r\n");
        xml.append("    </Application>\r\n");
        
        xml.append("    <Transaction>\r\n");
        xml.append("        <TransactionID>");
        // An empty transactionID is still written, as an empty element.
        xml.append(worldPayData.transactionID);
        xml.append("</TransactionID>\r\n");
        xml.append("        <TransactionAmount>");
        // Each amount is copied as text, so the caller controls its format, for example 10.00.
        xml.append(worldPayData.amount);
        xml.append("</TransactionAmount>\r\n");
        xml.append("        <OriginalAuthorizedAmount>");
        xml.append(worldPayData.originalAmount);
        xml.append("</OriginalAuthorizedAmount>\r\n");
		xml.append("        <SalesTaxAmount>");
		xml.append(worldPayData.salesTax);
		xml.append("</SalesTaxAmount>\r\n");
		xml.append("        <TipAmount>");
		xml.append(worldPayData.tip);
		xml.append("</TipAmount>\r\n");
		xml.append("        <CashBackAmount>");
		xml.append(worldPayData.cashBack);
		xml.append("</CashBackAmount>\r\n");
        xml.append("        <ReferenceNumber>");
        
        // Generated and stored back the same way as in worldPayXML.
        if ((worldPayData.referenceNumber == null) || (worldPayData.referenceNumber.length() == 0)) {
            Random rand = new Random();
            worldPayData.referenceNumber = String.valueOf(rand.nextInt(99999999)) + String.valueOf(rand.nextInt(99999999));
        }
        
        xml.append(worldPayData.referenceNumber);
        
        xml.append("</ReferenceNumber>\r\n");
        xml.append("        <TicketNumber>");
        
        if ((worldPayData.ticketNumber == null) || (worldPayData.ticketNumber.length() == 0)) {
            Random rand = new Random();
            worldPayData.ticketNumber = String.valueOf(rand.nextInt(999999));
        }
        
        xml.append(worldPayData.ticketNumber);
        
        xml.append("</TicketNumber>\r\n");
        xml.append("        <MarketCode>");
        xml.append(worldPayData.marketCode.ordinal());
        xml.append("</MarketCode>\r\n");
        
        xml.append("        <PartialApprovedFlag>1</PartialApprovedFlag>\r\n");
        if (worldPayData.duplicateCheck) {
        	xml.append("        <DuplicateCheckDisableFlag>1</DuplicateCheckDisableFlag>\r\n");
        }
        
        if (worldPayData.duplicateOverride) {
            xml.append("        <DuplicateOverrideFlag>1</DuplicateOverrideFlag>\r\n");
        }
        // Unlike worldPayXML this request has no Card, NetworkTransactionID or ExtendedParameters
        // element.
        xml.append("        <PaymentType>0</PaymentType>\r\n");
        xml.append("        <SubmissionType>0</SubmissionType>\r\n");
        xml.append("    </Transaction>\r\n");
        
        xml.append("    <Terminal>\r\n");
        xml.append("        <TerminalID>");
        
        // Same 0001 default as in worldPayXML.
        if ((worldPayData.terminalID == null) || (worldPayData.terminalID.length() == 0)) {
            worldPayData.terminalID = "0001";
        }
        
        xml.append(worldPayData.terminalID);
        
        xml.append("</TerminalID>\r\n");
        xml.append("        <TerminalType>");
        xml.append(worldPayData.terminalType.ordinal());
        xml.append("</TerminalType>\r\n");
        xml.append("        <TerminalCapabilityCode>");
        xml.append(worldPayData.terminalCapabilityCode.ordinal());
        xml.append("</TerminalCapabilityCode>\r\n");
        xml.append("        <TerminalEnvironmentCode>");
        xml.append(worldPayData.terminalEnvironmentCode.ordinal());
        xml.append("</TerminalEnvironmentCode>\r\n");
        xml.append("        <CardPresentCode>");
        xml.append(worldPayData.cardPresentCode.ordinal());
        xml.append("</CardPresentCode>\r\n");
        xml.append("        <CVVPresenceCode>0</CVVPresenceCode>\r\n");
        xml.append("        <CardInputCode>");
        xml.append(worldPayData.cardInputCode.ordinal());
        xml.append("</CardInputCode>\r\n");
        xml.append("        <CardholderPresentCode>");
        xml.append(worldPayData.cardHolderPresent.ordinal());
        xml.append("</CardholderPresentCode>\r\n");
        xml.append("        <MotoECICode>1</MotoECICode>\r\n");
        xml.append("    </Terminal>\r\n");
        
        xml.append("</");
        xml.append(type);
        xml.append(">\r\n");
        
        return xml.toString();
    }

    /**
     * Connection events are forwarded to the saved listener whether or not a transaction is
     * pending.
     */
    @Override
    public void deviceConnected() {
        if (savedReceiverListener != null) {
        	savedReceiverListener.deviceConnected();
        }
    }

    /**
     * Central EMV callback. Results 4 and 16 are intermediate steps posted to the Handler.
     * Otherwise the data is taken as a finished read when unencrypted tags are present and either
     * completion has succeeded or the reader is NEO2, or when the result is 7 or 9 whatever the
     * tags; that read is formatted, sent and delivered. Anything else is forwarded to the app and
     * delivered as an error.
     */
    @Override
    public void emvTransactionData(IDTEMVData emvData) {
        if(emvData.result == 4){
            // the transaction is waiting to be completed
            handler.post(completeTransactionTask);
        }
        else if(emvData.result == 16){
            // the transaction is waiting to be authenticated
            handler.post(authenticateTransactionTask);
        }
        else if (((transactionCompleted == true) || (isNeo2Device == true)) && 
        		(emvData != null) && (emvData.unencryptedTags != null)
				|| (emvData.result == 7) || (emvData.result == 9)) {
	        // This branch is reached because && binds tighter than ||: it runs for (completed or
	        // NEO2) with unencrypted tags, or for result 7, or for result 9. Example: a non-NEO2
	        // reader sending result 0 with tags before completeTransactionTask succeeds falls to
	        // the else branch. Chip read is assumed first and changed below for result 7.
	        transactionData.cardInputCode = CARD_INPUT_CODE.CARD_INPUT_CODE_CHIP_READ;

	        // Result 7 switches the input code to the fallback constant, sent as ordinal 9.
	        if (emvData.result == 7) {
	        	// fallback
	        	transactionData.cardInputCode = CARD_INPUT_CODE.CARD_INPUT_CODE_MAGSTRIPE_READ_CHIP_READ_FAILURE;
	        	if ((emvData.msr_cardData != null) && (emvData.msr_cardData.rawTrackData != null) && (emvData.msr_cardData.rawTrackData.length > 20)) {
	        		// cache track data if available
	        		trackData = new byte[emvData.msr_cardData.rawTrackData.length - 4];
	        		// Copies everything after the first four bytes. Example: a 100-byte
	        		// rawTrackData gives a 96-byte trackData; 20 bytes or fewer leaves trackData
	        		// as it was, which may be null.
	        		System.arraycopy(emvData.msr_cardData.rawTrackData, 4, trackData, 0, (emvData.msr_cardData.rawTrackData.length - 4));
	        	}
	        }
	        
	        // prefer track 2 from the EMV data
	        if ((emvData != null) && (emvData.unencryptedTags != null) 
	        		&& (emvData.unencryptedTags.containsKey("DFEE23"))) {
	        	trackData = emvData.unencryptedTags.get("DFEE23");
	        }
	
	        // Only result 9 passes the EMV data to createQCKB. For other results with no track
	        // bytes, createQCKB reads the tags from the device with emv_retrieveTransactionResult
	        // instead.
	        IDTEMVData emvDataForResponse = null;
	        if (emvData.result == 0x09) {
	        	emvDataForResponse = emvData;
	        }
	       
	        // When trackData is set, createQCKB returns msrToKB of those bytes and ignores the EMV
	        // data; a null return is later sent as an empty MagneprintData element.
	        transactionData.cardData = createQCKB(trackData, emvDataForResponse);

	        String xml = worldPayXML(transactionData);
	        
	        if (xmlOnly) {
	        	deliverResult(xml, 0, 0);
	        }
	        else {
	        	// The post blocks the thread that delivered this callback for up to the 20000 ms
	        	// timeouts.
	        	String response = postToWorldPay(transactionData.isTest, xml, 20000);
	        	
                if (returnRequest) {
                	response = prettyPrintXml(xml) + "\r\n\r\n" + response;
                }
                
	        	if (isNeo2Device) {
                    // Approval is detected by this exact element text anywhere in the text; the
                    // request XML never contains that element, so a prepended request does not
                    // affect the test. Any other reply, including an empty one after a network
                    // failure, shows a decline on the reader.
                    if (response.contains("<ExpressResponseMessage>Approved</ExpressResponseMessage>")) {
	        				device.ctls_displayOnlineAuthResult(true, null);
	        		}
	        		else {
	        				device.ctls_displayOnlineAuthResult(false, null);
	        		}
                }
                
	        	// Code 0 is delivered even when the reply is empty; the host's decision is only in
	        	// the response text.
	        	deliverResult(response, 0, 0);	        	
	        }
        } else {
            // Any other result is passed to the app's listener first, then delivered to the
            // WorldpayListener with getErrorString's message and the result as code. Result 0
            // reaching here delivers the message for 0, and an unlisted result gives an empty
            // message.
            if (savedReceiverListener != null) {
            	savedReceiverListener.emvTransactionData(emvData);
            }
            
            deliverResult(getErrorString(emvData.result), emvData.result, 0);
        }
    }

    /**
     * LCD prompts are passed to the saved listener unchanged, in both overloads.
     */
    @Override
    public void lcdDisplay(int arg0, String[] arg1, int arg2) {
        if (savedReceiverListener != null) {
        	savedReceiverListener.lcdDisplay(arg0, arg1, arg2);
        }
    }
    
    @Override
    public void lcdDisplay(int arg0, String[] arg1, int arg2, byte[] arg3, byte arg4) {
        if (savedReceiverListener != null) {
        	savedReceiverListener.lcdDisplay(arg0, arg1, arg2, arg3, arg4);
        }
    }
    
    /**
     * Timeout events are consumed here and not forwarded, so the app's listener does not see them
     * while this object is installed.
     */
    @Override
    public void timeout(int arg0) {
    }

    /**
     * Handles a magnetic swipe. It prefers DFEE23 from the unencrypted tags, then cardData longer
     * than 20 bytes; with either, the request is built and sent as on the EMV path, using track
     * formatting only. With neither it forwards the swipe to the app and delivers the swipe's own
     * result code with its message.
     */
    @Override
    public void swipeMSRData(IDTMSRData msrData) {
    	// Overrides the chip default; sent as ordinal 2.
    	transactionData.cardInputCode = CARD_INPUT_CODE.CARD_INPUT_CODE_MAGSTRIPE_READ;
    	// Cleared so a track cached by an earlier EMV result 7 is not reused for this swipe.
    	trackData = null;
    	if ((msrData != null) && (msrData.unencryptedTags != null) 
        		&& (msrData.unencryptedTags.containsKey("DFEE23"))) {
    		// cache track 2 if available
    		trackData = msrData.unencryptedTags.get("DFEE23");
    	}
    	else if ((msrData != null) && (msrData.cardData != null) && (msrData.cardData.length > 20)) {
    		// fall back to legacy track data
    		trackData = msrData.cardData;
    	}

    	if (trackData != null) {
            // createQCKB gets no EMV data, and with trackData non-null it only calls msrToKB.
            transactionData.cardData = createQCKB(trackData, null);
            String xml = worldPayXML(transactionData);
            
            if (xmlOnly) {
            	deliverResult(xml, 0, 0);
            }
            else {
            	String response = postToWorldPay(transactionData.isTest, xml, 20000);
            	
                if (returnRequest) {
                	response = prettyPrintXml(xml) + "\r\n\r\n" + response;
                }
                
            	// As on the EMV path, a NEO2 reader is told whether the reply contained the
            	// approved message.
            	if (isNeo2Device) {
	        		if (response.contains("<ExpressResponseMessage>Approved</ExpressResponseMessage>")) {
	        			device.ctls_displayOnlineAuthResult(true, null);
	        		}
	        		else {
	        			device.ctls_displayOnlineAuthResult(false, null);
	        		}
            	}
                
            	deliverResult(response, 0, 0);
            }
    	}
        else {
        	if (savedReceiverListener != null) {
        		savedReceiverListener.swipeMSRData(msrData);
        	}
        	
        	// Reached when neither source gave track bytes; the swipe's result code is delivered,
        	// with an empty message when getErrorString has no case for it.
        	deliverResult(getErrorString(msrData.result), msrData.result, 0);
        }
   }
    
    /**
     * Contactless events are forwarded unchanged to the saved listener.
     */
    @Override
    public void ctlsEvent(byte arg0, byte arg1, byte arg2) {
        if (savedReceiverListener != null) {
        	savedReceiverListener.ctlsEvent(arg0, arg1, arg2);
        }
    }
    
    /**
     * ICC notices and the configuration, monitoring, battery, RKI and connect-prompt messages
     * below are all consumed without forwarding while this object is the reader's listener.
     */
    @Override
    public void ICCNotifyInfo(byte[] data, String message) {
    }
    
    @Override
    public void LoadXMLConfigFailureInfo(int errCode, String message) {
    }

    @Override
    public void autoConfigCompleted(StructConfigParameters config) {
    }

    @Override
    public void autoConfigProgress(int arg0) {
    }

    /**
     * Disconnect events are forwarded to the saved listener whether or not a transaction is
     * pending.
     */
    @Override
    public void deviceDisconnected() {
        if (savedReceiverListener != null) {
        	savedReceiverListener.deviceDisconnected();
        }
    }
    
    @Override
    public void dataInOutMonitor(byte[] data, boolean inOut) {
    }

    @Override
    public void msgAudioVolumeAjustFailed() {
    }

    @Override
    public void msgBatteryLow() {
    }

    @Override
    public void msgRKICompleted(String message) {
    }
    
    @Override
    public void msgToConnectDevice() {
    }

    /**
     * Maps a masked tag name to the name createQCKB reads its masked copy under, comparing
     * case-insensitively. Example: 5a or 5A becomes DFEF5B and 57 becomes DFEF5D; a name outside
     * the six pairs is returned unchanged, in its original case. A null name throws on
     * toUpperCase.
     */
    public String maskTagToKBTag(String tagName) {
        String result = tagName;
        
        if (tagName.toUpperCase().equals("57")) {
            result = "DFEF5D";
        }
        
        if (tagName.toUpperCase().equals("56")) {
            result = "DFEF5C";
        }
        
        if (tagName.toUpperCase().equals("5A")) {
            result = "DFEF5B";
        }
        
        if (tagName.toUpperCase().equals("9F6B")) {
            result = "DFEF5E";
        }
        
        if (tagName.toUpperCase().equals("FFEE13")) {
            result = "DFEF5F";
        }
        
        if (tagName.toUpperCase().equals("FFEE14")) {
            result = "DFEF60";
        }
        
        return result;
    }
    
    /**
     * Produces the card data string for MagneprintData. Track bytes go through msrToKB. Otherwise
     * EMV tags come from emvData or, when it is null, from the device; they are merged from
     * FF8105, encrypted and masked sources and written as tag, BER length and value in uppercase
     * hex for the 61 listed names. Returns null when the device read fails or no unencrypted tag
     * map is available.
     */
    public String createQCKB(byte[] data, IDTEMVData emvData) {
        // Both static SDK flags are set on every call, before either branch, so they apply to all
        // reader objects.
        IDT_Device.readyForCardSwipe = true;
        IDT_Device.readyForNextCommand = true;
        
        if (data != null) {
            // The track output of msrToKB, already uppercase, is uppercased again here.
            return msrToKB(data).toUpperCase();
        }
		
		// The array order is the output order, and its concatenation is also the request sent to
		// the device when no EMV data is given, so adding a name here both asks the device for it
		// and emits it.
		String[] neededTagNames = new String[61];
		
	    neededTagNames[0] = "DFEE25";
	    neededTagNames[1] = "DFEE26";
	    neededTagNames[2] = "DFEE12";
	    neededTagNames[3] = "4F";        //AID
	    neededTagNames[4] = "50";        //Application Label
	    neededTagNames[5] = "DFEF5D";    //Masked Track 2 Data
	    neededTagNames[6] = "57";        //Track 2 Equivalent Data
	    neededTagNames[7] = "DFEF5B";    //Masked PAN
	    neededTagNames[8] = "5A";        //PAN
	    neededTagNames[9] = "82";        //AIP
	    neededTagNames[10] = "84";       //DF Name
	    neededTagNames[11] = "87";
	    neededTagNames[12] = "8A";       //Authorization Response Code
	    neededTagNames[13] = "95";       //Terminal Verification Results
	    neededTagNames[14] = "9A";       //Transaction Date
	    neededTagNames[15] = "9B";       //Transaction Status Information
	    neededTagNames[16] = "9C";       //Transaction Type
	    neededTagNames[17] = "5F24";     //Expiration Date
	    neededTagNames[18] = "5F2A";     //Currency Code
	    neededTagNames[19] = "5F30";
	    neededTagNames[20] = "5F34";     //PAN Sequence Number
	    neededTagNames[21] = "9F02";     //Amount, Authorized
	    neededTagNames[22] = "9F03";     //Amount, Other 
	    neededTagNames[23] = "9F06";     //AID
	    neededTagNames[24] = "9F07";     //Application Control
	    neededTagNames[25] = "9F08";     //Application Version
	    neededTagNames[26] = "9F09";     //Application Version
	    neededTagNames[27] = "9F11";     //Issuer's Code Table Index
	    neededTagNames[28] = "9F0D";     //IAC Default
	    neededTagNames[29] = "9F0E";     //IAC Denial
	    neededTagNames[30] = "9F0F";     //IAC Online
	    neededTagNames[31] = "9F12";     //Card Label/Application Preferred Name
	    neededTagNames[32] = "9F1A";     //Terminal Country Code
	    neededTagNames[33] = "9F1E";     //IFD Serial Number
	    neededTagNames[34] = "9F21";     //Transaction Time 
	    neededTagNames[35] = "9F33";     //Terminal Capabilities 
	    neededTagNames[36] = "9F34";     //CVMResults
	    neededTagNames[37] = "9F35";     //Terminal Type
	    neededTagNames[38] = "9F36";     //ATC
	    neededTagNames[39] = "9F37";     //Unpredictable Number
	    neededTagNames[40] = "9F38";     //PDOL
	    neededTagNames[41] = "9F39";     //Terminal Entry Mode
	    neededTagNames[42] = "9F3C";
	    neededTagNames[43] = "9F40";     //Additional Terminal Capabilities
	    neededTagNames[44] = "9F41";     //Transaction Sequence Counter
	    neededTagNames[45] = "9F53";
	    neededTagNames[46] = "9F6E";     //Form Factor Indicator
	    neededTagNames[47] = "9F7C";
	    neededTagNames[48] = "5F20";     //Cardholder Name
	    neededTagNames[49] = "5F28";     //Issuer Country Code
	    neededTagNames[50] = "5F2D";     //Language Preference
	    neededTagNames[51] = "5F56";     //Issuer Country Code, Alpha3
	    neededTagNames[52] = "DFEE23";
	    neededTagNames[53] = "FFEE01";
	    neededTagNames[54] = "9F26";     //ARQC
	    neededTagNames[55] = "9F27";     //CID
	    neededTagNames[56] = "9F10";     //Issuer Application Data
	    neededTagNames[57] = "DFEF4C";
	    neededTagNames[58] = "DFEF4D";
	    neededTagNames[59] = "DFEF57";   //Firmware Version
	    neededTagNames[60] = "FFEE12";
		
		int count = 0;
		
		StringBuilder reqTags = new StringBuilder();
		
		// Names are concatenated with no separator, for example DFEE25 then DFEE26 gives
		// DFEE25DFEE26, and Common.getByteArray turns that hex into the request bytes.
		for (count = 0; count < neededTagNames.length; count++)
		{
			reqTags.append(neededTagNames[count]);
		}
		
		String tagData = null;
		
		Map<String, byte[]> tagsMap;
        Map<String, byte[]> maskedTags;
        Map<String, byte[]> encryptedTags;
		
		if( emvData != null )
		{
			// These are the EMV data's own maps, not copies, so the merges below change
			// emvData.unencryptedTags in place.
			tagsMap = emvData.unencryptedTags;
            maskedTags = emvData.maskedTags;
            encryptedTags = emvData.encryptedTags;
		}
		else
		{
			// no EMV data given: read the needed tags from the device
			byte[] reqTagBytes = Common.getByteArray(reqTags.toString());
			Map retrievedTags = new HashMap();
			
			// A non-zero return aborts with null; the callers store that in cardData and the
			// builders send it as empty.
			if (device.emv_retrieveTransactionResult(reqTagBytes, retrievedTags) != 0) {
				return null;
			}
			
			// Reads the tags, masked and encrypted entries that emv_retrieveTransactionResult left
			// in the map; if tags is absent, the null check below returns null.
			tagsMap = (Map<String, byte[]>) retrievedTags.get("tags");
			maskedTags = (Map<String, byte[]>) retrievedTags.get("masked");
			encryptedTags = (Map<String, byte[]>) retrievedTags.get("encrypted");
		}
	        
        // Also reached when emvData has no unencryptedTags; the caller then sends empty card data.
        if (tagsMap == null)
        {
        	return null;
        }
        
        // FF8105 carries nested TLV data: Common.processTLV splits it, its plain tags replace
        // same-named entries in tagsMap, and its masked and encrypted maps replace the ones taken
        // above, even when absent and so null.
        if (tagsMap.containsKey("FF8105") == true) {
        	byte[] tlvVal = tagsMap.get("FF8105");
        	
        	Map results = Common.processTLV(tlvVal);

        	if (results.containsKey("tags")) {
        		Map<String, byte[]> tagsEx = (Map<String, byte[]>) results.get("tags");

        		for (Map.Entry<String, byte[]> tag : tagsEx.entrySet()){  
        			if (tagsMap.containsKey(tag.getKey())) {
            			tagsMap.remove(tag.getKey());
        			}
        			tagsMap.put(tag.getKey(), tag.getValue()); 
        		}
        	}	                
        	
            maskedTags = (Map<String, byte[]>) results.get("masked");
            encryptedTags = (Map<String, byte[]>) results.get("encrypted");

        }

        // A DFEE23 value longer than 10 bytes, framed by 0x02 at the start and 0x03 at the end, is
        // treated as a complete track record; only msrToKB's output is returned and no tag list is
        // built.
        if ((tagsMap.containsKey("DFEE23") == true)) {
        	byte[] tlvVal = tagsMap.get("DFEE23");
        	
        	if ((tlvVal != null) && (tlvVal.length > 10) && (tlvVal[0] == 0x02) && (tlvVal[tlvVal.length -1] == 0x03)) {
                return msrToKB(tlvVal);
            }
        }
        
        /*
         *  If there is a list of encrypted tags, merge them into the tagsMap
         */
        if ((encryptedTags != null) && (encryptedTags.size() > 0)) {
			// Encrypted values replace unencrypted ones with the same name.
			for (Map.Entry<String, byte[]> tag : encryptedTags.entrySet()){  
				if (tagsMap.containsKey(tag.getKey()) == true) {
					tagsMap.remove(tag.getKey());
				}
				
				tagsMap.put(tag.getKey(), tag.getValue());                 
            } 
        }
        
        /*
         *  If there is a list of masked tags, merge them into the tagsMap
         *  under their KB tag names
         */
        if ((maskedTags != null) && (maskedTags.size() > 0)) {
            // Masked values are stored under the renamed key, so the original entries stay.
            // Example: a masked 5A is stored as DFEF5B, and the list then emits both 5A and
            // DFEF5B.
            for (Map.Entry<String, byte[]> mtag : maskedTags.entrySet()){  
                String mKey = maskTagToKBTag(mtag.getKey());
                if(tagsMap.containsKey(mKey)) {
                	tagsMap.remove(mKey);
                }
            	
            	tagsMap.put(mKey, mtag.getValue());	                		
            }	        
        }
        
        StringBuilder nlv = new StringBuilder();
		
        for (count = 0; count < neededTagNames.length; count++)
        {
            // Each listed name except FFEE12 is emitted even without a value; apart from the
            // defaults below, a missing tag becomes its name followed by length 00, for example
            // 9F6E00.
            if (tagsMap.containsKey(neededTagNames[count]) == true) {
                tagData = Common.getHexStringFromBytes(tagsMap.get(neededTagNames[count]));
            } else {
            	tagData = "";
            }
            
            if (tagData.length() == 0 && neededTagNames[count].toUpperCase().equals("DFEE25")) {
            	// DFEE25 and DFEE26 without a value get these fixed entries, length byte included,
            	// instead of an empty one.
            	nlv.append("DFEE25020203");
            	continue;
            }
            else if (tagData.length() == 0 && neededTagNames[count].toUpperCase().equals("DFEE26")) {
            	nlv.append("DFEE26022000");
            	continue;
            }

            // DFEE12 falls back to the FFEE12 value when it has none
            if (tagData.length() == 0 && neededTagNames[count].toUpperCase().equals("DFEE12")) {
            	if(tagsMap.containsKey("FFEE12"))
            	{
            		tagData = Common.getHexStringFromBytes(tagsMap.get("FFEE12"));	                		
            	}
            }
            
            // Only when DFEF57 is missing is the device asked for its firmware version; the text's
            // bytes are hex-encoded, and on failure the tag is emitted empty.
            if ((tagData.length() == 0) && (neededTagNames[count].toUpperCase().equals("DFEF57"))) {
            	StringBuilder strVer = new StringBuilder();
            	
            	int ret = device.device_getFirmwareVersion(strVer);
            	
            	if (ret == 0) {
                	tagData = Common.getHexStringFromBytes(strVer.toString().getBytes());
            	}
            }
            
            int tagLen;
            byte tagLength[] = new byte[1];
            if (tagData.length() > 0)
            {
            	// Two hex digits make one byte, so the byte length is half the string length.
            	// Example: 9F02 with value 000000001250 has 12 digits and length 6, emitted as
            	// 9F0206000000001250.
            	tagLen = tagData.length() / 2;
            }
            else
            {
            	tagLen = 0;
            }
            
            // BER-TLV length encoding: below 128 one byte, below 256 the 0x81 prefix plus one
            // byte, otherwise 0x82 plus two big-endian bytes. Example: 200 bytes gives 81C8 and
            // 300 bytes gives 82012C.
            if (tagLen < 128)
            {
            	tagLength[0] = (byte) tagLen;
            }
            else if (tagLen < 256)
            {
            	tagLength = new byte[2];
            	tagLength[0] = (byte) 0x81;
            	tagLength[1] = (byte) tagLen;
            	
            }
            else
            {
            	tagLength = new byte[3];
            	tagLength[0] = (byte) 0x82;
            	tagLength[1] = (byte) (tagLen >> 8);
            	tagLength[2] = (byte) tagLen;
            }
            
            // FFEE12 is requested and merged only to fill DFEE12 above; it is never written out
            // itself.
            if (!neededTagNames[count].equals("FFEE12")) {
                nlv.append(neededTagNames[count] + Common.getHexStringFromBytes(tagLength) + tagData);                
            }
        }
        
        // the tag values are in hex, so convert them to uppercase 
        return nlv.toString().toUpperCase();
    }
    
    /**
     * Returns one byte, as hex, holding the 8-bit wrapping sum of all bytes in the hex string.
     * Example: A1B2 gives 0xA1 + 0xB2 = 0x153, kept as 53.
     */
    public String getSUM(String data) {
		byte[] dbyte = Common.getByteArray(data);
		
		byte[] sum = {dbyte[0]};
		for (int i = 1; i < dbyte.length; i++) {
			sum[0] += dbyte[i];
		}
		
		return Common.getHexStringFromBytes(sum);
	}

	/**
	 * Returns the XOR of all bytes as one hex byte. Example: A1B2 gives 0xA1 ^ 0xB2 = 13.
	 */
	public String getLRC(String data) {
		byte[] dbyte = Common.getByteArray(data);
		
		byte[] lrc = {dbyte[0]};
		for (int i = 1; i < dbyte.length; i++) {
			lrc[0] ^= dbyte[i];
		}
		
		return Common.getHexStringFromBytes(lrc);
	}
	
	/**
	 * Wraps a hex payload in the frame 02, two-byte length, payload, LRC, sum, 03. Example: A1B2
	 * has length 2 and becomes 020200A1B2135303. A payload starting with the lowercase prefix
	 * 5669564f is returned unframed.
	 */
	public byte[] makeCommand(String data) {
		String sum = getSUM(data);
		String lrc = getLRC(data);
		short dataLen = (short) (data.length()/2);
		// Low byte first: a 300-byte payload is 0x012C and is written as 2C01.
		String len = Common.getHexStringFromBytes(new byte[] { (byte)dataLen, (byte)(dataLen >> 8) });
		String command = "02" + len + data + lrc + sum + "03";
		
		if (data.startsWith("5669564f")) {
			command = data;
		} 

		return Common.getByteArray(command);
	}

    /**
     * Turns a framed track record into the legacy form: header bytes as hex, track characters as
     * text and the remaining bytes as hex, all uppercased. Input not starting with 0x02 is framed
     * by makeCommand first. Records under 20 bytes, or whose lengths do not fit the array, come
     * back as plain hex. Returns an empty string for null or empty input.
     */
    public String msrToKB(byte[] msrValue) {
		if ((msrValue == null) || (msrValue.length == 0)) {
        	return "";
        }

		if (msrValue[0] != 0x02) {
			// try to convert raw to legacy
		    msrValue = makeCommand(Common.getHexStringFromBytes(msrValue));
		}
		
		int msgLen = 0;
        String native_format = "";
      
        if (msrValue.length < 20) {
        	return Common.getHexStringFromBytes(msrValue);
        }
        
        // Byte 3 equal to 0xC0 selects a layout whose payload length is the sum of bytes 6 and 7.
        // Java bytes are signed, so a length byte above 127 adds a negative number, and a negative
        // total fails the guard below.
        if(msrValue[3] == (byte)0xC0) {
        	msgLen = msrValue[6] + msrValue[7];
        }
        else {
        	// Otherwise bits 0, 1 and 2 of byte 8 say which of the track lengths at bytes 5, 6 and
        	// 7 count. Example: byte 8 of 0x03 with bytes 5 and 6 of 37 and 40 gives msgLen 77.
        	if((msrValue[8] & 0x01) == 0x01) {
                msgLen = msrValue[5] + msgLen;
            }
	        
        	if((msrValue[8] & 0x02) == 0x02) {
	            msgLen = msrValue[6] + msgLen;
	        }
	        
	        if((msrValue[8] & 0x04) == 0x04) {
	            msgLen = msrValue[7] + msgLen;
	        }
        }

    	// Bit 0x40 of byte 4 marks a KSN. The header is then the fixed 10 bytes plus byte 10 plus
    	// one; for example byte 10 of 10 makes it 21.
    	boolean ksn = ((msrValue[4] & 0x40) == 0x40);
    	int headerLen = 10;
        if (ksn == true) {
        	headerLen += msrValue[10] + 1;
        }

        // Lengths that would run past the array return the whole record as hex instead of reaching
        // arraycopy. Example: a 60-byte record with headerLen 10 and msgLen 77 returns here.
        if ((msgLen < 0) || (headerLen < 0) || (headerLen + msgLen > msrValue.length)) {
        	return Common.getHexStringFromBytes(msrValue);
        }

        byte[] header_only = new byte[headerLen];
        byte[] payload_only = new byte[msgLen];    
        byte[] tail_only = new byte[msrValue.length - msgLen - headerLen];
       
        System.arraycopy(msrValue, 0, header_only, 0, headerLen);
        System.arraycopy(msrValue, headerLen, payload_only, 0, msgLen);
        System.arraycopy(msrValue, headerLen + msgLen, tail_only, 0, tail_only.length);
       
        // The payload is decoded as characters with the platform default charset; header and tail
        // stay hex.
        String payload_str = new String(payload_only);
        String payload_tail = Common.getHexStringFromBytes(tail_only);
        String payload_header = Common.getHexStringFromBytes(header_only);
        
        native_format = payload_header + payload_str + payload_tail;
        native_format = native_format.toUpperCase();
        return native_format;
   }

    /**
     * Runs on the Handler thread after emvTransactionData saw result 4. 99 and 61027 count as
     * success, which sets transactionCompleted so the next tagged emvTransactionData is formatted
     * and sent. Any other code is delivered at once with the text Complete Transaction Failure and
     * that code, ending the transaction.
     */
    private Runnable completeTransactionTask = new Runnable() {
        @Override
        public void run() {
        	int ret = device.emv_completeTransaction(true, null, null, null, null);

    		if (ret == 99) {
    			ret = 0;
    		}
    		
    		if (ret == 61027) {
    			ret = 0;
    		}
    		
        	if (ret != 0) {
        		deliverResult("Complete Transaction Failure", ret, 0);
        	}
        	else {
        		transactionCompleted = true;
        	}
        }
    };

    /**
     * Runs on the Handler thread after result 16. 99 and 61027 count as success, and success does
     * nothing further here; the transaction goes on through later reader callbacks. A failure
     * delivers its code with the text Data Authentication Failure.
     */
    private Runnable authenticateTransactionTask = new Runnable() {
        @Override
        public void run() {
        	int ret = device.emv_authenticateTransaction(null);

    		if (ret == 99) {
    			ret = 0;
    		}

    		if (ret == 61027) {
    			ret = 0;
    		}
    		
        	if (ret != 0) {
        		deliverResult("Data Authentication Failure", ret, 0);
        	}
        }
    };
    
	/**
	 * Maps an SDK or reader result code to its message, used by the error branches of both card
	 * callbacks. A code without a case, including values in the gaps between listed ones, returns
	 * an empty string, which is then delivered as the result text.
	 */
	public static String getErrorString(int errorCode) {
		String errorString;
		
		switch (errorCode) {
		// Result 0 has a message too: a reader callback that reaches an error branch with result 0
		// delivers this text with code 0.
		case 0:
			errorString = "no error, beginning task";
			break;
		case 1:
			errorString = "no response from reader";
			break;
		case 2:
			errorString = "invalid response data";
			break;
		case 3:
			errorString = "time out for task or CMD";
			break;
		case 4:
			errorString = "wrong parameter";
			break;
		case 5:
			errorString = "SDK is doing MSR or ICC task";
			break;
		case 6:
			errorString = "SDK is doing PINPad task";
			break;
		case 7:
			errorString = "SDK is doing CTLS task";
			break;
		case 8:
			errorString = "Firmware return timeout value";
			break;
		case 9:
			errorString = "SDK is doing Other task";
			break;
		case 10:
			errorString = "err response or data";
			break;
		case 11:
			errorString = "no reader attached";
			break;
		case 12:
			errorString = "mono audio is enabled";
			break;
		case 13:
			errorString = "did connection";
			break;
		case 14:
			errorString = "audio volume is too low";
			break;
		case 15:
			errorString = "task or CMD be canceled";
			break;
		case 16:
			errorString = "UF wrong string format";
			break;
		case 17:
			errorString = "UF file not found";
			break;
		case 18:
			errorString = "UF wrong file format";
			break;
		case 19:
			errorString = "Attempt to contact online host failed";
			break;
		case 20:
			errorString = "Attempt to perform RKI failed";
			break;
		case 21:
			errorString = "Missing DLL.  Cannot access device.";
			break;
		case 22:
			errorString = "Firmware Block Transfer Successful";
			break;
		case 23:
			errorString = "SDK is doing Firmware Update task";
			break;
		case 24:
			errorString = "Applying the firmware update downloaded to memory";
			break;
		case 25:
			errorString = "No Data Available";
			break;
		case 26:
			errorString = "SDK Busy doing file transfer task";
			break;
		case 27:
			errorString = "Applying the file transfer";
			break;
		case 28:
			errorString = "File Transfer Successful";
			break;
		case 29:
			errorString = "Not enough space available on drive";
			break;
		case 30:
			errorString = "Entering Bootload Mode";
			break;
		case 31:
			errorString = "Starting Firmware Update";
			break;
		case 32:
			errorString = "PCI File Mismatch";
			break;
		case 33:
			errorString = "Incorrect FW File Block Size";
			break;
		case 34:
			errorString = "Device is busy finalizing transaction.";
			break;
		case 35:
			errorString = "The SDK Busy doing RKI update";
			break;
		case 36:
			errorString = "Bad MSR Swipe";
			break;
		case 37:
			errorString = "Financial card not allowed";
			break;
		case 38:
			errorString = "SDK Busy waiting for input event";
			break;
		case 39:
			errorString = "Unsupported Command";
			break;
		case 40:
			errorString = "Erasing SPI VP8800";
			break;
		case 41:
			errorString = "SDK is doing EMV task";
			break;
		case 42:
			errorString = "SDK is doing Camera task";
			break;
		case 43:
			errorString = "SDK is doing ViVO Config task";
			break;
		case 44:
			errorString = "SDK is starting VIVO Config task";
			break;
		case 45:
			errorString = "SDK is finishing ViVO Config task";
			break;
		case 46:
			errorString = "ViVO Config task failed";
			break;
		case 47:
			errorString = "ViVO Config Message";
			break;
		case 48:
			errorString = "Failed to change ViVO Config mode";
			break;
		case 49:
			errorString = "VivoConfig updated was cancelled";
			break;
		case 50:
			errorString = "ViVO Config Verify Success";
			break;
		case 51:
			errorString = "ViVO Vonfig Verify failure";
			break;
		case 52:
			errorString = "Command is invalid when accessing a device in remote mode";
			break;
		case 53:
			errorString = "Remote command execution class not found";
			break;
		case 54:
			errorString = "Remote command execution method not found";
			break;
		case 55:
			errorString = "Remote command execution failed";
			break;
		case 56:
			errorString = "SDK is finishing writing ViVO Config task with warning";
			break;
		case 57:
			errorString = "ViVO Config Verify Success with warning";
			break;
		case 58:
			errorString = "ViVOconfig Started, Hash value correct";
			break;
		case 59:
			errorString = "ViVOconfig Started, Hash value incorrect";
			break;
		case 60:
			errorString = "ViVOconfig failed, Hash value incorrect";
			break;
		case 61:
			errorString = "ViVOconfig started, Hash value incorrect but was repaired";
			break;
		case 62:
			errorString = "ViVOconfig failed, file version not compatible with this SDK. Use newer SDK";
			break;
		case 63:
			errorString = "ViVOconfig failed, error reading or parsing .json format";
			break;
		case 64:
			errorString = "ViVOconfig failed, firmware version does not match";
			break;
		case 65:
			errorString = "Failed downloading FW Bootloader A";
			break;
		case 66:
			errorString = "Failed downloading FW Bootloader B";
			break;
		case 67:
			errorString = "Failed downloading FW K81";
			break;
		case 68:
			errorString = "Failed downloading FW 1050";
			break;
		case 69:
			errorString = "Failed downloading FW Contact Kernel";
			break;
		case 70:
			errorString = "Failed downloading FW Contactless Kernel AMEX";
			break;
		case 71:
			errorString = "Failed downloading FW Contactless Kernel Apple Pay VAS";
			break;
		case 72:
			errorString = "Failed downloading FW Contactless Kernel CUP";
			break;
		case 73:
			errorString = "Failed downloading FW Contactless Kernel DPASS";
			break;
		case 74:
			errorString = "Failed downloading FW Contactless Kernel INTERAC";
			break;
		case 75:
			errorString = "Failed downloading FW Contactless Kernel JCB";
			break;
		case 76:
			errorString = "Failed downloading FW Contactless Kernel MCHIP";
			break;
		case 77:
			errorString = "Failed downloading FW Contactless Kernel PPSE";
			break;
		case 78:
			errorString = "Failed downloading FW Contactless Kernel SmartTap";
			break;
		case 79:
			errorString = "Failed downloading FW Contactless Kernel VCPS";
			break;
		case 80:
			errorString = "Multiple FW Update Sequence Complete";
			break;
		case 81:
			errorString = "Multiple FW Update Sequence Starting Next Update";
			break;
		case 82:
			errorString = "Unable to compelte multi-fw update";
			break;
		case 83:
			errorString = "VC File Verify Hash Failure";
			break;
		case 84:
			errorString = "VC File Verify Hash Repaired";
			break;
		case 85:
			errorString = "VC File Verify Firmware Mismatch";
			break;
		case 86:
			errorString = "VC File Verify File Version Incorrect";
			break;
		case 87:
			errorString = "VC File Verify File Format Error";
			break;
		case 88:
			errorString = "SDK is finishing ViVO Config Reading Task";
			break;
		case 89:
			errorString = "ViVO Config read config task failed";
			break;
		case 90:
			errorString = "Success, but wait for device to reboot";
			break;
		case 91:
			errorString = "Bootloader A must be loaded before Bootloader B can be installed";
			break;
		case 92:
			errorString = "Bootloader B must be loaded before other updates can be installed";
			break;
		// Codes above 92 are sparse, and each is matched only by its exact decimal value.
		case 256:
			errorString = "Log is full";
			break;
		case 768:
			errorString = "Key Type(TDES) of Session Key is not same as the related Master Key.";
			break;
		case 1024:
			errorString = "Related Key was not loaded.";
			break;
		case 1040:
			errorString = "Non-SRED Device need Load Manufacture Key and Firmware Key.";
			break;
		case 1280:
			errorString = "Key Same.";
			break;
		case 1281:
			errorString = "Key is all zero";
			break;
		case 1282:
			errorString = "TR-31 format error";
			break;
		case 1792:
			errorString = "No BDK of Pairing MSR Key.";
			break;
		case 1793:
			errorString = "Have BDK of Pairing MSR Key, Not Pairing with MSR (No PAN Encryption Key)";
			break;
		case 1794:
			errorString = "PAN is Error Key.";
			break;
		case 1795:
			errorString = "Pairing Failed";
			break;
		case 1796:
			errorString = "MSR Pairing Key Other Error";
			break;
		case 1797:
			errorString = "No Internal MSR PAN (or Internal MSR PAN is erased timeout)";
			break;
		case 2048:
			errorString = "Invalid Pinpad Data Received";
			break;
		case 2049:
			errorString = "Key Pad Cancel";
			break;
		case 2050:
			errorString = "External Command Cancel";
			break;
		case 2051:
			errorString = "Invalid Input Parameters";
			break;
		case 2052:
			errorString = "PAN Error";
			break;
		case 2053:
			errorString = "PIN DUKPT Key is absent";
			break;
		case 2054:
			errorString = "PIN DUKPT Key is exhausted";
			break;
		case 2055:
			errorString = "Display Error Message";
			break;
		case 2060:
			errorString = "Not Allowed";
			break;
		case 3073:
			errorString = "Incorrect Frame Tag";
			break;
		case 3074:
			errorString = "Incorrect Frame Type";
			break;
		case 3075:
			errorString = "Unknown Frame Type";
			break;
		case 3076:
			errorString = "Unknown Command";
			break;
		case 3077:
			errorString = "Unknown Sub-Command";
			break;
		case 3078:
			errorString = "CRC Error";
			break;
		case 3079:
			errorString = "Failed";
			break;
		case 3080:
			errorString = "Timeout";
			break;
		case 3082:
			errorString = "Incorrect Parameter";
			break;
		case 3083:
			errorString = "Command Not Supported";
			break;
		case 3084:
			errorString = "Sub-Command Not Supported";
			break;
		case 3085:
			errorString = "Parameter Not Supported / Status Abort Command";
			break;
		case 3087:
			errorString = "Sub-Command Not Allowed";
			break;
		case 3159:
			errorString = "No Payment Occurred (VAS transaction)";
			break;
		case 3328:
			errorString = "This Key had been loaded.";
			break;
		case 3329:
			errorString = "Incorrect Header Tag";
			break;
		case 3330:
			errorString = "Unknown Command";
			break;
		case 3331:
			errorString = "Unknown Sub-Command";
			break;
		case 3332:
			errorString = "CRC Error in Frame";
			break;
		case 3333:
			errorString = "Incorrect Parameter";
			break;
		case 3334:
			errorString = "Parameter Not Supported";
			break;
		case 3335:
			errorString = "Mal-formatted Data";
			break;
		case 3336:
			errorString = "Timeout";
			break;
		case 3338:
			errorString = "Failed / NACK";
			break;
		case 3339:
			errorString = "Command not Allowed (Passthough Mode May Be On)";
			break;
		case 3340:
			errorString = "Sub-Command not Allowed";
			break;
		case 3341:
			errorString = "Buffer Overflow (Data Length too large for reader buffer)";
			break;
		case 3342:
			errorString = "User Interface Event";
			break;
		case 3343:
			errorString = "Decryption Error";
			break;
		case 3345:
			errorString = "Communication type not supported, VT-1, burst, etc.";
			break;
		case 3346:
			errorString = "Secure interface is not functional or is in an intermediate state.";
			break;
		case 3347:
			errorString = "Data field is not mod 8";
			break;
		case 3348:
			errorString = "Pad 0x80 not found where expected";
			break;
		case 3349:
			errorString = "Specified key type is invalid";
			break;
		case 3350:
			errorString = "Busy - device, resource or system is busy";
			break;
		case 3351:
			errorString = "Hash code problem";
			break;
		case 3352:
			errorString = "Could not store the key into the SAM(InstallKey)";
			break;
		case 3353:
			errorString = "Frame is too large";
			break;
		case 3354:
			errorString = "Unit powered up in authentication state but POS must resend the InitSecureComm command";
			break;
		case 3355:
			errorString = "The EEPROM may not be initialized because SecCommInterface does not make sense";
			break;
		case 3356:
			errorString = "Problem encoding APDU";
			break;
		case 3360:
			errorString = "Unsupported Index(ILM) SAM Transceiver error \u2013 problem communicating with the SAM(Key Mgr)";
			break;
		case 3361:
			errorString = "Unexpected Sequence Counter in multiple frames for single bitmap(ILM) Length error in data returned from the SAM(Key Mgr)";
			break;
		case 3362:
			errorString = "Improper bit map(ILM)";
			break;
		case 3363:
			errorString = "Request Online Authorization (Contactless Only)";
			break;
		case 3364:
			errorString = "ViVOCard3 raw data read successful";
			break;
		case 3365:
			errorString = "Message index not available(ILM) ViVOcomm activate transaction card type(ViVOcomm)";
			break;
		case 3366:
			errorString = "Version Information Mismatch(ILM)";
			break;
		case 3367:
			errorString = "Not sending commands in correct index message index(ILM)";
			break;
		case 3368:
			errorString = "Time out or next expected message not received(ILM)";
			break;
		case 3369:
			errorString = "ILM languages not available for viewing(ILM)";
			break;
		case 3370:
			errorString = "Other language not supported(ILM)";
			break;
		case 3371:
			errorString = "Device Not Ready";
			break;
		case 3372:
			errorString = "The 8341 operation was exited by the Cancel Transaction command";
			break;
		case 3373:
			errorString = "The 8341 operation was exited by the user pressing the cancel key";
			break;
		case 3376:
			errorString = "Request Online Authorization (Contact Only)";
			break;
		case 3377:
			errorString = "Request Online PIN (for Cardholder Verification Method -CVM)";
			break;
		case 3378:
			errorString = "Request Signature (for Cardholder Verification Method - CVM)";
			break;
		case 3379:
			errorString = "Advice Required";
			break;
		case 3380:
			errorString = "Reversal Required";
			break;
		case 3381:
			errorString = "Advice and Reversal Required";
			break;
		case 3382:
			errorString = "No Advice or Reversal Required (Declined)";
			break;
		case 3385:
			errorString = "Reserved";
			break;
		case 3386:
			errorString = "Fallback from Contact (ICC) to Magstripe";
			break;
		case 3387:
			errorString = "Fallback from Contactless to Contact";
			break;
		case 3388:
			errorString = "Fallback from Contactless to Magstripe";
			break;
		case 3389:
			errorString = "Fallback from Contactless to Other Interface";
			break;
		case 3393:
			errorString = "Unknown Error from SAM";
			break;
		case 3394:
			errorString = "Invalid data detected by SAM";
			break;
		case 3395:
			errorString = "Incomplete data detected by SAM";
			break;
		case 3396:
			errorString = "Reserved";
			break;
		case 3397:
			errorString = "Invalid key hash algorithm";
			break;
		case 3398:
			errorString = "Invalid key encryption algorithm";
			break;
		case 3399:
			errorString = "Invalid modulus length";
			break;
		case 3400:
			errorString = "Invalid exponent";
			break;
		case 3401:
			errorString = "Key already exists";
			break;
		case 3402:
			errorString = "No space for new RID";
			break;
		case 3403:
			errorString = "Key not found";
			break;
		case 3404:
			errorString = "Crypto not responding";
			break;
		case 3405:
			errorString = "Crypto communication error";
			break;
		case 3406:
			errorString = "Module-specific error for Key Manager";
			break;
		case 3407:
			errorString = "All key slots are full (maximum number of keys has been installed)";
			break;
		case 3408:
			errorString = "Key data is bad or corrupt";
			break;
		case 3409:
			errorString = "Keys out of sync between contactless and contact interfaces (use this command on one interface at a time)";
			break;
		case 3413:
			errorString = "Illegal duplicate data set";
			break;
		case 3414:
			errorString = "Indication to fail the transaction to Pass Through Mode";
			break;
		case 3415:
			errorString = "No payment transaction occurred. The response is loyalty only.";
			break;
		case 3417:
			errorString = "Start Transaction successful. Perform Authentication..";
			break;
		case 3424:
			errorString = "Data does not exist";
			break;
		case 3425:
			errorString = "Data Full";
			break;
		case 3426:
			errorString = "Write Flash Error";
			break;
		case 3427:
			errorString = "OK and Have Next Command";
			break;
		case 3428:
			errorString = "One Kernel was or some Kernels were disabled for absent or self-test error";
			break;
		case 3440:
			errorString = "Antenna Error";
			break;
		case 3456:
			errorString = "Use another card";
			break;
		case 3457:
			errorString = "Insert or swipe card";
			break;
		case 3472:
			errorString = "Data encryption Key does not exist";
			break;
		case 3473:
			errorString = "Account DUKPT Key KSN exausted";
			break;
		case 3474:
			errorString = "MAC DUKPT Key does not exist (if enable MAC verification)";
			break;
		case 3475:
			errorString = "MAC DUKPT Key KSN exhausted (if enable MAC verification)";
			break;
		case 3476:
			errorString = "No DEK / Desjardins Data Key / TransArmor RSA Cert";
			break;
		case 3477:
			errorString = "Encryption Switch is Off";
			break;
		case 3488:
			errorString = "The screen or object already exists";
			break;
		case 3489:
			errorString = "The SD card does NOT exist";
			break;
		case 3490:
			errorString = "Error decoding QR code";
			break;
		case 3491:
			errorString = "Error code for card insertion";
			break;
		case 3492:
			errorString = "Error code for card insertion before sending a transaction command (for products with motors)";
			break;
		case 3493:
			errorString = "LCD control is rejected, due to LCD is not in working state";
			break;
		case 3584:
			errorString = "Base Time was loaded.";
			break;
		case 3585:
			errorString = "Unable to go online";
			break;
		case 3586:
			errorString = "Technical Issue";
			break;
		case 3587:
			errorString = "Declined";
			break;
		case 3588:
			errorString = "Issuer Referral transaction";
			break;
		case 3840:
			errorString = "Encryption Or Decryption Failed.";
			break;
		case 3841:
			errorString = "Decline the online transaction";
			break;
		case 3842:
			errorString = "Request to go online";
			break;
		case 3843:
			errorString = "Transaction is terminated";
			break;
		case 3845:
			errorString = "Application was not selected by kernel or ICC format error or ICC missing data error";
			break;
		case 3847:
			errorString = "ICC didn't accept transaction";
			break;
		case 3850:
			errorString = "Application may fallback to magstripe technology";
			break;
		case 3852:
			errorString = "Transaction was cancelled";
			break;
		case 3853:
			errorString = "Timeout";
			break;
		case 3855:
			errorString = "Other EMV Error";
			break;
		case 3856:
			errorString = "Accept the offline transaction";
			break;
		case 3857:
			errorString = "Decline the offline transaction";
			break;
		case 3873:
			errorString = "ICC detected tah the conditions of use are not satisfied";
			break;
		case 3874:
			errorString = "No app were found on card matching terminal configuration";
			break;
		case 3875:
			errorString = "Terminal file does not exist";
			break;
		case 3876:
			errorString = "CAPK file does not exist";
			break;
		case 3877:
			errorString = "CRL Entry does not exist";
			break;
		case 4094:
			errorString = "Return code when blocking is disabled";
			break;
		case 4095:
			errorString = "Return code when command is not applicable on the selected device";
			break;
		case 4096:
			errorString = "Battery Low Warning (It is High Priority Response while Battery is Low.)";
			break;
		case 4097:
			errorString = "INVALID ARG";
			break;
		case 4098:
			errorString = "FILE_OPEN_FAILED";
			break;
		case 4099:
			errorString = "FILE OPERATION_FAILED";
			break;
		case 6144:
			errorString = "Send \u201cCancel Command\u201d after send \u201cGet Encrypted PIN\u201d &\u201dGet Numeric \u201c& \u201cGet Amount\u201d";
			break;
		case 6400:
			errorString = "Press \u201cCancel\u201d key after send \u201cGet Encrypted PIN\u201d &\u201dGet Numeric \u201c& \u201cGet Amount\u201d";
			break;
		case 7169:
			errorString = "RKI could not retrieve device serial number";
			break;
		case 7170:
			errorString = "RKI could not retrieve device firmware version";
			break;
		case 7171:
			errorString = "RKI failed on Step 1: Authenticate a RKI with Server";
			break;
		case 7172:
			errorString = "RKI failed on Step 2: Initiate  RKI with Server";
			break;
		case 7173:
			errorString = "RKI failed on Step 3: Request Key Pair";
			break;
		case 8193:
			errorString = "MEMORY_NOT_ENOUGH";
			break;
		case 8448:
			errorString = "Remote Server Unknown Error";
			break;
		case 8449:
			errorString = "Remote Server Success";
			break;
		case 8450:
			errorString = "Remote Server Busy With Command";
			break;
		case 8451:
			errorString = "Remote Server Busy With Workflow";
			break;
		case 8452:
			errorString = "Remote Server Busy With FW Update";
			break;
		case 8453:
			errorString = "Remote Server Busy With RKI";
			break;
		case 8454:
			errorString = " Remote Server Busy With Transaction";
			break;
		case 8455:
			errorString = "Remote Server No Response";
			break;
		case 8456:
			errorString = "Remote Server Device Not Specified";
			break;
		case 8457:
			errorString = "Remote Server Device Not Available";
			break;
		case 8458:
			errorString = "Remote Server Incorrect Parameters";
			break;
		case 8459:
			errorString = "Remote Server App Not Found";
			break;
		case 8460:
			errorString = "Remote Server App Already Exists";
			break;
		case 8461:
			errorString = "Remote Server App Not Subscribed";
			break;
		case 8462:
			errorString = "Remote Server App Not Client";
			break;
		case 8463:
			errorString = "Remote Server No Host.";
			break;
		case 8464:
			errorString = "Remote Server Setting App State to Existing App State.";
			break;
		case 8465:
			errorString = "Remote Server Changing App State While Exclusive Lock ON. Must set state APP_STATE_EXCLUSIVE_LOCK_OFF.";
			break;
		case 8466:
			errorString = "Remote Server Busy With  Configuration.";
			break;
		case 8467:
			errorString = "Remote Server awaiting more data";
			break;
		case 8468:
			errorString = "Partial data packet send without valid data";
			break;
		case 8469:
			errorString = "Partial data packet must be either type String or Byte[]";
			break;
		case 8470:
			errorString = "Partial data packet send with wrong start position";
			break;
		case 8471:
			errorString = "Partial data packet send with wrong total size";
			break;
		case 9216:
			errorString = "Cannot retrieve device serial number in RKI update";
			break;
		case 9217:
			errorString = "Cannot retrieve device certificates in RKI update";
			break;
		case 9218:
			errorString = "Starting RKI Update Process";
			break;
		case 9219:
			errorString = "Cannot retrieve key device group in RKI update";
			break;
		case 9220:
			errorString = "PEDI Command failed in RKI Update";
			break;
		case 9221:
			errorString = "Invalid RSA Signature in RKI Update";
			break;
		case 9222:
			errorString = "PEDK Command failed in RKI Update";
			break;
		case 9223:
			errorString = "PEDK Command failed setting keys in RKI Update";
			break;
		case 9224:
			errorString = "PEDV Command failed in RKI Update";
			break;
		case 9225:
			errorString = "PEDV Command failed verifying keys in RKI Update";
			break;
		case 9226:
			errorString = "Completed RKI Update Process";
			break;
		case 9227:
			errorString = "Completed RKI Update Process. More keys available.";
			break;
		case 9228:
			errorString = "Error ending secure task.";
			break;
		case 9229:
			errorString = "Unknown Failure.";
			break;
		case 9230:
			errorString = "Failed on device key request, symmetric RKI.";
			break;
		case 9231:
			errorString = "Failed to get keys from the server, symmetric RKI.";
			break;
		case 9232:
			errorString = "Failed on device to set key, symmetric RKI.";
			break;
		case 9233:
			errorString = "Failed to validate key with server, symmetric RKI.";
			break;
		case 9234:
			errorString = "Error starting secure task.";
			break;
		case 11266:
			errorString = "No Microprocessor ICC seated";
			break;
		case 11270:
			errorString = "no card seated to request ATR";
			break;
		case 11521:
			errorString = "Card Not Supported,";
			break;
		case 11523:
			errorString = "Card Not Supported, wants CRC";
			break;
		case 12288:
			errorString = "Security Chip is deactivation & Device is In Removal Legally State.";
			break;
		case 12290:
			errorString = "SMARTCARD_FAIL";
			break;
		case 12291:
			errorString = "SMARTCARD_INIT_FAILED";
			break;
		case 12292:
			errorString = "FALLBACK_SITUATION";
			break;
		case 12293:
			errorString = "SMARTCARD_ABSENT";
			break;
		case 12294:
			errorString = "SMARTCARD_TIMEOUT";
			break;
		case 12304:
			errorString = "Master Chip was Activated.";
			break;
		case 12543:
			errorString = "Security Chip is not connect";
			break;
		case 12545:
			errorString = "Security Chip is activation &  Device is In Removal Legally State.";
			break;
		case 20481:
			errorString = "EMV_PARSING_TAGS_FAILED";
			break;
		case 20482:
			errorString = "EMV_DUPLICATE_CARD_DATA_ELEMENT";
			break;
		case 20483:
			errorString = "EMV_DATA_FORMAT_INCORRECT";
			break;
		case 20484:
			errorString = "EMV_NO_TERM_APP";
			break;
		case 20485:
			errorString = "EMV_NO_MATCHING_APP";
			break;
		case 20486:
			errorString = "EMV_MISSING_MANDATORY_OBJECT";
			break;
		case 20487:
			errorString = "EMV_APP_SELECTION_RETRY";
			break;
		case 20488:
			errorString = "EMV_GET_AMOUNT_ERROR";
			break;
		case 20489:
			errorString = "EMV_CARD_REJECTED";
			break;
		case 20496:
			errorString = "EMV_AIP_NOT_RECEIVED";
			break;
		case 20497:
			errorString = "EMV_AFL_NOT_RECEIVED";
			break;
		case 20498:
			errorString = "EMV_AFL_LEN_OUT_OF_RANGE";
			break;
		case 20499:
			errorString = "EMV_SFI_OUT_OF_RANGE";
			break;
		case 20500:
			errorString = "EMV_AFL_INCORRECT";
			break;
		case 20501:
			errorString = "EMV_EXP_DATE_INCORRECT";
			break;
		case 20502:
			errorString = "EMV_EFF_DATE_INCORRECT";
			break;
		case 20503:
			errorString = "EMV_ISS_COD_TBL_OUT_OF_RANGE";
			break;
		case 20504:
			errorString = "EMV_CRYPTOGRAM_TYPE_INCORRECT";
			break;
		case 20505:
			errorString = "EMV_PSE_NOT_SUPPORTED_BY_CARD";
			break;
		case 20512:
			errorString = "EMV_USER_SELECTED_LANGUAGE";
			break;
		case 20513:
			errorString = "EMV_SERVICE_NOT_ALLOWED";
			break;
		case 20514:
			errorString = "EMV_NO_TAG_FOUND";
			break;
		case 20515:
			errorString = "EMV_CARD_BLOCKED";
			break;
		case 20516:
			errorString = "EMV_LEN_INCORRECT";
			break;
		case 20517:
			errorString = "CARD_COM_ERROR";
			break;
		case 20518:
			errorString = "EMV_TSC_NOT_INCREASED";
			break;
		case 20519:
			errorString = "EMV_HASH_INCORRECT";
			break;
		case 20520:
			errorString = "EMV_NO_ARC";
			break;
		case 20521:
			errorString = "EMV_INVALID_ARC";
			break;
		case 20528:
			errorString = "If EMV transaction, terminated because no online comm. Otherwise Firmware error Timeout Workstate 1";
			break;
		case 20529:
			errorString = "If EMV transaction, terminated because trans type incorrect. Otherwise Firmware error Timeout Workstate 2";
			break;
		case 20530:
			errorString = "If EMV transaction, terminated because no app support. Otherwise Firmware Data Error";
			break;
		case 20532:
			errorString = "If EMV transaction, terminated because Language not selected. Otherwise Firmware error Application Version Error";
			break;
		case 20533:
			errorString = "If EMV transaction, terminated because Terminal Data Missing. Otherwise Firmware Flash Error";
			break;
		case 20534:
			errorString = "IF EMV transaction, terminated because Blocked AID encountered. Otherwise Firmware Check value error";
			break;
		case 20535:
			errorString = "RETURN_CODE_FW_DEVICE_NAME_ERROR";
			break;
		case 20536:
			errorString = "RETURN_CODE_FW_ENCRYPTION_MODE_ERROR";
			break;
		case 20537:
			errorString = "RETURN_CODE_FW_FIRMWARE_ADDRESS_ERROR";
			break;
		case 21760:
			errorString = "No Admin DUKPT Key.";
			break;
		case 21761:
			errorString = "Admin  DUKPT Key STOP.";
			break;
		case 21762:
			errorString = "Admin DUKPT Key KSN is Error.";
			break;
		case 21763:
			errorString = "Get Authentication Code1 Failed.";
			break;
		case 21764:
			errorString = "Validate Authentication Code Error.";
			break;
		case 21765:
			errorString = "Encrypt or Decrypt data failed.";
			break;
		case 21766:
			errorString = "Not Support the New Key Type.";
			break;
		case 21767:
			errorString = "New Key Index is Error.";
			break;
		case 21768:
			errorString = "Step Error.";
			break;
		case 21769:
			errorString = "KSN Error";
			break;
		case 21770:
			errorString = "MAC Error.";
			break;
		case 21771:
			errorString = "Key Usage Error.";
			break;
		case 21772:
			errorString = "Mode Of Use Error.";
			break;
		case 21775:
			errorString = "Other Error.";
			break;
		case 21808:
			errorString = "Key Number Error";
			break;
		case 21809:
			errorString = "Key Block length error";
			break;
		case 21810:
			errorString = "Key Length Error";
			break;
		case 21811:
			errorString = "HMAC checking error";
			break;
		case 24576:
			errorString = "Save or Config Failed / Or Read Config Error.";
			break;
		case 24577:
			errorString = "CVM_TYPE_UNKNOWN";
			break;
		case 24578:
			errorString = "CVM_AIP_NOT_SUPPORTED";
			break;
		case 24579:
			errorString = "CVM_TAG_8E_MISSING";
			break;
		case 24580:
			errorString = "CVM_TAG_8E_FORMAT_ERROR";
			break;
		case 24581:
			errorString = "CVM_CODE_IS_NOT_SUPPORTED";
			break;
		case 24582:
			errorString = "CVM_COND_CODE_IS_NOT_SUPPORTED";
			break;
		case 24583:
			errorString = "NO_MORE_CVM";
			break;
		case 24584:
			errorString = "PIN_BYPASSED_BEFORE";
			break;
		case 25088:
			errorString = "No Serial Number.";
			break;
		case 26880:
			errorString = "Invalid Command - Protocol is right, but task ID is invalid.";
			break;
		case 26893:
			errorString = "Command not supported on reader without ICC support";
			break;
		// cancelTransaction returns 27136 when no transaction is in progress.
		case 27136:
			errorString = "Unsupported Command - Protocol and task ID are right, but command is invalid.";
			break;
		case 27137:
			errorString = "Unsupported Command – Protocol and task ID are right, but command is invalid – In this State";
			break;
		case 27138:
			errorString = "Unsupported Command - Protocol and task ID are right, but command is invalid - for disable";
			break;
		// executeTransaction returns 27392 when amount does not parse.
		case 27392:
			errorString = "Unknown parameter in command - Protocol task ID and command are right, but parameter is invalid.";
			break;
		case 27648:
			errorString = "Unknown parameter in command – Protocol task ID and command are right, but length is out of the requirement.";
			break;
		case 27904:
			errorString = "Beeper Control Error.";
			break;
		case 27905:
			errorString = "LED Control Error.";
			break;
		case 27920:
			errorString = "ICC Reading Function Disabled (Do Not Support ICC related reading characteristics commands).";
			break;
		case 27921:
			errorString = "MSR Reading Function Disabled (Do Not Support MSR related reading characteristics commands)";
			break;
		case 28673:
			errorString = "PK_BUFFER_SIZE_TOO_BIG";
			break;
		case 28674:
			errorString = "PK_FILE_WRITE_ERROR";
			break;
		case 28675:
			errorString = "PK_HASH_ERROR";
			break;
		case 29184:
			errorString = "Device is suspend (MKSK suspend or press password suspend).";
			break;
		case 29440:
			errorString = "PIN DUKPT is STOP (21 bit 1).";
			break;
		case 29696:
			errorString = "Device is Busy.";
			break;
		case 29952:
			errorString = "FW Self-Test Failed(De - active Device)";
			break;
		case 29953:
			errorString = "TTK Self -Test – No MTK Key or No Key";
			break;
		case 29954:
			errorString = "TTK Self -Test – MTK Key Stop or Key Stop";
			break;
		case 29955:
			errorString = "TTK Self -Test – No EMV L2 Configuration Data";
			break;
		case 29956:
			errorString = "TTK Self -Test – EMV L2 Configuration Check Value Failed (De - active Device)";
			break;
		case 29957:
			errorString = "TTK Self -Test – Future Key Check Value Failed(De - active Device)";
			break;
		case 29958:
			errorString = "TTK Self -Test – MTK Key Update Error";
			break;
		case 29968:
			errorString = "TTK Self-Test – MTK Key manage error";
			break;
		case 29969:
			errorString = "TTK Self-Test – No EMV L2 Configuration Data – Terminal Data";
			break;
		case 29970:
			errorString = "TTK Self-Test – No EMV L2 Configuration Data – Application Data";
			break;
		case 29971:
			errorString = "TTK Self-Test – No EMV L2 Configuration Data – CA Public Key";
			break;
		case 29972:
			errorString = "TTK Self-Test – No EMV L2 Configuration Data – CRL";
			break;
		case 29973:
			errorString = "TTK Self-Test – Error EMV L2 Configuration Data";
			break;
		case 29974:
			errorString = "TTK Self-Test – Future Key Check Value Failed(De - active Device)";
			break;
		case 30208:
			errorString = "Device is in Transparent Transmission mode";
			break;
		case 32752:
			errorString = "Server returned a HTTP error condition on Authorize";
			break;
		case 32753:
			errorString = "Server returned a HTTP error condition on Step 1";
			break;
		case 32754:
			errorString = "Server returned a HTTP error condition on Step 2";
			break;
		case 32755:
			errorString = "Server returned a HTTP error condition on Step 3";
			break;
		case 32769:
			errorString = "Authorization: Cannot initialize RKI; no customer/ key information found";
			break;
		case 32770:
			errorString = "GET_ONLINE_PIN";
			break;
		case 33024:
			errorString = "Timeout";
			break;
		case 33025:
			errorString = "Step 1: No key injection established";
			break;
		case 33026:
			errorString = "Step 1: Failed to encrypt challenge";
			break;
		case 33027:
			errorString = "Step 1: challenge length is incorrect";
			break;
		case 33028:
			errorString = "Step 1: Incorrect challenge data";
			break;
		case 33029:
			errorString = "Step 1: Response length incorrect";
			break;
		case 33030:
			errorString = "Step 1: Firmware responded NAK for Step 1";
			break;
		case 33031:
			errorString = "Step 1: Admin key not found fdor Step 1";
			break;
		case 33280:
			errorString = "invalid TS character received - Wrong operation step";
			break;
		case 33281:
			errorString = "Step 2: Customer key id could not be found in the DB";
			break;
		case 33282:
			errorString = "Step 2: Key Slot does not exist";
			break;
		case 33283:
			errorString = "Step 2: Could not get the future KSI from the server";
			break;
		case 33284:
			errorString = "Step 2: Could not get TR31 data block";
			break;
		case 33285:
			errorString = "Step 2: TR31 block length is incorrect";
			break;
		case 33286:
			errorString = "Step 2: Incorrect challenge data";
			break;
		case 33287:
			errorString = "Step 2: Firmware responded NAK for Step 2";
			break;
		case 33536:
			errorString = "Decode MSR Error";
			break;
		case 33537:
			errorString = "Step 3: No key injection record found";
			break;
		case 33538:
			errorString = "Step 3: Remote Key Injection failed(NAK)";
			break;
		case 33539:
			errorString = "Step 3: Incorrect response form";
			break;
		case 33540:
			errorString = "Step 3: Firmware responded NAK for Step 3";
			break;
		case 33792:
			errorString = "TriMagII no Response";
			break;
		case 34048:
			errorString = "No Swipe MSR Card";
			break;
		case 34064:
			errorString = "No Financial Card";
			break;
		case 34304:
			errorString = "Unsupported F, D, or combination of F and D";
			break;
		case 34560:
			errorString = "protocol not supported EMV TD1 out of range";
			break;
		case 34816:
			errorString = "power not at proper level";
			break;
		case 35072:
			errorString = "ATR length too long";
			break;
		case 35585:
			errorString = "EMV invalid TA1 byte value";
			break;
		case 35586:
			errorString = "EMV TB1 required";
			break;
		case 35587:
			errorString = "EMV Unsupported TB1 only 00 allowed";
			break;
		case 35588:
			errorString = "EMV Card Error, invalid BWI or CWI";
			break;
		case 35590:
			errorString = "EMV TB2 not allowed in ATR";
			break;
		case 35591:
			
		case 35592:
			errorString = "EMV TC2 out of range";
			break;
		case 35593:
			errorString = "per EMV96 TA3 must be > 0xF";
			break;
		case 35600:
			errorString = "ICC error on power-up";
			break;
		case 35601:
			errorString = "EMV T=1 then TB3 required";
			break;
		case 35602:
			
		case 35603:
			errorString = "Card Error, invalid BWI or CWI";
			break;
		case 35607:
			errorString = "EMV TC1/TB3 conflict*";
			break;
		case 35616:
			errorString = "EMV TD2 out of range must be T=1";
			break;
		case 35840:
			errorString = "TCK error";
			break;
		case 36913:
			errorString = "Unknown command";
			break;
		case 36914:
			errorString = "Wrong parameter (such as the length of the command is incorrect)";
			break;
		case 36920:
			errorString = "Wait (the command couldn’t be finished in BWT)";
			break;
		case 36921:
			errorString = "Busy (a previously command has not been finished)";
			break;
		case 36922:
			errorString = "Number of retries over limit";
			break;
		case 36928:
			errorString = "Invalid Manufacturing system data";
			break;
		case 36929:
			errorString = "Not authenticated";
			break;
		case 36930:
			errorString = "Invalid Master DUKPT Key";
			break;
		case 36931:
			errorString = "Invalid MAC Key";
			break;
		case 36932:
			
		case 36933:
			errorString = "Reserved for future use";
			break;
		case 36934:
			errorString = "Invalid DATA DUKPT Key";
			break;
		case 36935:
			errorString = "Invalid PIN Pairing DUKPT Key";
			break;
		case 36936:
			errorString = "Invalid DATA Pairing DUKPT Key";
			break;
		case 36937:
			errorString = "No nonce generated";
			break;
		case 36938:
			errorString = "Not ready";
			break;
		case 36939:
			errorString = "not MAC Data";
			break;
		case 36944:
			errorString = "Invalid Certificate";
			break;
		case 36945:
			errorString = "Duplicate key detected";
			break;
		case 36946:
			errorString = "AT checks failed";
			break;
		case 36947:
			errorString = "TR34 checks failed";
			break;
		case 36948:
			errorString = "TR31 checks failed";
			break;
		case 36949:
			errorString = "MAC checks failed";
			break;
		case 36950:
			errorString = "Firmware download failed";
			break;
		case 36951:
			errorString = "LCL - KEK exists";
			break;
		case 36960:
			errorString = "Log is full";
			break;
		case 36961:
			errorString = "Removal sensor unengaged";
			break;
		case 36962:
			errorString = "Any hardware problems";
			break;
		case 36976:
			errorString = "ICC communication timeout";
			break;
		case 36977:
			errorString = "ICC data error (such check sum error)";
			break;
		case 36978:
			errorString = "Smart Card not powered up";
			break;
		case 39241:
			errorString = "No GUID available.  Perform getVersion first.";
			break;
		case 39248:
			errorString = "MAC Calculation unsuccessful. Check BDK value.";
			break;
		case 41732:
			errorString = "connector has no voltage setting";
			break;
		case 41733:
			errorString = "ICC error on power-up invalid (SBLK(IFSD) exchange";
			break;
		case 48096:
			errorString = "CM100 Success";
			break;
		case 48097:
			errorString = "CM100 Parameter Error";
			break;
		case 48098:
			errorString = "CM100 Low Output Buffer";
			break;
		case 48099:
			errorString = "CM100 Card Not Found";
			break;
		case 48100:
			errorString = "CM100 Collision Card Exists";
			break;
		case 48101:
			errorString = "CM100 Too Many Cards Exist";
			break;
		case 48102:
			errorString = "CM100 Saved Data Does Not Exist";
			break;
		case 48104:
			errorString = "CM100 No Data Available";
			break;
		case 48105:
			errorString = "CM100 Invalid CID Returned";
			break;
		case 48106:
			errorString = "CM100 Invalid Card Exists";
			break;
		case 48108:
			errorString = "CM100 Command Unsupported";
			break;
		case 48109:
			errorString = "CM100 Error In Command Process";
			break;
		case 48110:
			errorString = "CM100 Invalid Command";
			break;
		case 53248:
			errorString = "Data not exist";
			break;
		case 53249:
			errorString = "Data access error";
			break;
		case 53504:
			errorString = "RID not exist";
			break;
		case 53505:
			errorString = "RID existed";
			break;
		case 53506:
			errorString = "Index not exist";
			break;
		case 53760:
			errorString = "Maximum exceeded";
			break;
		case 53761:
			errorString = "Hash error";
			break;
		case 53765:
			errorString = "System Busy";
			break;
		case 57600:
			errorString = "Can not enter sleep mode";
			break;
		case 57856:
			errorString = "File has existed";
			break;
		case 58112:
			errorString = "File has not existed";
			break;
		case 58113:
			errorString = "ICC error after session start";
			break;
		case 58131:
			errorString = "IO line low -- Card error after session start";
			break;
		case 58368:
			errorString = "Open File Error";
			break;
		case 58624:
			errorString = "SmartCard Error";
			break;
		case 58880:
			errorString = "Get MSR Card data is error";
			break;
		case 59136:
			errorString = "Command time out";
			break;
		case 59392:
			errorString = "File read or write is error";
			break;
		case 59648:
			errorString = "Active 1850 error!";
			break;
		case 59904:
			errorString = "Load bootloader error";
			break;
		case 60160:
			errorString = "Picture is not exist";
			break;
		case 61184:
			errorString = "Protocol Error- STX or ETX or check error.";
			break;
		case 61442:
			errorString = "ICC communication timeout";
			break;
		case 61443:
			errorString = "ICC communication Error";
			break;
		case 61445:
			errorString = "ICC Encrypted C - APDU Data Structure Length Error Or Format Error.";
			break;
		case 61455:
			errorString = "ICC Card Seated and Highest Priority, disable MSR work request";
			break;
		case 61952:
			errorString = "No AID or No Application Data";
			break;
		case 61953:
			errorString = "No Terminal Data";
			break;
		case 61954:
			errorString = "Wrong TLV format";
			break;
		case 61955:
			errorString = "AID list is full, maxim is 16";
			break;
		case 61956:
			errorString = "No any CA Key";
			break;
		case 61957:
			errorString = "No CA Key  RID";
			break;
		case 61958:
			errorString = "No CA Key  Index";
			break;
		case 61959:
			errorString = "CA Key  list is full, maxim is 96";
			break;
		case 61960:
			errorString = "Wrong CA Key hash";
			break;
		case 61961:
			errorString = "Wrong Transaction Command Format";
			break;
		case 61962:
			errorString = "Unexpected Command";
			break;
		case 61963:
			errorString = "No CRL";
			break;
		case 61964:
			errorString = "CRL list is full, maxim is 30";
			break;
		case 61965:
			errorString = "No amount, other amount and transaction type in Transaction Command";
			break;
		case 61966:
			errorString = "Wrong CA Hash and Encryption algorithm";
			break;
		case 61967:
			errorString = "No Financial Card";
			break;
		case 61968:
			errorString = "In Encrypt Result state, TLV total Length is greater than Max Length";
			break;
		case 61969:
			errorString = "ICC L2 is not in idle state.";
			break;
		case 61970:
			errorString = "Transaction Type Error.";
			break;
		case 61971:
			errorString = "Major Config Error for Set Terminal Data.";
			break;
		case 65280:
			errorString = "Request to go online";
			break;
		case 65281:
			errorString = "EMV: Accept the offline transaction";
			break;
		case 65282:
			errorString = "EMV: Decline the offline transaction";
			break;
		case 65283:
			errorString = "EMV: Accept the online transaction";
			break;
		case 65284:
			errorString = "EMV: Decline the online transaction";
			break;
		case 65285:
			errorString = "EMV: Application may fallback to magstripe technology";
			break;
		case 65286:
			errorString = "EMV: ICC detected tah the conditions of use are not satisfied";
			break;
		case 65287:
			errorString = "EMV: ICC didn't accept transaction";
			break;
		case 65288:
			errorString = "EMV: Transaction was cancelled";
			break;
		case 65289:
			errorString = "EMV: Application was not selected by kernel or ICC format error or ICC missing data error";
			break;
		case 65290:
			errorString = "EMV: Transaction is terminated";
			break;
		case 65291:
			errorString = "EMV: Other EMV Error";
			break;
		case 65535:
			errorString = "NO RESPONSE";
			break;
		// Unlisted codes return an empty string rather than null, so callers always get a string.
		default:
			errorString = "";
			break;
		}
		return errorString;		
	}
}
