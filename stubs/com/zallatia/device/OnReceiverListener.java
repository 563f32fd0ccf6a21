// Stand-in for the reader SDK's listener interface: the callbacks that a reader makes to the app.
package com.zallatia.device;

public interface OnReceiverListener {
    void msgBatteryLow();
    void msgRKICompleted(String message);
    void msgToConnectDevice();
    void msgAudioVolumeAjustFailed();
    void ICCNotifyInfo(byte[] data, String message);
    void LoadXMLConfigFailureInfo(int errCode, String message);
    void lcdDisplay(int mode, String[] lines, int timeout);
    void lcdDisplay(int mode, String[] lines, int timeout, byte[] languageCode, byte messageId);
    void timeout(int errorCode);
    void dataInOutMonitor(byte[] data, boolean isIncoming);
    void autoConfigProgress(int progress);
    void autoConfigCompleted(StructConfigParameters config);
    void ctlsEvent(byte event, byte scheme, byte data);
    void swipeMSRData(IDTMSRData msrData);
    void deviceConnected();
    void deviceDisconnected();
    void emvTransactionData(IDTEMVData emvData);
}
