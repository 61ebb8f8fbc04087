/*
 * Robolectric tests that drive TeleManager against an installed TeleService and check two records:
 * the listener events collected by Recorder and the binder calls the service logged in
 * device.requests. Most tests bind through connect(); the tests that call start() alone have no
 * service to resolve. setUp resets TeleManager's static singleton and hook value by reflection, so
 * each test begins fresh. tearDown stops the manager's timer thread. Idling the main looper after
 * each step delivers binds, broadcasts and posted callbacks before the assertions run.
 */
package cn.bratanex.tele;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.bratanex.tele.TeleService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TeleManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default listener; events are kept as strings, so one assertEquals checks a whole sequence in
     * order.
     */
    private final Recorder rec = new Recorder();
    /**
     * Stays null in tests that call start() alone, where no TeleService is installed for the
     * manager to bind.
     */
    private TeleService device;
    private TeleManager tele;

    static class Recorder implements TeleStateListener {
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        public void onConnectStateChange(boolean connected) { events.add("connect " + connected); }
        public void onCallStateChange(int state, String number, int subId) { events.add("state " + state + " " + number + " " + subId); }
        public void onCallHistorySaved(long date, String record) { events.add("saved " + date + " " + record); }
        /**
         * Only the state is recorded, since delays depends on elapsed time and would tie the
         * expected lists to timing.
         */
        public void onCallTimerTicks(int state, int delays) { events.add("ticks " + state); }
        public void onHookStateChange(boolean hookUp, boolean talking) { events.add("hook " + hookUp + " " + talking); }
        public void onCarrierNetworkChange(String line, boolean active) { events.add("line " + line + " " + active); }
        public void onDtmfKeyReceive(String key) { events.add("dtmf " + key); }

        /**
         * Iterating a synchronized list needs the caller to hold its lock, which this method does
         * while streaming.
         */
        boolean ticked() {
            synchronized (events) {
                return events.stream().anyMatch(e -> e.startsWith("ticks"));
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        // Clears the singleton, so this test's init builds a manager for its own Application
        // instead of finding one left by an earlier test.
        setStatic("instance", null);
        // -1 matches neither hookstatus 0 nor 1. Because a repeated hook status is dropped, a
        // value left by an earlier test could hide the first hook event.
        setStatic("hookSave", -1);
        // Level 1 is the baseline here; debugLevelTurnsDebugLogOffAndOn shows that 0 logs nothing
        // and 2 logs one line per VTS_EVENT.
        TeleManager.setDebugLevel(1);
    }

    @After
    public void tearDown() throws Exception {
        // timer holds a thread object whose private exit() is called by reflection, so its ticks
        // stop with this test instead of running into the next one.
        if (tele != null) {
            Field timer = TeleManager.class.getDeclaredField("timer");
            timer.setAccessible(true);
            Object thread = timer.get(tele);
            Method exit = thread.getClass().getDeclaredMethod("exit");
            exit.setAccessible(true);
            exit.invoke(thread);
        }
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field f = TeleManager.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Runs every task already due on the paused main looper without moving its clock, so delayed
     * work such as the one-second rebind needs idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect() {
        device = TeleService.install(app);
        start();
    }

    private void start() {
        TeleManager.init(app);
        tele = TeleManager.getInstance();
        // Listening before idling means rec receives the bind's connect true.
        tele.listen(rec);
        idle();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    /**
     * subscription_id is sent as a long, and the events show it as the int subId, for example 1
     * for 1L.
     */
    private static Intent phoneState(String state, String number, long subId) {
        return new Intent("android.intent.action.PHONE_STATE2").putExtra("state", state)
                .putExtra("incoming_number", number).putExtra("subscription_id", subId);
    }

    @Test
    public void initBindsServiceAndTellsListeners() {
        connect();
        assertEquals(Arrays.asList("connect true"), rec.events);
    }

    @Test
    public void initRetriesEverySecondUntilServiceResolves() {
        // With no service at init there is no event. After TeleService is installed, one second of
        // looper time lets the retry bind, and the dial is then the service's only call.
        start();
        assertTrue(rec.events.isEmpty());
        device = TeleService.install(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("connect true"), rec.events);
        tele.dialNumber("1");
        assertEquals(Arrays.asList("dial 1"), device.requests);
    }

    @Test
    public void refusedBindIsRetried() {
        TeleService.install(app);
        // An unbindable component makes bindService fail. Two started services show the first
        // attempt plus one retry within a second.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, TeleService.class));
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, shadowOf(app).getAllStartedServices().size());
    }

    @Test
    public void droppedServiceTellsFalseAndBindsAgain() {
        connect();
        // Calling onServiceDisconnected directly drops the binding: the state is -1 at once, and
        // idling delivers connect false followed by a new bind, connect true and state 0.
        shadowOf(app).getBoundServiceConnections().get(0)
                .onServiceDisconnected(new ComponentName(app, TeleService.class));
        assertEquals(-1, tele.getTeleState());
        idle();
        assertEquals(Arrays.asList("connect true", "connect false", "connect true"), rec.events);
        assertEquals(0, tele.getTeleState());
    }

    @Test
    public void listenReplacesSameClassAndTellsLateListener() {
        connect();
        Recorder second = new Recorder();
        Recorder other = new Recorder() { };
        // second is also a Recorder, so it takes rec's place; other is an anonymous subclass, a
        // different class, so it is added beside second.
        tele.listen(second);
        tele.listen(other);
        // A listener added after the bind is told connect true at once, without idling.
        assertEquals(Arrays.asList("connect true"), second.events);
        send(new Intent("bratanex.tele.VTS_EVENT").putExtra("vtskey", "5"));
        // rec receives no dtmf because second replaced it.
        assertEquals(Arrays.asList("connect true"), rec.events);
        assertEquals(Arrays.asList("connect true", "dtmf 5"), second.events);
        assertEquals(Arrays.asList("connect true", "dtmf 5"), other.events);
    }

    @Test
    public void dialPrefixesByType() {
        connect();
        // Type 0 and the one-argument form pass the number unchanged, 1 adds pstn:, 3 adds sip2:,
        // and teleSendKey dials VTS plus the key.
        tele.dialNumber("1", 0);
        tele.dialNumber("2", 1);
        tele.dialNumber("3", 3);
        tele.dialNumber("4");
        tele.teleSendKey("#");
        assertEquals(Arrays.asList("dial 1", "dial pstn:2", "dial sip2:3", "dial 4", "dial VTS#"), device.requests);
    }

    @Test
    public void callControl() {
        connect();
        // answerRingingCall sets the service's state to 3, so the first endCall finds a live call
        // and the second, at state 0, finds none.
        tele.answerRingingCall();
        assertTrue(tele.endCall());
        assertFalse(tele.endCall());
        // teleRingOff maps to silenceRinger; hook flash, mute and recording are sent as
        // handlePinMmi words.
        assertTrue(tele.teleRingOff());
        tele.pstnHookFlash();
        assertTrue(tele.setMicphoneMute(true));
        assertTrue(tele.setMicphoneMute(false));
        tele.cancelMissedCalls();
        assertEquals(Arrays.asList("answerRingingCall", "endCall", "endCall", "silenceRinger", "handlePinMmi hook_flash",
                "handlePinMmi mute_on", "handlePinMmi mute_off", "cancelMissedCallsNotification"), device.requests);
    }

    @Test
    public void callState() {
        connect();
        assertEquals(0, tele.getTeleState());
        tele.dialNumber("100", 1);
        // The service keeps pstn:100 as its number, so the pstn line shares call state 2 and sip1
        // reads 0.
        assertEquals(2, tele.getTeleState());
        assertEquals(2, tele.getTeleState("pstn"));
        assertEquals(0, tele.getTeleState("sip1"));
        // getCallInfo answers from the call_info:<id> entry.
        device.answers.put("call_info:7", "{\"id\":7}");
        assertEquals("{\"id\":7}", tele.getCallInfo("7"));
    }

    @Test
    public void recording() {
        connect();
        tele.startRecording();
        tele.stopRecording();
        assertEquals(Arrays.asList("handlePinMmi rec_on", "handlePinMmi rec_off"), device.requests);
    }

    @Test
    public void settingsApi() {
        connect();
        // True here, although the service's handlePinMmi answers false to {}, an empty object;
        // with no service bound it is false.
        assertTrue(tele.isSettingsApiSupported());
        assertTrue(tele.teleSettings("{\"volume\":3}"));
        // Not valid JSON, so handlePinMmi returns false.
        assertFalse(tele.teleSettings("nonsense"));
        assertEquals(Arrays.asList("handlePinMmi {}", "handlePinMmi {\"volume\":3}", "handlePinMmi nonsense"), device.requests);
    }

    @Test
    public void conferenceAndTransfer() {
        connect();
        // The other commands find no entry in answers, hence the nulls.
        device.answers.put("peers:in", "[\"201\"]");
        assertNull(tele.dialTransfer("200"));
        assertNull(tele.dialConfrence("201"));
        assertNull(tele.dialAcceptConf("202"));
        assertEquals("[\"201\"]", tele.getConfPeers("in"));
        assertEquals(Arrays.asList("callManage transfer:200", "callManage conf:201", "callManage accept_conf:202",
                "callManage peers:in"), device.requests);
    }

    @Test
    public void audio() {
        connect();
        tele.setHandfreeFlag(true);
        // Enabling the mic cover sends audio:mic_off, which the service records as mic_status
        // true; getMicCoverEnable sends mic_status and returns that value.
        assertEquals("OK", tele.setMicCoverEnable(true));
        assertTrue(tele.getMicCoverEnable());
        tele.setMicCoverEnable(false);
        assertFalse(tele.getMicCoverEnable());
        tele.setAudioFrameCallback(true);
        assertEquals(Arrays.asList("callManage handfree:on", "callManage audio:mic_off", "callManage audio:mic_status",
                "callManage audio:mic_on", "callManage audio:mic_status", "callManage audio:back_on"), device.requests);
    }

    @Test
    public void pstnConfigDropsPrefix() {
        connect();
        // The service stores the config behind a pstnCfg: prefix, and getPstnConfig returns it
        // without the prefix; an answer that lacks the prefix comes back unchanged.
        assertEquals("OK", tele.setPstnConfig("{\"prefix\":\"0\"}"));
        assertEquals("{\"prefix\":\"0\"}", tele.getPstnConfig());
        device.answers.put("get_config:pstn", "{\"raw\":1}");
        assertEquals("{\"raw\":1}", tele.getPstnConfig());
    }

    @Test
    public void deviceAndUi() {
        connect();
        device.answers.put("getlocal:eth0", "192.0.2.1");
        assertEquals("192.0.2.1", tele.getLocal("eth0"));
        tele.callManage("reboot");
        tele.getUiInfoDelays("201");
        // A null mode sends set_vmode:<n>, and a named mode sends set_vmode:<mode>=<n>.
        tele.setVideoMode(null, 1);
        tele.setVideoMode("hd", 2);
        // incallui answers IDLE at call state 0, giving false, and OK once the dial has set state
        // 2, giving true.
        assertFalse(tele.switchToSysCallUI());
        tele.dialNumber("100");
        assertTrue(tele.switchToSysCallUI());
        assertEquals(Arrays.asList("callManage getlocal:eth0", "callManage reboot", "callManage info_delays:201",
                "callManage set_vmode:1", "callManage set_vmode:hd=2", "callManage incallui", "dial 100",
                "callManage incallui"), device.requests);
    }

    @Test
    public void contacts() {
        connect();
        // updateNote sends type, id and note as JSON; the service files it under get_contact:7,
        // which getContact reads back.
        assertEquals("OK", tele.updateNote(1, 7L, "friend"));
        assertEquals("{\"type\":1,\"id\":7,\"note\":\"friend\"}", tele.getContact("7"));
    }

    @Test
    public void setAuthBroadcastsJson() {
        connect();
        TeleManager.setAuth("{\"user\":\"a\"}");
        // Index 0 holds because connecting sent no broadcast of its own.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("bratanex.tele.AUTH", sent.getAction());
        assertEquals("{\"user\":\"a\"}", sent.getStringExtra("auth"));
    }

    @Test
    public void debugLevelTurnsDebugLogOffAndOn() {
        connect();
        TeleManager.setDebugLevel(0);
        // Clearing after the level change leaves only the logs caused by the next broadcast.
        ShadowLog.clear();
        send(new Intent("bratanex.tele.VTS_EVENT").putExtra("vtskey", "1"));
        assertTrue(ShadowLog.getLogsForTag("BrataNex.TeleManager").isEmpty());
        TeleManager.setDebugLevel(2);
        send(new Intent("bratanex.tele.VTS_EVENT").putExtra("vtskey", "1"));
        assertEquals(1, ShadowLog.getLogsForTag("BrataNex.TeleManager").size());
    }

    @Test
    public void deviceEventsReachListeners() {
        connect();
        // PHONE_STATE2 states map to call states RINGING 1, RINGBACK 11, OFFHOOK 3 and IDLE 0; an
        // outgoing call reports 2 with its own number and subscription.
        send(phoneState("RINGING", "100", 1));
        send(phoneState("RINGBACK", "100", 1));
        send(phoneState("OFFHOOK", "100", 1));
        send(phoneState("IDLE", "100", 1));
        send(new Intent("android.intent.action.NEW_OUTGOING_CALL2")
                .putExtra("android.intent.extra.PHONE_NUMBER", "200").putExtra("subscription_id", 2L));
        // hookstatus 1 reports hook up; LINE_ACTION CONNECTED gives active true, and DISCONNECTED
        // gives false.
        send(new Intent("bratanex.tele.HOOK_CTRL").putExtra("hookstatus", 1).putExtra("talking", true));
        send(new Intent("bratanex.tele.LINE_ACTION").putExtra("type", "pstn").putExtra("status", "CONNECTED"));
        send(new Intent("bratanex.tele.LINE_ACTION").putExtra("type", "sip1").putExtra("status", "DISCONNECTED"));
        send(new Intent("bratanex.tele.VTS_EVENT").putExtra("vtskey", "9"));
        assertEquals(Arrays.asList("connect true", "state 1 100 1", "state 11 100 1", "state 3 100 1", "state 0 100 1",
                "state 2 200 2", "hook true true", "line pstn true", "line sip1 false", "dtmf 9"), rec.events);
    }

    @Test
    public void phoneStateRules() {
        connect();
        // UNKNOWN gives no event. With reason ERROR 486, 486 takes the number's place, while a
        // BUSY reason keeps the number. SAVE goes to onCallHistorySaved with its date and record.
        send(phoneState("UNKNOWN", "100", 1));
        send(phoneState("IDLE", "100", 1).putExtra("reason", "ERROR 486"));
        send(phoneState("IDLE", "100", 1).putExtra("reason", "BUSY"));
        send(phoneState("SAVE", "100", 1).putExtra("date", 5L).putExtra("record", "r1"));
        assertEquals(Arrays.asList("connect true", "state 0 486 1", "state 0 100 1", "saved 5 r1"), rec.events);
    }

    @Test
    public void hookRepeatedStatusIsDropped() {
        connect();
        send(new Intent("bratanex.tele.HOOK_CTRL").putExtra("hookstatus", 1));
        // Same hookstatus as before, so this is dropped even though talking changed; the later 0
        // reports talking false because that extra is absent.
        send(new Intent("bratanex.tele.HOOK_CTRL").putExtra("hookstatus", 1).putExtra("talking", true));
        send(new Intent("bratanex.tele.HOOK_CTRL").putExtra("hookstatus", 0));
        assertEquals(Arrays.asList("connect true", "hook true false", "hook false false"), rec.events);
    }

    @Test
    public void timerTicksWhileLineActive() throws Exception {
        connect();
        // OFFHOOK on subscription 90 starts ticks, reported with state 3; after IDLE, none arrive
        // during the 1.2 s wait.
        send(phoneState("OFFHOOK", "100", 90));
        waitForTicks(true);
        assertTrue(rec.events.contains("ticks 3"));
        send(phoneState("IDLE", "100", 90));
        // Clearing after IDLE discards ticks that were already delivered, so only later ones
        // count.
        rec.events.clear();
        waitForTicks(false);
        assertFalse(rec.ticked());
    }

    @Test
    public void saveStopsTicksAndOtherSubscriptionsStartNone() throws Exception {
        connect();
        // SAVE stops the ticks that OFFHOOK on 95 started, and OFFHOOK on 89 or 96 starts none.
        send(phoneState("OFFHOOK", "100", 95));
        send(phoneState("SAVE", "100", 95));
        send(phoneState("OFFHOOK", "100", 89));
        send(phoneState("OFFHOOK", "100", 96));
        waitForTicks(false);
        assertFalse(rec.ticked());
    }

    /** Idles the main looper for a little real time, until a tick arrives when one is awaited. */
    private void waitForTicks(boolean awaited) throws InterruptedException {
        // The full 1.2 s wait when no tick is awaited gives a stray tick time to appear. Real
        // sleeps are used because ticks come from the manager's timer thread rather than from
        // looper time; each idle delivers whatever was queued meanwhile.
        long end = System.currentTimeMillis() + (awaited ? 3000 : 1200);
        while (System.currentTimeMillis() < end && !(awaited && rec.ticked())) {
            Thread.sleep(100);
            idle();
        }
    }

    @Test
    public void callsWithoutServiceGiveNoServiceAnswers() {
        start();
        // Without a service, no call throws and no listener event occurs. Void calls do nothing,
        // and most other calls give false or null. teleRingOff and getMicCoverEnable give true,
        // the call states give -1, and callManage gives an empty string.
        tele.dialNumber("1", 2);
        tele.answerRingingCall();
        tele.pstnHookFlash();
        tele.startRecording();
        tele.stopRecording();
        tele.cancelMissedCalls();
        tele.setAudioFrameCallback(true);
        assertFalse(tele.endCall());
        assertTrue(tele.teleRingOff());
        assertFalse(tele.setMicphoneMute(true));
        assertEquals(-1, tele.getTeleState());
        assertEquals(-1, tele.getTeleState("pstn"));
        assertNull(tele.getCallInfo("1"));
        assertFalse(tele.isSettingsApiSupported());
        assertFalse(tele.teleSettings("{\"a\":1}"));
        assertNull(tele.dialTransfer("1"));
        assertNull(tele.dialConfrence("1"));
        assertNull(tele.dialAcceptConf("1"));
        assertNull(tele.getConfPeers("in"));
        assertNull(tele.setHandfreeFlag(true));
        assertNull(tele.setMicCoverEnable(true));
        assertTrue(tele.getMicCoverEnable());
        assertNull(tele.setPstnConfig("{}"));
        assertNull(tele.getPstnConfig());
        assertEquals("", tele.callManage("x"));
        assertNull(tele.getLocal("eth0"));
        assertNull(tele.getUiInfoDelays("1"));
        assertNull(tele.setVideoMode(null, 1));
        assertFalse(tele.switchToSysCallUI());
        assertNull(tele.updateNote(1, 1L, "n"));
        assertNull(tele.getContact("1"));
        assertTrue(rec.events.isEmpty());
    }
}
