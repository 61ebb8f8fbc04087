/*
 * Sends the given auth JSON as a bratanex.tele.AUTH broadcast through the TeleManager singleton,
 * and only logs an error when TeleManager has not been initialized.
 */
package cn.bratanex.tele;

import android.content.Intent;
import android.util.Log;

public class TeleSettings {
    private static final String TAG = "BrataNex.TeleSettings";

    public static void setAuth(String json) {
        TeleManager manager = TeleManager.getInstance();
        if (manager == null) {
            Log.e(TAG, "setAuth: TeleManager is not initialized");
            return;
        }
        Intent intent = new Intent("bratanex.tele.AUTH");
        intent.putExtra("auth", json);
        manager.sendBroadcast(intent);
    }
}
