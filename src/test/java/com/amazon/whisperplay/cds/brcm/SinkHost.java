/*
 * Static helpers that play the hosts around the sink under Robolectric. They bind one WfdSink
 * object as the answer to its bind intent, pick a free port for the platform server, build P2P
 * devices and groups, send the P2P broadcasts, and drive the main looper. Tests bind the sink and
 * set the port before creating the service, then announce this device and connect. After that they
 * call idle or idleUntil so the work other threads posted to the main looper runs. joinWorkers,
 * logged and Recorder help check the outcome afterwards.
 */
package com.amazon.whisperplay.cds.brcm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Looper;

import com.amazon.whisperplay.cds.common.manager.WifiDisplayConnectionProgressListener;
import com.elberen.wfd.WfdSink;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The hosts' part around the sink, shared by the example and the tests. */
final class SinkHost {
    /**
     * The source's MAC in every test; this device gets the different address ending in 01 from
     * announceThisDevice.
     */
    static final String SOURCE_MAC = "02:00:00:00:00:02";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Shadow.extract casts to ShadowAnsweringWifiP2pManager, so this works only where that class
     * is the shadow in force for the P2P manager; any other gives a ClassCastException.
     */
    static ShadowAnsweringWifiP2pManager p2p() {
        return Shadow.extract(app().getSystemService(Context.WIFI_P2P_SERVICE));
    }

    /** Hands the WFD sink stand-in to Robolectric for the intent com.elberen.wfd.WfdSink. */
    static WfdSink bindSinkStandIn() {
        // setupService creates the service and runs its onCreate. The binder from onBind(null) is
        // then what every bind with this intent receives, so the test and the service under test
        // share this one sink object.
        WfdSink sink = Robolectric.setupService(WfdSink.class);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.elberen.wfd.WfdSink"), new ComponentName(app(), WfdSink.class),
                sink.onBind(null));
        return sink;
    }

    /** Sets the port the platform stand-in serves on to a free one, and returns it. */
    static int freePlatformPort() throws IOException {
        // Port 0 lets the OS pick a free port. The socket closes on leaving the try, which frees
        // the port for the server that DefaultAndroidWhisperPlayService opens on the
        // whisperlink.port property.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("whisperlink.port", Integer.toString(socket.getLocalPort()));
            return socket.getLocalPort();
        }
    }

    /** A P2P device; wfdType -1 gives it no Wi-Fi Display information. */
    static WifiP2pDevice device(String mac, String name, int wfdType, int rtspPort) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = mac;
        device.deviceName = name;
        // Any negative wfdType, not only -1, leaves wfdInfo null. A type of 0 or more gets enabled
        // WFD info with the given RTSP control port, e.g. device(mac, "Phone", 0, 7236).
        if (wfdType >= 0) {
            device.wfdInfo = new WifiP2pWfdInfo();
            device.wfdInfo.setEnabled(true);
            device.wfdInfo.setDeviceType(wfdType);
            device.wfdInfo.setControlPort(rtspPort);
        }
        return device;
    }

    static void announceThisDevice() {
        // A plain, non-sticky broadcast, so only receivers registered at this moment get it. It
        // names this device "TV", WFD type 1, control port 7236.
        app().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE,
                        device("02:00:00:00:00:01", "TV", 1, 7236)));
    }

    /**
     * The source joins this device's P2P group; this device owns the group when groupOwner, else
     * the source does, at the loopback address.
     */
    static void connect(WifiP2pDevice source, boolean groupOwner) {
        WifiP2pGroup group = new WifiP2pGroup();
        group.setIsGroupOwner(groupOwner);
        if (groupOwner) {
            group.addClient(source);
        } else {
            group.setOwner(source);
        }
        WifiP2pInfo info = info(groupOwner);
        // Group and connection info are stored on the P2P shadow before the broadcast goes out, so
        // any query the broadcast triggers finds them already set.
        p2p().setGroupInfo(p2p().getChannel(), group);
        p2p().setConnectionInfo(p2p().getChannel(), info);
        sendConnectionChanged(info, NetworkInfo.State.CONNECTED);
    }

    /** A formed group's connection info, the owner at the loopback address. */
    static WifiP2pInfo info(boolean groupOwner) {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = groupOwner;
        // Loopback for either role keeps every connection to the group owner's address on this
        // machine.
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        return info;
    }

    /** Sends the P2P connection change, sticky as Android sends it. */
    static void sendConnectionChanged(WifiP2pInfo info, NetworkInfo.State state) {
        NetworkInfo net = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI_P2P, 0,
                true, state);
        // newInstance takes no type name, so it is written by reflection; getTypeName then returns
        // "WIFI_P2P".
        ReflectionHelpers.setField(net, "mTypeName", "WIFI_P2P");
        // Sticky, so a receiver registered after this call still gets the last connection state
        // when it registers.
        app().sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, net)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
    }

    /** Runs what the main looper holds now. */
    static void idle() {
        // Runs the tasks due now on the main looper. Tasks that other threads post after it
        // returns wait for the next call, which is why idleUntil loops.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until condition holds, for up to 15 s of real time; the sandbox's clock
     * stays where it is, since a Thread.sleep here would advance it.
     */
    static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Each round idles before checking, so work other threads have posted counts. At 10 ms a
        // round, at most about 1500 rounds fit in the 15 s, fewer when idling takes time.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15); System.nanoTime() < end; ) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            TimeUnit.MILLISECONDS.sleep(10);
        }
        // fail throws AssertionError, so a timeout ends the test with the description given in
        // what.
        fail("Timed out waiting for " + what);
    }

    /** Waits for the platform's worker threads, so that none outlives its test's sandbox. */
    static void joinWorkers() throws InterruptedException {
        // WPWorker is the name ThreadUtils.runInWorker gives its threads. The key set is a
        // snapshot of live threads, so a worker started after it is not waited for, and join has
        // no timeout.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("WPWorker".equals(thread.getName())) {
                thread.join();
            }
        }
    }

    /** Whether the project's log holds a message containing text. */
    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // A substring check over every tag logged since the test began; for example, "status:
            // ACTIVE" matches any longer message that contains it.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Records the statuses a manager reports, as "STATUS" or "STATUS:extra". */
    static class Recorder implements WifiDisplayConnectionProgressListener {
        /**
         * Copy-on-write lists, because the manager may report from threads other than the test's
         * while the test reads them.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();
        final List<WifiP2pDevice> devices = new CopyOnWriteArrayList<WifiP2pDevice>();

        @Override
        public void onStatusChange(WifiP2pDevice dev, Status status, int extra) {
            // An extra of 0 gives the bare name, e.g. "CONNECTED"; a nonzero extra such as 2 gives
            // "CONNECTED:2".
            events.add(extra == 0 ? status.name() : status + ":" + extra);
            devices.add(dev);
        }

        @Override
        public void onRecover(WifiP2pDevice dev, Status status) {
            // The "RECOVER " prefix, as in "RECOVER ACTIVE", keeps recoveries apart from plain
            // statuses. devices gets one entry per event, in the same order as events.
            events.add("RECOVER " + status);
            devices.add(dev);
        }

        /**
         * Exact match against whole entries, unlike the substring check in logged.
         */
        boolean has(String event) {
            return events.contains(event);
        }
    }
}
