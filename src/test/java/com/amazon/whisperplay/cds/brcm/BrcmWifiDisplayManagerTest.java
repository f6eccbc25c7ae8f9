/*
 * Drives a BrcmWifiDisplayManager under Robolectric with a sink bound through SinkHost and a local
 * RTSP server socket. Listener callbacks are recorded as strings such as FAILED:1 or RECOVER
 * ACTIVE. Each test calls start to initialize the manager and drain the main looper, then feeds
 * P2P broadcasts, sink events or teardown intents and waits with idleUntil for the expected
 * status. reflectGetStatus is overridden so a test can set the display framework's status. Private
 * fields and methods are reached through ReflectionHelpers. tearDown cleans up the manager, closes
 * the socket and clears the ARP file property.
 */
package com.amazon.whisperplay.cds.brcm;

import static com.amazon.whisperplay.cds.brcm.SinkHost.app;
import static com.amazon.whisperplay.cds.brcm.SinkHost.p2p;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.display.WifiDisplay;
import android.hardware.display.WifiDisplayStatus;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.amazon.whisperplay.cds.brcm.manager.BrcmWifiDisplayManager;
import com.amazon.whisperplay.cds.brcm.manager.StartSessionTask;
import com.amazon.whisperplay.cds.common.manager.CDSWifiDisplayManager.SessionIntention;
import com.amazon.whisperplay.cds.common.manager.CDSWifiDisplayManager.StartupState;
import com.elberen.wfd.IWfdSink;
import com.elberen.wfd.WfdEvent;
import com.elberen.wfd.WfdSource;
import com.elberen.wfd.WfdSink;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BrcmWifiDisplayManagerTest {
    /**
     * The broadcast that asks the manager to end a session. settingsAndASecondCleanup checks that
     * no receiver for it is left after cleanup.
     */
    private static final Intent TEARDOWN =
            new Intent("com.amazon.wcast.intent.action.ACTION_TEARDOWN_SESSION");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final SinkHost.Recorder rec = new SinkHost.Recorder();
    private WfdSink sink;
    private BrcmWifiDisplayManager mgr;
    private ServerSocket rtsp;
    /** What the display framework reports; null leaves Robolectric's own answer. */
    private Object displayStatus;

    @Before
    public void setUp() throws Exception {
        sink = SinkHost.bindSinkStandIn();
        // Port 0 takes a free port. source() advertises it, so the sink's RTSP connection has a
        // listener to reach.
        rtsp = new ServerSocket(0);
        mgr = new BrcmWifiDisplayManager() {
            @Override
            protected Object reflectGetStatus() {
                return displayStatus != null ? displayStatus : super.reflectGetStatus();
            }
        };
        mgr.addListener(rec);
    }

    @After
    public void tearDown() throws Exception {
        mgr.cleanup();
        rtsp.close();
        // Cleared so one test's ARP file doesn't carry into the next.
        System.clearProperty("whisperlink.arp.file");
    }

    private void start() {
        // The idle call runs the messages posted during initialize before the test continues.
        mgr.initialize(app(), 1);
        SinkHost.idle();
    }

    private WifiP2pDevice source() {
        // Built with the server socket's port, so the sink's RTSP connection to this peer can
        // succeed.
        return SinkHost.device(SinkHost.SOURCE_MAC, "Phone", 0, rtsp.getLocalPort());
    }

    private WifiP2pDeviceList sourceAsPeer() {
        WifiP2pDeviceList peers = new WifiP2pDeviceList();
        peers.update(source());
        return peers;
    }

    /** A source joins as group owner and the sink connects to its RTSP port. */
    private void connectSource() throws Exception {
        SinkHost.announceThisDevice();
        SinkHost.connect(source(), false);
        SinkHost.idleUntil("the RTSP connection", () -> rec.has("INITIALIZED"));
    }

    private void setField(String name, Object value) {
        ReflectionHelpers.setField(mgr, name, value);
    }

    /**
     * Throws when nothing has been recorded yet.
     */
    private String last() {
        return rec.events.get(rec.events.size() - 1);
    }

    @Test
    public void sourceConnectsAndTheSinkStartsItsSession() throws Exception {
        start();
        connectSource();
        // CONNECTED comes from the base handler. STARTING and INITIALIZED come from the subclass
        // as it starts the sink session.
        assertEquals(Arrays.asList("CONNECTED", "STARTING", "INITIALIZED"), rec.events);
        assertEquals("Phone", rec.devices.get(0).deviceName);
        assertEquals(SinkHost.SOURCE_MAC, mgr.getConnectedDev().deviceAddress);
    }

    @Test
    public void sinkEventsBecomeStatuses() throws Exception {
        start();
        connectSource();
        // From the expected list, PLAY becomes ACTIVE, PAUSE becomes STANDBY and STANDBY becomes
        // IDLE. The idle drains these before TEARDOWN, which must remove the group exactly once.
        sink.sendEvent(WfdSink.event(WfdEvent.WFD_EVENT_MSG_PLAY));
        sink.sendEvent(WfdSink.event(WfdEvent.WFD_EVENT_MSG_PAUSE));
        sink.sendEvent(WfdSink.event(WfdEvent.WFD_EVENT_MSG_STANDBY));
        SinkHost.idle();
        sink.sendEvent(WfdSink.event(WfdEvent.WFD_EVENT_MSG_TEARDOWN));
        assertEquals(Arrays.asList("CONNECTED", "STARTING", "INITIALIZED", "ACTIVE", "STANDBY",
                "IDLE", "TEARDOWN"), rec.events);
        assertEquals(1, p2p().getRemoveGroupCalls());
    }

    @Test
    public void teardownRequestStopsTheSinkOrTimesOut() throws Exception {
        start();
        connectSource();
        // With the sink answering, the request ends in the sink's teardown and one group removal.
        app().sendBroadcast(TEARDOWN);
        SinkHost.idleUntil("the sink's teardown", () -> rec.has("TEARDOWN"));
        assertEquals(1, p2p().getRemoveGroupCalls());

        // Without the sink's teardown, the P2P group goes after 10 s.
        rec.events.clear();
        // A plain idle brings no TEARDOWN. Advancing the looper 10 s fires the timeout into
        // handleTeardown, and >= 2 counts the first session's removal as well.
        app().sendBroadcast(TEARDOWN);
        SinkHost.idle();
        assertFalse(rec.has("TEARDOWN"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(rec.has("TEARDOWN"));
        assertTrue(p2p().getRemoveGroupCalls() >= 2);
    }

    @Test
    public void disconnectInternalFollowsTheIntention() throws Exception {
        start();
        // Starting with no P2P connection, a recovery only looks for peers.
        ReflectionHelpers.callInstanceMethod(mgr, "startRecovering");
        assertEquals(1, p2p().getDiscoverCalls());
        app().sendBroadcast(TEARDOWN);
        SinkHost.idle();
        // With only discovery under way, the teardown ends as DISCONNECTED with extra 15.
        assertEquals("DISCONNECTED:15", last());

        // While connecting to a discovery target, a teardown reports plain DISCONNECTED and
        // forgets the target.
        setField("mIntention", SessionIntention.STARTING_CONNECTION);
        setField("mDiscoveryTarget", source());
        app().sendBroadcast(TEARDOWN);
        SinkHost.idle();
        assertEquals("DISCONNECTED", last());
        assertNull(ReflectionHelpers.getField(mgr, "mDiscoveryTarget"));

        // A failed cancel means the source may be connected: its session is torn down.
        connectSource();
        // From here on, cancelConnect fails with reason 2.
        p2p().setCancelConnectFailure(2);
        setField("mIntention", SessionIntention.STARTING_CONNECTION);
        app().sendBroadcast(TEARDOWN);
        SinkHost.idleUntil("the sink's teardown", () -> last().equals("TEARDOWN"));
    }

    @Test
    public void droppedLinkFailsALiveSession() throws Exception {
        start();
        connectSource();
        // A null info with state DISCONNECTED drops the link mid-session. Besides FAILED:1, the
        // manager must clear both the device and the info.
        SinkHost.sendConnectionChanged(null, NetworkInfo.State.DISCONNECTED);
        SinkHost.idleUntil("the failure", () -> rec.has("FAILED:1"));
        assertNull(mgr.getConnectedDev());
        assertNull(mgr.getConnectionInfo());
    }

    @Test
    public void droppedLinkStatusFollowsIntentionAndStartup() throws Exception {
        // The same drop is repeated four ways: idle gives DISCONNECTED, connecting gives FAILED:1,
        // recovering at startup reports a recovery event, and an idle manager whose sink reported
        // PLAY fails again.
        start();
        SinkHost.sendConnectionChanged(null, NetworkInfo.State.DISCONNECTED);
        SinkHost.idle();
        assertEquals("DISCONNECTED", last());

        setField("mIntention", SessionIntention.STARTING_CONNECTION);
        SinkHost.sendConnectionChanged(null, NetworkInfo.State.DISCONNECTED);
        SinkHost.idle();
        assertEquals("FAILED:1", last());

        setField("mStartingState", StartupState.RECOVERING);
        SinkHost.sendConnectionChanged(null, NetworkInfo.State.DISCONNECTED);
        SinkHost.idle();
        assertEquals("RECOVER DISCONNECTED", last());

        // Idle, but the sink still holds a session.
        sink.sendEvent(WfdSink.event(WfdEvent.WFD_EVENT_MSG_PLAY));
        SinkHost.sendConnectionChanged(null, NetworkInfo.State.DISCONNECTED);
        SinkHost.idle();
        assertEquals("FAILED:1", last());
    }

    @Test
    public void recoversTheActiveDisplayWhenTheSinkBinds() throws Exception {
        // Display state 3 must come back from recovery as ACTIVE.
        displayStatus = displayStatus(3);
        // Gives the recovery's peer query the source, so the stored device is replaced with this
        // record.
        p2p().setPeers(sourceAsPeer());
        // P2P is already up: its sticky broadcast reaches the manager as it starts.
        SinkHost.sendConnectionChanged(SinkHost.info(false), NetworkInfo.State.CONNECTED);
        start();
        SinkHost.idleUntil("the recovery", () -> rec.has("RECOVER ACTIVE"));
        assertEquals("Phone", mgr.getConnectedDev().deviceName);
    }

    @Test
    public void recoverStatusFollowsTheDisplayState() throws Exception {
        p2p().setPeers(sourceAsPeer());
        SinkHost.sendConnectionChanged(SinkHost.info(false), NetworkInfo.State.CONNECTED);
        start();
        // expected[i] is the recovery status for display state i. For example, state 3 gives
        // ACTIVE and state 12 gives FAILED.
        String[] expected = {"FAILED", "INITIALIZED", "IDLE", "ACTIVE", "STANDBY", "ESTABLISHED",
                "TEARDOWN", "ACTIVE", "STANDBY", "STANDBY", "STANDBY", "TEARDOWN", "FAILED"};
        for (int state = 0; state < expected.length; state++) {
            displayStatus = displayStatus(state);
            ReflectionHelpers.callInstanceMethod(mgr, "startRecovering");
            SinkHost.idle();
            assertEquals("state " + state, "RECOVER " + expected[state], last());
        }
    }

    @Test
    public void startSessionRefusals() throws Exception {
        start();
        // Each refusal must fail with its own code and never send STARTING. The setups are a peer
        // of device type -1, a good peer before this device is announced, then after it is
        // announced.
        startSession(SinkHost.device(SinkHost.SOURCE_MAC, "Phone", -1, 0), "FAILED:10001");
        startSession(source(), "FAILED:10002");
        SinkHost.announceThisDevice();
        SinkHost.idle();
        startSession(source(), "FAILED:10004");
        // As group owner, with the source missing from the ARP table.
        File arp = folder.newFile("arp");
        System.setProperty("whisperlink.arp.file", arp.getPath());
        mgr.setConnectionInfo(SinkHost.info(true));
        startSession(source(), "FAILED:10005");
        assertFalse(rec.has("STARTING"));

        // The sink's process is gone when the session starts: FAILED (10101), then the teardown.
        mgr.setConnectionInfo(SinkHost.info(false));
        // A bare Binder has no interface attached, so asInterface wraps it in a Proxy. Every call
        // then fails with the RemoteException that onTransact throws.
        ReflectionHelpers.setField(mgr.getSessionMgr(), "mWfdSink",
                IWfdSink.Stub.asInterface(new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                            throws RemoteException {
                        throw new RemoteException("sink died");
                    }
                }));
        startSession(source(), "TEARDOWN");
        // subList(4, …) skips the four FAILED events above: 10001, 10002, 10004 and 10005.
        assertEquals(Arrays.asList("STARTING", "FAILED:10101", "TEARDOWN"),
                rec.events.subList(4, rec.events.size()));
    }

    private void startSession(WifiP2pDevice peer, String outcome) throws Exception {
        // Runs StartSessionTask for the peer and waits until the outcome reaches the recorder.
        new StartSessionTask(mgr).execute(peer);
        SinkHost.idleUntil(outcome, () -> rec.has(outcome));
    }

    @Test
    public void convertToWfdDeviceFindsTheSourceAddress() throws Exception {
        File arp = folder.newFile("arp");
        Files.write(arp.toPath(), Arrays.asList(
                "IP address       HW type     Flags       HW address            Mask     Device",
                "192.168.49.7     0x1         0x2         " + SinkHost.SOURCE_MAC
                        + "     *        p2p-wlan0-0"));
        System.setProperty("whisperlink.arp.file", arp.getPath());

        // As group owner, the IP comes from the ARP row whose HW address matches the source. Name
        // and port come from the device, and the remaining fields are fixed.
        WfdSource owner = BrcmWifiDisplayManager.convertToWfdDevice(source(),
                SinkHost.info(true), true);
        assertEquals("192.168.49.7", owner.ip);
        assertEquals(SinkHost.SOURCE_MAC, owner.mac);
        assertEquals("Phone", owner.name);
        assertEquals(rtsp.getLocalPort(), owner.rtspPort);
        assertEquals(1, owner.hdcpOn);
        assertEquals(500, owner.idrInterval);
        assertEquals(30, owner.dropCorruptFrames);

        // As client, no ARP lookup is needed and the expected address follows from
        // SinkHost.info(false). With the last argument false, the result has no ip.
        assertEquals("127.0.0.1", BrcmWifiDisplayManager.convertToWfdDevice(source(),
                SinkHost.info(false), true).ip);
        assertNull(BrcmWifiDisplayManager.convertToWfdDevice(source(), SinkHost.info(true),
                false).ip);
    }

    @Test
    public void settingsAndASecondCleanup() throws Exception {
        start();
        // With device type 0, the sink is disabled and a connecting source produces no events.
        // Type 1 enables it again.
        assertTrue(mgr.supportsStandby());
        mgr.pauseSession();
        mgr.resumeSession();
        mgr.setLocalDeviceType(false, 0);
        assertFalse(mgr.isSinkEnabled());
        SinkHost.connect(source(), false);
        SinkHost.idle();
        assertTrue(rec.events.isEmpty());
        mgr.setLocalDeviceType(false, 1);
        assertTrue(mgr.isSinkEnabled());

        // The second cleanup must not throw, and afterwards no receiver for TEARDOWN remains.
        mgr.cleanup();
        mgr.cleanup();
        assertFalse(shadowOf(app()).hasReceiverForIntent(TEARDOWN));
    }

    /** The display framework's status with the source's display active in the given state. */
    private static WifiDisplayStatus displayStatus(int state) {
        // The third argument is the active display state that recovery reads. The active display
        // is the source's MAC with the name Phone.
        return new WifiDisplayStatus(1, 0, state, new WifiDisplay(SinkHost.SOURCE_MAC, "Phone",
                null, true, true, false), new WifiDisplay[0], null);
    }
}
