/*
 * Stand-in for the device's tele service (com.bratanex.tele.TeleService), which can't be had here.
 * It keeps every call it receives in requests and does plainly what each call says; callManage and
 * userManage answer from answers, which the caller fills with the device's data.
 * install() does the Android system's part under Robolectric.
 */
package com.bratanex.tele;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

public class TeleService extends Service {
    private static final List<String> MMI = Arrays.asList("hook_flash", "mute_on", "mute_off", "rec_on", "rec_off");
    public final List<String> requests = new ArrayList<>();
    public final Map<String, String> answers = new HashMap<>();
    private int state = 0;
    private String number = "";

    private final ITeleService.Stub binder = new ITeleService.Stub() {
        @Override
        public void dial(String n) {
            requests.add("dial " + n);
            if (!n.startsWith("VTS")) {
                state = 2;
                number = n;
            }
        }

        @Override
        public void answerRingingCall() {
            requests.add("answerRingingCall");
            state = 3;
        }

        @Override
        public boolean endCall() {
            requests.add("endCall");
            boolean up = state > 0;
            state = 0;
            return up;
        }

        @Override
        public void silenceRinger() {
            requests.add("silenceRinger");
        }

        @Override
        public void cancelMissedCallsNotification() {
            requests.add("cancelMissedCallsNotification");
        }

        @Override
        public int getCallState() {
            requests.add("getCallState");
            return state;
        }

        @Override
        public int getTeleState(String line) {
            requests.add("getTeleState " + line);
            return number.startsWith(line + ":") ? state : 0;
        }

        @Override
        public boolean handlePinMmi(String cmd) {
            requests.add("handlePinMmi " + cmd);
            if (MMI.contains(cmd)) {
                return true;
            }
            try {
                return new JSONObject(cmd).length() > 0;
            } catch (JSONException e) {
                return false;
            }
        }

        @Override
        public String callManage(String cmd) {
            requests.add("callManage " + cmd);
            return manage(cmd);
        }

        @Override
        public String userManage(String cmd) {
            requests.add("userManage " + cmd);
            return manage(cmd);
        }
    };

    private String manage(String cmd) {
        if (cmd.startsWith("set_config:pstn:")) {
            answers.put("get_config:pstn", "pstnCfg:" + cmd.substring(16));
        } else if (cmd.equals("audio:mic_off") || cmd.equals("audio:mic_on")) {
            answers.put("audio:mic_status", String.valueOf(cmd.equals("audio:mic_off")));
        } else if (cmd.startsWith("update_note:")) {
            String json = cmd.substring(12);
            try {
                answers.put("get_contact:" + new JSONObject(json).getString("id"), json);
            } catch (JSONException e) {
                return null;
            }
        } else if (cmd.equals("incallui")) {
            return state > 0 ? "OK" : "IDLE";
        } else {
            return answers.get(cmd);
        }
        return "OK";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static TeleService install(Application app) {
        TeleService service = Robolectric.setupService(TeleService.class);
        ComponentName name = new ComponentName(app, TeleService.class);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addServiceIfNotPresent(name);
        pm.addIntentFilterForService(name, new IntentFilter("com.bratanex.tele.TeleService"));
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.binder);
        return service;
    }
}
