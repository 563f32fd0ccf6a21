// Stand-in for the reader SDK's command response: the data bytes that a reader answers.
package com.zallatia.device;

public class ResDataStruct {
    public byte[] resData;
}
