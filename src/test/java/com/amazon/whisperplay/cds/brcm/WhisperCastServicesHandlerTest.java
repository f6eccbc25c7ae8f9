/*
 * Tests the handler service against the bound sink object and a real Thrift connection to its
 * coordination endpoint. start() gives each test a fresh sink, port and service, plus an open
 * client. stop() closes the client and waits for WPWorker threads so none reaches into the next
 * test's sandbox. It then destroys the service unless the test already did. Results are read from
 * the broadcasts sent and from the log.
 */
package com.amazon.whisperplay.cds.brcm;

import static com.amazon.whisperplay.cds.brcm.SinkHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import com.amazon.whisperlink.cds.CDSSinkCoordinationService;
import com.amazon.whisperlink.cds.VideoQuality;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperplay.cds.brcm.service.WhisperCastServicesHandler;
import com.amazon.whisperplay.cds.common.manager.WifiDisplayConnectionProgressListener.Status;
import com.elberen.wfd.WfdEvent;
import com.elberen.wfd.WfdSink;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WhisperCastServicesHandlerTest {
    private static final String DISCOVERY = "com.amazon.whispercast.discovery";
    private static final String ACTIVE = "com.amazon.wcast.intent.action.WIFI_DISPLAY_ACTIVE";
    private static final Intent TEARDOWN =
            new Intent("com.amazon.wcast.intent.action.ACTION_TEARDOWN_SESSION");

    private int port;
    private WfdSink sink;
    private ServiceController<WhisperCastServicesHandler> service;
    /**
     * Set by a test that destroys the service itself, so that stop() doesn't destroy it a second
     * time.
     */
    private boolean destroyed;
    private TSocket socket;
    private CDSSinkCoordinationService.Client client;

    @Before
    public void start() throws Exception {
        port = SinkHost.freePlatformPort();
        sink = SinkHost.bindSinkStandIn();
        service = Robolectric.buildService(WhisperCastServicesHandler.class).create();
        SinkHost.idle();
        // Opened after create(), by which point the server is already serving.
        socket = new TSocket("localhost", port);
        socket.open();
        client = new CDSSinkCoordinationService.Client(
                new TMultiplexedProtocol(new TBinaryProtocol(socket), "amzn.crdsnk"));
    }

    @After
    public void stop() throws InterruptedException {
        socket.close();
        // Workers finish before destroy, so none runs against a destroyed service or past the
        // sandbox.
        SinkHost.joinWorkers();
        if (!destroyed) {
            service.destroy();
        }
    }

    @Test
    public void startBindsTheSinkAndServesCoordination() throws Exception {
        // The teardown receiver is already registered right after creation.
        assertTrue(shadowOf(app()).hasReceiverForIntent(TEARDOWN));
        assertEquals(Collections.singletonMap("sink.ap.shutdown", "true"), client.getSinkInfo());
        // The manager listens to the bound sink.
        sink.sendEvent(WfdSink.event(WfdEvent.WFD_EVENT_RTSP_CONNECT));
        SinkHost.idleUntil("INITIALIZED", () -> SinkHost.logged("status: INITIALIZED"));
    }

    @Test
    public void coordinationCallsBroadcastDiscoveryLater() throws Exception {
        client.hintVideoQuality(VideoQuality.HIGH);
        long start = System.nanoTime();
        client.allowConnection(target("wp:deviceType:A1PHONE:v1"));
        SinkHost.idleUntil("the discovery broadcast", () -> discoveries().size() == 1);
        // Real time, measured with nanoTime, shows at least 500 ms between allowConnection and the
        // first discovery broadcast; idleUntil leaves the sandbox clock alone.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(500));
        // The target's cdsId and friendly name travel as string extras.
        assertEquals("phone-1", discoveries().get(0).getStringExtra("com.amazon.intent.extra.cds_device"));
        assertEquals("Phone", discoveries().get(0).getStringExtra("com.amazon.intent.extra.cds_name"));

        client.becomeDiscoverable();
        SinkHost.idleUntil("the second discovery broadcast", () -> discoveries().size() == 2);
        // becomeDiscoverable also broadcasts discovery, but with no extras at all, so getExtras()
        // is null.
        assertNull(discoveries().get(1).getExtras());
    }

    @Test
    public void statusesGiveMetricsAndOneActiveBroadcastPerConnected() throws Exception {
        // The listener is built directly on the created service, so statuses reach the handler
        // without going through the sink or P2P.
        WhisperCastServicesHandler.ProgressListener listener =
                service.get().new ProgressListener();
        WifiP2pDevice source = SinkHost.device(SinkHost.SOURCE_MAC, "Phone", 0, 7236);
        // The start metric names the device type from the target's cloud route.
        String[][] routes = {{"wp:deviceType:A1PHONE:v1", "A1PHONE"},
                {"wp:v1:deviceType", "UNKNOWN"}, {null, "UNKNOWN"}};
        // Each allowConnection followed by CONNECTED logs a SessionStart metric. The URI
        // wp:deviceType:A1PHONE:v1 gives A1PHONE, while wp:v1:deviceType and a target with no
        // cloud route give UNKNOWN.
        for (String[] route : routes) {
            client.allowConnection(target(route[0]));
            listener.onStatusChange(source, Status.CONNECTED, 0);
            assertTrue(lastMetric().endsWith("SessionStart deviceType=" + route[1]));
        }
        client.becomeDiscoverable();
        listener.onStatusChange(source, Status.CONNECTED, 0);
        assertTrue(lastMetric().endsWith("deviceType=UNKNOWN"));

        // Two ACTIVE in a row broadcast only once. A CONNECTED in between re-arms the broadcast,
        // so the next ACTIVE makes the second one.
        listener.onStatusChange(source, Status.ACTIVE, 0);
        listener.onStatusChange(source, Status.ACTIVE, 0);
        assertEquals(1, broadcasts(ACTIVE).size());
        listener.onStatusChange(source, Status.CONNECTED, 0);
        listener.onStatusChange(source, Status.ACTIVE, 0);
        assertEquals(2, broadcasts(ACTIVE).size());

        // TEARDOWN logs the session's duration metric, which here ends with disconnected=true.
        listener.onStatusChange(source, Status.TEARDOWN, 0);
        assertTrue(lastMetric().contains("SessionDuration"));
        assertTrue(lastMetric().endsWith("disconnected=true"));
    }

    @Test
    public void unbindStopsAndDestroyCleansUp() {
        // Unbinding the only binding makes the service stop itself.
        service.bind().unbind();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Destroy unregisters both receivers, unbinds the sink connection once, and leads to the
        // sink's deinit, which WfdSink logs.
        service.destroy();
        destroyed = true;
        assertFalse(shadowOf(app()).hasReceiverForIntent(TEARDOWN));
        assertFalse(shadowOf(app()).hasReceiverForIntent(
                new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)));
        assertEquals(1, shadowOf(app()).getUnboundServiceConnections().size());
        assertTrue(SinkHost.logged("deinit"));
        // open() throwing TTransportException is the passing case; reaching the AssertionError
        // means the port still accepts connections.
        try (TSocket again = new TSocket("localhost", port)) {
            again.open();
            throw new AssertionError("still serving");
        } catch (TTransportException expected) {
        }
    }

    /** A coordinating device; a null uri gives it no cloud route. */
    private static Device target(String uri) {
        return new Device().setCdsId("phone-1").setFriendlyName("Phone").setRoutes(uri == null
                ? Collections.<String, Route>emptyMap()
                : Collections.singletonMap("cloud", new Route().setUri(uri)));
    }

    private static List<Intent> broadcasts(String action) {
        // Every broadcast sent since the test began, filtered by exact action.
        return shadowOf(app()).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction())).collect(Collectors.toList());
    }

    private static List<Intent> discoveries() {
        return broadcasts(DISCOVERY);
    }

    private static String lastMetric() {
        // metrics.get throws IndexOutOfBoundsException when nothing has been logged under
        // CDSBrcmSink yet.
        List<ShadowLog.LogItem> metrics = ShadowLog.getLogsForTag("CDSBrcmSink");
        return metrics.get(metrics.size() - 1).msg;
    }
}
