/*
 * Runnable walk-through that prints results instead of asserting them. It installs TeleService
 * into the Robolectric application, starts TeleManager and attaches a listener that prints every
 * callback. It then dials twice, sets and reads the PSTN config, and sends a PHONE_STATE2
 * broadcast. Last it prints the call state and every call the service logged. Each main-looper
 * idle is what delivers the bind and the broadcast to the listener.
 */
package cn.bratanex.tele;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.bratanex.tele.TeleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The library joined to the stand-in device service: run with mvn -q test -Dtest=TeleExample. */
@RunWith(RobolectricTestRunner.class)
public class TeleExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Installing before init lets the manager's first bind resolve at once.
        TeleService device = TeleService.install(app);
        TeleManager.init(app);
        TeleManager tele = TeleManager.getInstance();
        tele.listen(new TeleStateListener() {
            public void onConnectStateChange(boolean connected) { System.out.println("onConnectStateChange " + connected); }
            public void onCallStateChange(int state, String number, int subId) { System.out.println("onCallStateChange " + state + " " + number + " " + subId); }
            public void onCallHistorySaved(long date, String record) { System.out.println("onCallHistorySaved " + date + " " + record); }
            public void onCallTimerTicks(int state, int delays) { System.out.println("onCallTimerTicks " + state + " " + delays); }
            public void onHookStateChange(boolean hookUp, boolean talking) { System.out.println("onHookStateChange " + hookUp + " " + talking); }
            public void onCarrierNetworkChange(String line, boolean active) { System.out.println("onCarrierNetworkChange " + line + " " + active); }
            public void onDtmfKeyReceive(String key) { System.out.println("onDtmfKeyReceive " + key); }
        });
        // Delivers the bind, so onConnectStateChange true prints before the calls below.
        shadowOf(Looper.getMainLooper()).idle();

        // Type 1 makes the service receive pstn:100, as dialPrefixesByType checks.
        tele.dialNumber("100", 1);
        tele.dialNumber("200", 2);
        System.out.println("setPstnConfig: " + tele.setPstnConfig("{\"prefix\":\"0\"}"));
        System.out.println("getPstnConfig: " + tele.getPstnConfig());

        Intent state = new Intent("android.intent.action.PHONE_STATE2");
        state.putExtra("state", "OFFHOOK");
        state.putExtra("incoming_number", "100");
        // Put as a long; the listener prints it as the int subId 90.
        state.putExtra("subscription_id", 90L);
        app.sendBroadcast(state);
        shadowOf(Looper.getMainLooper()).idle();

        // The dials left the service's call state at 2, which callState shows this method reports.
        System.out.println("getTeleState: " + tele.getTeleState());
        System.out.println("requests: " + device.requests);
    }
}
