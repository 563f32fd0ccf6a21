// Stand-in for the MagTek SDK's connection types: the audio jack is the one the app uses.
package com.magtek.mobile.android.mtlib;

public enum MTConnectionType {
    Audio
}
