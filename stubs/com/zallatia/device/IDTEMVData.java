// Stand-in for the reader SDK's transaction data, with the fields that its callers read. An
// example or test fills it to play a card, and hands it to the reader's listener as the reader
// does.
package com.zallatia.device;

import java.util.HashMap;
import java.util.Map;

public class IDTEMVData {
    public int result;
    /** 1 for a contactless card. */
    public int cardType;
    public Map<String, byte[]> unencryptedTags = new HashMap<>();
    public Map<String, byte[]> encryptedTags = new HashMap<>();
    public Map<String, byte[]> maskedTags = new HashMap<>();
    public IDTMSRData msr_cardData;
}
