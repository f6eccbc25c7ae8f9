/*
 * Runs one mirroring session end to end and prints what happens. It binds the sink, starts the
 * handler service, and makes Thrift calls as the coordinating device. It then fakes a P2P
 * connection in which the source owns the group and waits on a local socket for the sink's RTSP
 * connection; a play event and the teardown broadcast follow. Part of the work runs on other
 * threads and comes back through the main looper, so each step waits for a log line through
 * idleUntil. The broadcasts sent are printed at the end.
 */
package com.amazon.whisperplay.cds.brcm;

import static com.amazon.whisperplay.cds.brcm.SinkHost.app;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.amazon.whisperlink.cds.CDSSinkCoordinationService;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperplay.cds.brcm.service.WhisperCastServicesHandler;
import com.elberen.wfd.WfdEvent;
import com.elberen.wfd.WfdSink;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.FutureTask;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.transport.TSocket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric hosts the service, and this plays the other hosts' part (the WFD sink,
 * the coordinating device, the source and the application). Run with
 * mvn test -Dtest=WhisperCastExample; the project's log goes to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class WhisperCastExample {

    @Test
    public void mirrorOneSession() throws Exception {
        ShadowLog.stream = System.out;
        // The port and the sink binding both come before create(): the client below connects to
        // this port, and the bind intent must already resolve to the sink.
        int port = SinkHost.freePlatformPort();
        WfdSink sink = SinkHost.bindSinkStandIn();
        ServiceController<WhisperCastServicesHandler> service =
                Robolectric.buildService(WhisperCastServicesHandler.class).create();
        // Runs the main-thread work that creation queued, such as delivering the bound sink's
        // connection.
        SinkHost.idle();

        // A remote device asks the sink to accept it.
        try (TSocket socket = new TSocket("localhost", port)) {
            socket.open();
            // Calls are routed through the multiplexer under the id "amzn.crdsnk", which must
            // equal the id the coordination processor is registered with.
            CDSSinkCoordinationService.Client client = new CDSSinkCoordinationService.Client(
                    new TMultiplexedProtocol(new TBinaryProtocol(socket), "amzn.crdsnk"));
            // The cloud route's URI carries the device type A1PHONE. This call later leads to the
            // discovery broadcast logged as "sending broadcast".
            client.allowConnection(new Device().setCdsId("phone-1").setFriendlyName("Phone")
                    .setRoutes(Collections.singletonMap("cloud",
                            new Route().setUri("wp:deviceType:A1PHONE:v1"))));
            System.out.println("getSinkInfo: " + client.getSinkInfo());
        }
        SinkHost.idleUntil("the discovery broadcast", () -> SinkHost.logged("sending broadcast"));

        // The source connects over Wi-Fi P2P and listens for the sink's RTSP connection.
        try (ServerSocket rtsp = new ServerSocket(0)) {
            SinkHost.announceThisDevice();
            // groupOwner false makes the source the group owner at the loopback address, with WFD
            // type 0 and its control port set to the listening socket's port.
            SinkHost.connect(SinkHost.device(SinkHost.SOURCE_MAC, "Phone", 0, rtsp.getLocalPort()),
                    false);
            // accept blocks, so it runs on its own thread while idleUntil keeps the main looper
            // turning; isDone becomes true once the sink connects.
            FutureTask<Socket> accept = new FutureTask<Socket>(rtsp::accept);
            new Thread(accept).start();
            SinkHost.idleUntil("the sink's RTSP connection", accept::isDone);
            // get() doesn't block here because the task is done. It rethrows a failed accept as an
            // ExecutionException.
            try (Socket sinkSide = accept.get()) {
                // The sink reports WFD_EVENT_RTSP_CONNECT once connected, which shows up as status
                // INITIALIZED; the play event then moves the status to ACTIVE.
                SinkHost.idleUntil("RTSP connect", () -> SinkHost.logged("status: INITIALIZED"));
                sink.sendEvent(WfdSink.event(WfdEvent.WFD_EVENT_MSG_PLAY));
                SinkHost.idleUntil("play", () -> SinkHost.logged("status: ACTIVE"));

                // The application asks for the teardown.
                app().sendBroadcast(new Intent(
                        "com.amazon.wcast.intent.action.ACTION_TEARDOWN_SESSION"));
                SinkHost.idle();
                sinkSide.setSoTimeout(15000);
                // A read of -1 means the sink closed its end, as WfdSink's stopSession does, and
                // prints true. After 15 s with no close, the read throws SocketTimeoutException
                // instead.
                System.out.println("Sink closed RTSP: " + (sinkSide.getInputStream().read() < 0));
            }
        }
        SinkHost.idleUntil("the teardown", () -> SinkHost.logged("status: TEARDOWN"));
        service.destroy();
        // The broadcast list is read after destroy so it includes anything sent during
        // destruction.
        for (Intent broadcast : shadowOf(app()).getBroadcastIntents()) {
            System.out.println("Broadcast: " + broadcast + " " + broadcast.getExtras());
        }
    }
}
