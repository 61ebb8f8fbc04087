/*
 * Keeps one process-wide manager that starts and binds a remote telephony service, found by its
 * intent action, and turns its public calls into binder calls, mostly plain-text command strings.
 * If a start or bind fails, or the service disconnects, it retries through message 1 on the
 * main-thread handler. Until the binder arrives, every wrapper returns a fixed default. A
 * registered receiver turns call, hook, line and key broadcasts into listener callbacks posted to
 * the main thread. It also records per-line call state that a background timer thread reads to
 * post elapsed-time ticks. init must run before getInstance returns anything.
 */
package cn.bratanex.tele;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.bratanex.tele.ITeleService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TeleManager {
    private static final String TAG = "BrataNex.TeleManager";
    /**
     * Set only by init and never cleared, so it stays null until the first init call.
     */
    private static TeleManager instance = null;
    /**
     * Last hook status forwarded, shared by all instances. Because it starts at -1, a HOOK_CTRL
     * intent without a hookstatus extra is dropped until some other status has been seen.
     */
    private static int hookSave = -1;
    /**
     * Gates only debugLog; error and warning logs are always written.
     */
    private static boolean debug = true;
    private Context mContext;
    /**
     * Iteration and mutation lock the list itself, but the size() checks before posting read it
     * without the lock.
     */
    private final List<TeleStateListener> listeners;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; every wrapper tests it
     * and falls back to its default when null.
     */
    private ITeleService teleService;
    private TimerThread timer;
    // per-line call state and start time, indexed by subscription id - 90
    private int[] states = new int[6];
    /**
     * Time in milliseconds when the matching states slot last changed; tick callbacks report time
     * elapsed since then.
     */
    private long[] ticks = new long[6];
    /**
     * Bound to the main looper, so every posted listener callback runs on the main thread. Message
     * 1 is the only handled what and means try loadTeleService again.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                TeleManager.this.loadTeleService("post");
            } else {
                TeleManager.debugLog(TeleManager.TAG, "handleMessage: what=" + msg.what);
            }
        }
    };
    /**
     * Blocks a second start and bind while one is pending. It is cleared on connection and on each
     * failure path before a retry is scheduled.
     */
    private boolean loading = false;
    private ServiceConnection teleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            TeleManager.this.loading = false;
            TeleManager.debugLog(TeleManager.TAG, "onServiceConnected: " + name.getClassName());
            // Stub.asInterface yields null for a null binder, which is why the reference is tested
            // before listeners are told.
            TeleManager.this.teleService = ITeleService.Stub.asInterface(service);
            if (TeleManager.this.teleService != null && TeleManager.this.listeners.size() > 0) {
                TeleManager.this.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (TeleManager.this.listeners) {
                            for (TeleStateListener listener : TeleManager.this.listeners) {
                                listener.onConnectStateChange(true);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            TeleManager.debugLog(TeleManager.TAG, "onServiceDisconnected: " + name.getClassName());
            // Clearing the reference makes all wrappers return their defaults until a new
            // connection arrives.
            TeleManager.this.teleService = null;
            if (TeleManager.this.listeners.size() > 0) {
                TeleManager.this.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (TeleManager.this.listeners) {
                            for (TeleStateListener listener : TeleManager.this.listeners) {
                                listener.onConnectStateChange(false);
                            }
                        }
                    }
                });
            }
            // Asks for an immediate reload. loading was cleared on connection, so loadTeleService
            // will start and bind again.
            TeleManager.this.mHandler.sendEmptyMessage(1);
        }
    };

    /**
     * Only the first call creates the instance; later calls, with any context, are ignored.
     */
    public static void init(Context ctx) {
        if (instance != null) {
            return;
        }
        debugLog(TAG, "init ...");
        instance = new TeleManager(ctx);
    }

    /**
     * Returns null until init has run.
     */
    public static TeleManager getInstance() {
        return instance;
    }

    private TeleManager(Context ctx) {
        // The instance lives in a static field, so it keeps the application context rather than
        // the caller's.
        this.mContext = ctx.getApplicationContext();
        this.listeners = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addAction("bratanex.tele.LINE_ACTION");
        filter.addAction("bratanex.tele.HOOK_CTRL");
        filter.addAction("android.intent.action.PHONE_STATE2");
        filter.addAction("android.intent.action.NEW_OUTGOING_CALL2");
        filter.addAction("bratanex.tele.VTS_EVENT");
        // The receiver is an inner class, so it writes this instance's states and ticks and reads
        // its listeners and timer.
        this.mContext.registerReceiver(new TeleReceiver(), filter);
        loadTeleService("init");
        // The timer starts with a 1000 ms delay while all slots are 0, so its posted runnables
        // find no active line and call nothing until a call starts.
        this.timer = new TimerThread();
        this.timer.start();
    }

    public static void setAuth(String json) {
        TeleSettings.setAuth(json);
    }

    void sendBroadcast(Intent intent) {
        this.mContext.sendBroadcast(intent);
    }

    public static void setDebugLevel(int lvl) {
        debug = lvl > 0;
    }

    /**
     * Removes any listener of the same runtime class before adding, so each class has at most one
     * registration. The loop runs backwards so removals don't shift entries it has not yet
     * checked. If already connected, the new listener gets onConnectStateChange(true) at once on
     * the caller's thread.
     */
    public void listen(TeleStateListener listener) {
        synchronized (this.listeners) {
            String clz = listener.getClass().getName();
            for (int i = this.listeners.size() - 1; i >= 0; i--) {
                if (clz.equals(this.listeners.get(i).getClass().getName())) {
                    this.listeners.remove(i);
                }
            }
            this.listeners.add(listener);
            if (this.teleService != null) {
                listener.onConnectStateChange(true);
            }
        }
    }

    /**
     * Probes the service with the command "{}" and reports support when the service answers false.
     * It returns false when disconnected or when the call throws.
     */
    public boolean isSettingsApiSupported() {
        if (this.teleService != null) {
            try {
                return !this.teleService.handlePinMmi("{}");
            } catch (RemoteException e) {
                Log.e(TAG, "teleSettings", e);
                return false;
            }
        }
        return false;
    }

    /**
     * Passes the command through unchanged; false covers a refusal, no connection and a
     * RemoteException alike.
     */
    public boolean teleSettings(String cmd) {
        if (this.teleService != null) {
            try {
                return this.teleService.handlePinMmi(cmd);
            } catch (RemoteException e) {
                Log.e(TAG, "teleSettings", e);
                return false;
            }
        }
        Log.e(TAG, "teleSettings: teleService is null");
        return false;
    }

    /**
     * Returns an empty string when disconnected or failing, whereas the other callManage wrappers
     * below return null.
     */
    public String callManage(String jsonCmd) {
        if (this.teleService != null) {
            try {
                return this.teleService.callManage(jsonCmd);
            } catch (RemoteException e) {
                Log.e(TAG, "callManage", e);
                return "";
            }
        }
        return "";
    }

    /**
     * -1 means the state is unknown, either with no connection or after a RemoteException.
     */
    public int getTeleState() {
        if (this.teleService != null) {
            try {
                return this.teleService.getCallState();
            } catch (RemoteException e) {
                Log.e(TAG, "getTeleState", e);
                return -1;
            }
        }
        return -1;
    }

    public int getTeleState(String localName) {
        if (this.teleService != null) {
            try {
                return this.teleService.getTeleState(localName);
            } catch (RemoteException e) {
                Log.e(TAG, "getTeleState", e);
                return -1;
            }
        }
        return -1;
    }

    /**
     * Builds a line prefix from type. For number 123, type 1 gives "pstn:123", type 3 gives
     * "sip2:123", and 0 or a negative type gives "123".
     */
    public void dialNumber(String tel, int type) {
        if (type == 1) {
            dialNumber("pstn:" + tel);
        } else if (type > 1) {
            dialNumber("sip" + (type - 1) + ":" + tel);
        } else {
            dialNumber(tel);
        }
    }

    /**
     * Does nothing when disconnected; a RemoteException is only logged, so the caller cannot tell
     * whether the dial happened.
     */
    public void dialNumber(String number) {
        if (this.teleService != null) {
            try {
                this.teleService.dial(number);
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException", e);
            }
        }
    }

    public void answerRingingCall() {
        if (this.teleService != null) {
            try {
                this.teleService.answerRingingCall();
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException", e);
            }
        }
    }

    public boolean endCall() {
        if (this.teleService != null) {
            try {
                return this.teleService.endCall();
            } catch (RemoteException e) {
                Log.e(TAG, "endCall", e);
                return false;
            }
        }
        return false;
    }

    /**
     * The hook flash is sent as a handlePinMmi command, and its result is ignored.
     */
    public void pstnHookFlash() {
        if (this.teleService != null) {
            try {
                this.teleService.handlePinMmi("hook_flash");
            } catch (RemoteException e) {
                Log.e(TAG, "pstnHookFlash", e);
            }
        }
    }

    /**
     * Tones go through dial with a "VTS" prefix, so key "5" is dialled as "VTS5".
     */
    public void teleSendKey(String key) {
        dialNumber("VTS" + key);
    }

    /**
     * Returns true in every case, including no connection and a RemoteException.
     */
    public boolean teleRingOff() {
        if (this.teleService != null) {
            try {
                this.teleService.silenceRinger();
                return true;
            } catch (RemoteException e) {
                Log.e(TAG, "teleRingOff", e);
                return true;
            }
        }
        return true;
    }

    /**
     * Sends "mute_on" or "mute_off" and returns the service's answer, or false when disconnected
     * or failing.
     */
    public boolean setMicphoneMute(boolean onOff) {
        if (this.teleService != null) {
            try {
                return this.teleService.handlePinMmi(onOff ? "mute_on" : "mute_off");
            } catch (RemoteException e) {
                Log.e(TAG, "setMicphoneMute", e);
                return false;
            }
        }
        return false;
    }

    public void startRecording() {
        if (this.teleService != null) {
            try {
                this.teleService.handlePinMmi("rec_on");
            } catch (RemoteException e) {
                Log.e(TAG, "startRecording", e);
            }
        }
    }

    public void stopRecording() {
        if (this.teleService != null) {
            try {
                this.teleService.handlePinMmi("rec_off");
            } catch (RemoteException e) {
                Log.e(TAG, "stopRecording", e);
            }
        }
    }

    public void cancelMissedCalls() {
        if (this.teleService != null) {
            try {
                this.teleService.cancelMissedCallsNotification();
            } catch (RemoteException e) {
                Log.e(TAG, "cancelMissedCalls", e);
            }
        }
    }

    /**
     * Sends "handfree:on" or "handfree:off" and returns the service's reply.
     */
    public String setHandfreeFlag(boolean on) {
        if (this.teleService != null) {
            try {
                return this.teleService.callManage("handfree:" + (on ? "on" : "off"));
            } catch (RemoteException e) {
                Log.e(TAG, "", e);
                return null;
            }
        }
        return null;
    }

    public String dialTransfer(String number) {
        if (this.teleService != null) {
            try {
                return this.teleService.callManage("transfer:" + number);
            } catch (RemoteException e) {
                Log.e(TAG, "dialTransfer", e);
                return null;
            }
        }
        return null;
    }

    public String dialConfrence(String number) {
        if (this.teleService != null) {
            try {
                return this.teleService.callManage("conf:" + number);
            } catch (RemoteException e) {
                Log.e(TAG, "dialConfrence", e);
                return null;
            }
        }
        return null;
    }

    public String dialAcceptConf(String number) {
        if (this.teleService != null) {
            try {
                return this.teleService.callManage("accept_conf:" + number);
            } catch (RemoteException e) {
                Log.e(TAG, "dialAcceptConf", e);
                return null;
            }
        }
        return null;
    }

    public String getConfPeers(String inFlag) {
        if (this.teleService != null) {
            try {
                return this.teleService.callManage("peers:" + inFlag);
            } catch (RemoteException e) {
                Log.e(TAG, "getConfPeers", e);
                return null;
            }
        }
        return null;
    }

    /**
     * The flag is inverted into the command: enable true sends "audio:mic_off", false sends
     * "audio:mic_on".
     */
    public String setMicCoverEnable(boolean enable) {
        if (this.teleService != null) {
            try {
                return this.teleService.callManage("audio:" + (enable ? "mic_off" : "mic_on"));
            } catch (RemoteException e) {
                Log.e(TAG, "getConfPeers", e);
                return null;
            }
        }
        return null;
    }

    /**
     * True only when the service replies exactly "true", yet it defaults to true when disconnected
     * or when the call throws.
     */
    public boolean getMicCoverEnable() {
        if (this.teleService != null) {
            try {
                String ret = this.teleService.callManage("audio:mic_status");
                return "true".equals(ret);
            } catch (RemoteException e) {
                Log.e(TAG, "getConfPeers", e);
                return true;
            }
        }
        return true;
    }

    /**
     * The reply is discarded; "back_on" or "back_off" is sent.
     */
    public void setAudioFrameCallback(boolean back) {
        if (this.teleService != null) {
            try {
                this.teleService.callManage("audio:" + (back ? "back_on" : "back_off"));
            } catch (RemoteException e) {
                Log.e(TAG, "getConfPeers", e);
            }
        }
    }

    public String getLocal(String device) {
        if (this.teleService != null) {
            try {
                return this.teleService.callManage("getlocal:" + device);
            } catch (RemoteException e) {
                Log.e(TAG, "", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Strips the 8-character "pstnCfg:" prefix, so "pstnCfg:{...}" becomes "{...}". Replies
     * without the prefix, and null, are returned unchanged.
     */
    public String getPstnConfig() {
        if (this.teleService != null) {
            try {
                String info = this.teleService.callManage("get_config:pstn");
                return (info == null || !info.startsWith("pstnCfg:")) ? info : info.substring(8);
            } catch (RemoteException e) {
                Log.e(TAG, "", e);
                return null;
            }
        }
        return null;
    }

    /**
     * The JSON text is appended after "set_config:pstn:" without checking.
     */
    public String setPstnConfig(String json) {
        if (this.teleService != null) {
            try {
                return this.teleService.callManage("set_config:pstn:" + json);
            } catch (RemoteException e) {
                Log.e(TAG, "", e);
                return null;
            }
        }
        return null;
    }

    public String getCallInfo(String callId) {
        if (this.teleService != null) {
            try {
                return this.teleService.callManage("call_info:" + callId);
            } catch (RemoteException e) {
                Log.e(TAG, "getCallInfo", e);
                return null;
            }
        }
        return null;
    }

    /**
     * A null filter sends "set_vmode:2" for value 2; filter "x" with value 2 sends
     * "set_vmode:x=2".
     */
    public String setVideoMode(String filter, int value) {
        if (this.teleService != null) {
            try {
                if (filter == null) {
                    return this.teleService.callManage("set_vmode:" + value);
                }
                return this.teleService.callManage("set_vmode:" + filter + "=" + value);
            } catch (RemoteException e) {
                Log.e(TAG, "setVideoMode", e);
                return null;
            }
        }
        return null;
    }

    public String getUiInfoDelays(String peers) {
        if (this.teleService != null) {
            try {
                return this.teleService.callManage("info_delays:" + peers);
            } catch (RemoteException e) {
                Log.e(TAG, "getUiInfoDelays", e);
                return null;
            }
        }
        return null;
    }

    /**
     * True only when the service replies exactly "OK".
     */
    public boolean switchToSysCallUI() {
        if (this.teleService != null) {
            try {
                return "OK".equals(this.teleService.callManage("incallui"));
            } catch (RemoteException e) {
                Log.e(TAG, "", e);
                return false;
            }
        }
        return false;
    }

    /**
     * Contact lookups go through userManage rather than callManage.
     */
    public String getContact(String idOrNumber) {
        if (this.teleService != null) {
            try {
                return this.teleService.userManage("get_contact:" + idOrNumber);
            } catch (RemoteException e) {
                Log.e(TAG, "getContact", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Builds {"type","id","note"} and sends it after "update_note:". A JSON error and a
     * RemoteException both return null.
     */
    public String updateNote(int type, long id, String note) {
        if (this.teleService != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("type", type);
                json.put("id", id);
                json.put("note", note);
                return this.teleService.userManage("update_note:" + json.toString());
            } catch (JSONException e) {
                Log.e(TAG, "", e);
                return null;
            } catch (RemoteException e) {
                Log.e(TAG, "updateNote", e);
                return null;
            }
        }
        return null;
    }

    /**
     * An interrupt is logged and swallowed, so the wait simply ends early and the caller carries
     * on.
     */
    private static void waitMs(Object lock, long ms) {
        try {
            synchronized (lock) {
                lock.wait(ms);
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException", e);
        }
    }

    /**
     * The tag from is not used by this method itself.
     */
    private void loadTeleService(String from) {
        // Returns at once when already connected or when a start and bind is still pending.
        if (this.teleService != null) {
            return;
        }
        if (this.loading) {
            return;
        }
        this.loading = true;
        try {
            Intent intent = new Intent();
            intent.setAction("com.bratanex.tele.TeleService");
            // fails while the service is not resolvable; the catch below schedules a retry
            Intent serviceIntent = new Intent(getExplicitIntent(this.mContext, intent));
            ComponentName component;
            // From API 26 on, a service started from the background must be started with
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                component = this.mContext.startForegroundService(serviceIntent);
                Log.w(TAG, "startForegroundService " + (component != null));
            } else {
                component = this.mContext.startService(serviceIntent);
            }
            // The service is bound only after it started. A failed start or a failed bind clears
            // loading and schedules message 1 in 1000 ms.
            if (component != null) {
                if (!this.mContext.bindService(serviceIntent, this.teleConnection, Context.BIND_AUTO_CREATE)) {
                    Log.e(TAG, "bindService failed");
                    this.loading = false;
                    this.mHandler.sendEmptyMessageDelayed(1, 1000L);
                    return;
                }
                // On success loading stays true until onServiceConnected clears it, so repeated
                // calls don't bind twice.
                return;
            }
            Log.e(TAG, "startService return null");
            this.loading = false;
            this.mHandler.sendEmptyMessageDelayed(1, 1000L);
        } catch (Exception e) {
            Log.w(TAG, "loadTeleService", e);
            this.loading = false;
            this.mHandler.sendEmptyMessageDelayed(1, 1000L);
        }
    }

    /**
     * Turns the implicit action into an explicit component only when exactly one service matches;
     * no match or several matches return null.
     */
    private static Intent getExplicitIntent(Context context, Intent implicitIntent) {
        List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentServices(implicitIntent, 0);
        if (resolveInfo != null && resolveInfo.size() == 1) {
            ResolveInfo serviceInfo = resolveInfo.get(0);
            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);
            Intent explicitIntent = new Intent(implicitIntent);
            explicitIntent.setComponent(component);
            return explicitIntent;
        }
        Log.e(TAG, "getExplicitIntent: resolveInfo null");
        return null;
    }

    private static void debugLog(String tag, String msg) {
        if (!debug) {
            return;
        }
        Log.d(tag, msg);
    }

    /**
     * Loops while isRunning. Each round posts one runnable that reports elapsed time for every
     * active slot to every listener, then waits delayMs. A delay of 1000000 or more posts nothing
     * and just parks the thread.
     */
    private class TimerThread extends Thread {
        private boolean isWaiting;
        private boolean isRunning;
        private long msNext;
        private int delayMs = 1000;

        /**
         * Clears isRunning and, if the thread is waiting, wakes it so the loop sees the flag and
         * ends.
         */
        void exit() {
            this.isRunning = false;
            if (this.isWaiting) {
                synchronized (this) {
                    notify();
                }
            }
        }

        /**
         * An unchanged delay does nothing. A new delay wakes the thread early only when it is
         * under 100000 ms and the pending wake is more than delay plus 500 ms away. For example,
         * when idle at 10000000 and a call starts with 500, it wakes and ticks every 500 ms. Going
         * back to 10000000 doesn't wake; the current 500 ms wait ends and the next one is long.
         */
        void setDelay(int nextMs) {
            if (this.delayMs == nextMs) {
                return;
            }
            this.delayMs = nextMs;
            if (nextMs < 100000 && this.msNext > System.currentTimeMillis() + this.delayMs + 500 && this.isWaiting) {
                synchronized (this) {
                    notify();
                }
            }
        }

        @Override
        public void run() {
            this.isRunning = true;
            while (this.isRunning) {
                this.isWaiting = false;
                long ms = System.currentTimeMillis();
                // Posts only when the delay is short and at least one listener exists.
                if (this.delayMs < 1000000 && TeleManager.this.listeners.size() > 0) {
                    TeleManager.this.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (TeleManager.this.listeners) {
                                for (TeleStateListener listener : TeleManager.this.listeners) {
                                    for (int i = 0; i < TeleManager.this.states.length; i++) {
                                        if (TeleManager.this.states[i] > 0) {
                                            // Elapsed time since the slot's last change, as int. A
                                            // change at t reported at t+1500 gives 1500. The
                                            // slot's state, not its index, is passed along.
                                            int delays = (int) (System.currentTimeMillis() - TeleManager.this.ticks[i]);
                                            listener.onCallTimerTicks(TeleManager.this.states[i], delays);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
                // Lets exit stop the loop before it starts another wait.
                if (!this.isRunning) {
                    break;
                }
                synchronized (this) {
                    // msNext is the loop start plus the delay, which setDelay compares against to
                    // decide whether to wake the thread.
                    this.msNext = ms + this.delayMs;
                    this.isWaiting = true;
                    // wait releases this monitor, so setDelay and exit can take it and notify; the
                    // nested lock on the same object is re-entrant.
                    TeleManager.waitMs(this, this.delayMs);
                }
            }
            TeleManager.debugLog(TeleManager.TAG, "TimerThread: exit.");
        }
    }

    /**
     * Runs on the main thread, as a receiver registered without a handler does. It updates the
     * per-line state and then posts the listener callbacks through mHandler.
     */
    private class TeleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, final Intent intent) {
            if ("android.intent.action.PHONE_STATE2".equals(intent.getAction())) {
                String state = intent.getStringExtra("state");
                // Maps the state text to codes: RINGING 1, RINGBACK 11, OFFHOOK 3, IDLE 0, SAVE 4,
                // anything else -1. Outgoing calls are reported as 2 by the other branch.
                final int iState = "RINGING".equals(state) ? 1 : "RINGBACK".equals(state) ? 11 : "OFFHOOK".equals(state) ? 3 : "IDLE".equals(state) ? 0 : "SAVE".equals(state) ? 4 : -1;
                String tel = intent.getStringExtra("incoming_number");
                // The long extra is narrowed to int. A missing extra gives -1, which is outside 90
                // to 95, so no slot is touched.
                final int subId = (int) intent.getLongExtra("subscription_id", -1L);
                final long date = intent.getLongExtra("date", -1L);
                final String rec = intent.getStringExtra("record");
                String reason = intent.getStringExtra("reason");
                // On IDLE with a reason starting "ERROR ", the text after those 6 characters
                // replaces the number sent to listeners, so "ERROR busy" yields "busy".
                if (iState == 0 && reason != null) {
                    Log.d(TeleManager.TAG, "state=" + state + ", number=" + tel + ", reason=" + reason);
                    if (reason.startsWith("ERROR ")) {
                        tel = reason.substring(6);
                    }
                }
                // Only subscription ids 90 to 95 map to slots 0 to 5, and only when the code
                // differs from the slot. SAVE is stored as 0, so it ends that slot's timing, and a
                // -1 code is stored as-is and counts as inactive.
                if (subId >= 90 && subId <= 95 && TeleManager.this.states[subId - 90] != iState) {
                    TeleManager.this.states[subId - 90] = iState == 4 ? 0 : iState;
                    TeleManager.this.ticks[subId - 90] = System.currentTimeMillis();
                    // tick fast while any line is active, otherwise effectively stop the timer
                    int delays = 10000000;
                    // Any slot above 0, that is ringing, ringback or off-hook, keeps the fast 500
                    // ms tick.
                    for (int i = 0; i < TeleManager.this.states.length; i++) {
                        if (TeleManager.this.states[i] > 0) {
                            delays = 500;
                        }
                    }
                    TeleManager.this.timer.setDelay(delays);
                }
                final String number = tel;
                TeleManager.debugLog(TeleManager.TAG, "android.intent.action.PHONE_STATE2: " + TeleManager.this.listeners.size() + ", " + state + ", " + number + ", " + subId + ", " + date + ", " + rec + ", " + reason);
                // Unknown codes are not forwarded. SAVE goes to onCallHistorySaved with the date
                // and record extras instead of a state change.
                if (iState >= 0 && TeleManager.this.listeners.size() > 0) {
                    TeleManager.this.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (TeleManager.this.listeners) {
                                for (TeleStateListener listener : TeleManager.this.listeners) {
                                    if (iState == 4) {
                                        listener.onCallHistorySaved(date, rec);
                                    } else {
                                        listener.onCallStateChange(iState, number, subId);
                                    }
                                }
                            }
                        }
                    });
                }
            } else if ("android.intent.action.NEW_OUTGOING_CALL2".equals(intent.getAction())) {
                String state = intent.getStringExtra("state");
                // The state extra is only logged here; listeners always get code 2 with the number
                // and subscription id.
                final String number = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
                final int subId = (int) intent.getLongExtra("subscription_id", -1L);
                TeleManager.debugLog(TeleManager.TAG, "android.intent.action.NEW_OUTGOING_CALL2: " + TeleManager.this.listeners.size() + ", " + state + ", " + number + ", " + subId);
                if (TeleManager.this.listeners.size() > 0) {
                    TeleManager.this.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (TeleManager.this.listeners) {
                                for (TeleStateListener listener : TeleManager.this.listeners) {
                                    listener.onCallStateChange(2, number, subId);
                                }
                            }
                        }
                    });
                }
            } else if ("bratanex.tele.HOOK_CTRL".equals(intent.getAction())) {
                int hookStatus = intent.getIntExtra("hookstatus", -1);
                // Repeats of the last status are dropped, so listeners hear only changes.
                if (hookStatus == TeleManager.hookSave) {
                    return;
                }
                TeleManager.hookSave = hookStatus;
                // Only status 1 counts as hook up; any other value, including -1, is hook down.
                final boolean hookUp = hookStatus == 1;
                final boolean talking = intent.getBooleanExtra("talking", false);
                TeleManager.debugLog(TeleManager.TAG, "bratanex.tele.HOOK_CTRL: " + TeleManager.this.listeners.size() + ", " + hookUp + ", " + talking);
                if (TeleManager.this.listeners.size() > 0) {
                    TeleManager.this.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (TeleManager.this.listeners) {
                                for (TeleStateListener listener : TeleManager.this.listeners) {
                                    listener.onHookStateChange(hookUp, talking);
                                }
                            }
                        }
                    });
                }
            } else if ("bratanex.tele.LINE_ACTION".equals(intent.getAction())) {
                final String line = intent.getStringExtra("type");
                String status = intent.getStringExtra("status");
                String reason = intent.getStringExtra("reason");
                // The line is active only when status is exactly "CONNECTED"; reason is only
                // logged.
                final boolean active = "CONNECTED".equals(status);
                TeleManager.debugLog(TeleManager.TAG, "bratanex.tele.LINE_ACTION: " + TeleManager.this.listeners.size() + ", " + line + ", " + status + ", " + reason);
                if (TeleManager.this.listeners.size() > 0) {
                    TeleManager.this.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (TeleManager.this.listeners) {
                                for (TeleStateListener listener : TeleManager.this.listeners) {
                                    listener.onCarrierNetworkChange(line, active);
                                }
                            }
                        }
                    });
                }
            } else if ("bratanex.tele.VTS_EVENT".equals(intent.getAction())) {
                // The key is forwarded as received, and may be null when the extra is missing.
                final String vts = intent.getStringExtra("vtskey");
                TeleManager.debugLog(TeleManager.TAG, "bratanex.tele.VTS_EVENT: " + TeleManager.this.listeners.size() + ", VTS" + vts);
                if (TeleManager.this.listeners.size() > 0) {
                    TeleManager.this.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (TeleManager.this.listeners) {
                                for (TeleStateListener listener : TeleManager.this.listeners) {
                                    listener.onDtmfKeyReceive(vts);
                                }
                            }
                        }
                    });
                }
            }
        }
    }
}
