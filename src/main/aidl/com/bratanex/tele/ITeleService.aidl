// The binder interface of the device's tele service, as TeleManager calls it.
package com.bratanex.tele;

interface ITeleService {
    void dial(String number);
    void answerRingingCall();
    boolean endCall();
    void silenceRinger();
    void cancelMissedCallsNotification();
    int getCallState();
    int getTeleState(String localName);
    boolean handlePinMmi(String cmd);
    String callManage(String cmd);
    String userManage(String cmd);
}
