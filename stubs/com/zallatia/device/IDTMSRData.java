// Stand-in for the reader SDK's swipe data, with the fields that its callers read. An example or
// test fills it to play a swiped card.
package com.zallatia.device;

import java.util.Map;

public class IDTMSRData {
    public int result;
    public String track1;
    /** The swiped card has a chip. */
    public boolean iccPresent;
    public byte[] rawTrackData;
    /** The legacy track record. */
    public byte[] cardData;
    public Map<String, byte[]> unencryptedTags;
}
