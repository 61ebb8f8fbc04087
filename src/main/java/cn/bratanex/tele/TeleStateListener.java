/*
 * Callbacks that TeleManager.listen registers for service connection, call state, saved call
 * history, call timer ticks, hook, carrier line and DTMF key events.
 */
package cn.bratanex.tele;

public interface TeleStateListener {
    void onConnectStateChange(boolean connected);

    void onCallStateChange(int state, String number, int subId);

    void onCallHistorySaved(long date, String record);

    void onCallTimerTicks(int state, int delays);

    void onHookStateChange(boolean hookUp, boolean talking);

    void onCarrierNetworkChange(String line, boolean active);

    void onDtmfKeyReceive(String key);
}
