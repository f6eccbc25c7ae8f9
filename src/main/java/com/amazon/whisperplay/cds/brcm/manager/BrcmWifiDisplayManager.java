/*
 * Adapts a Broadcom Wi-Fi Display sink SDK to the CDS Wi-Fi display manager base class, acting as
 * the sink side of a Wi-Fi P2P connection. initialize creates a BrcmSinkManager wired to a
 * WfdActionListener, which turns SDK session events into mSessionState changes and status messages
 * on mEventHandler; it also registers a receiver for an application teardown intent. P2P
 * connection-change intents and disconnect requests are turned into handler messages, cancel
 * requests or SessionControlTask teardowns on another thread. On startup or rebinding, recovery
 * reads the framework's WifiDisplayStatus through reflection to rebuild the connected device and
 * session state, then reports a matching status through sendRecoverEvent. The reflective readers
 * need reflectGetStatus to have refreshed mWifiDisplayStatus first, and initialize must run before
 * any method that uses the sink manager or the display manager.
 */
package com.amazon.whisperplay.cds.brcm.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.whisperlink.android.util.DeviceUtil;
import com.amazon.whisperplay.cds.common.manager.CDSWifiDisplayManager;
import com.amazon.whisperplay.cds.common.manager.WifiDisplayConnectionProgressListener;
import com.amazon.whisperplay.cds.common.manager.WifiDisplayConnectionProgressListener.Status;
import com.amazon.whisperplay.cds.common.util.P2pWfdDeviceInfo;
import com.elberen.wfd.WfdEvent;
import com.elberen.wfd.WfdSource;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * Encapsulates the API of the Broadcom SDK as a CDS Manager
 */
public class BrcmWifiDisplayManager extends CDSWifiDisplayManager {

    private static final String TAG = "BrcmWifiDisplayManager";

    /** How often to request that the source send an IDRI frame */
    protected static final int IDR_INTERVAL = 500;

    /**
     * Timeout for RTSP Teardown.  If exceeded, just failover to normal WFP2P
     * disconnect
     */
    protected static final long TEARDOWN_TIMEOUT = 10000L;

    /**
     * Copied into every WfdSource built by convertToWfdDevice and logged as a percentage of
     * frames.
     */
    protected static final int DROP_CORRUPT_FRAMES_PERCENT = 30;

    /**
     * The only intent action TeardownReceiver listens for; onReceive checks the action again
     * before posting to the handler.
     */
    private static final String ACTION_TEARDOWN_SESSION = "com.amazon.wcast.intent.action.ACTION_TEARDOWN_SESSION";

    /** Custom event: the session mgr has been bound */
    public static final int MSG_SESSION_MGR_BOUND = 16;

    public static final int FAILED_ERROR_INVALID_SESSION = 10000;
    public static final int FAILED_ERROR_INVALID_DEVICE = 10001;
    public static final int FAILED_ERROR_NO_LOCAL_DEVICE = 10002;
    public static final int FAILED_ERROR_DUPLICATE_INIT = 10003;
    public static final int FAILED_ERROR_MISSING_CONNECTION_INFO = 10004;
    public static final int FAILED_ERROR_SINK_MISSING_IP = 10005;
    public static final int FAILED_ERROR_CANCELED = 10006;
    public static final int FAILED_ERROR_SESSION_ERR_START = 10100;

    /**
     * Set in initialize; reflectGetStatus calls through it, and if it is still null the resulting
     * exception is caught and a null status is returned.
     */
    private DisplayManager mDispMgr;
	/**
	 * Held as a plain Object and refreshed by reflectGetStatus before the address and state
	 * readers use it; when it is null those readers fail inside their try blocks and return null
	 * or -1.
	 */
	private Object mWifiDisplayStatus; // can't use WifiDisplayStatus at compile time just yet

    /**
     * Starts true; setLocalDeviceType sets it false only for device type 0, and connectionChanged
     * then drops mDesiredTarget.
     */
    private boolean mSinkEnabled = true;

    /**
     * Created in initialize and read from SessionControlTask threads through getSessionMgr, which
     * returns null before initialize.
     */
    private BrcmSinkManager mWfdSink;
    private WfdActionListener mActionListener;
    /**
     * Written by the SDK listener and by startRecovering; read by sendRecoverEvent and
     * handleDisconnectedEvent to choose the reported status and whether a teardown is needed.
     */
    private SessionState mSessionState = SessionState.INVALID;

    /**
     * Non-null only between initialize and cleanup, so cleanup unregisters it at most once.
     */
    private TeardownReceiver mTeardownReceiver = null;

    /**
     * Receives SDK callbacks; it holds the handler and manager weakly, so it keeps neither alive
     * and quietly drops events after either has been collected.
     */
    public static class WfdActionListener {
        private final WeakReference<ManagerEventHandler> mHandler;
        private final WeakReference<BrcmWifiDisplayManager> mMgr;

        private static final String TAG = "WfdActionListener";

        WfdActionListener(ManagerEventHandler handler, BrcmWifiDisplayManager mgr) {
            mHandler = new WeakReference<ManagerEventHandler>(handler);
            mMgr = new WeakReference<BrcmWifiDisplayManager>(mgr);
        }

        /**
         * Only logs; session state is driven by onEvent instead.
         */
        public void onStateUpdate(int from, int to, int sessionId)
        {
            Log.d(TAG, "onStateUpdate from " + from + "  to " + to);
        }

        public void onEvent(WfdEvent evt, Bundle b)
        {
            Log.d(TAG, "onEvent " + evt.type);
            ManagerEventHandler evtHandler = mHandler.get();
            BrcmWifiDisplayManager mgr = mMgr.get();
            // Either referent may have been garbage collected, in which case the event is ignored.
            if(mgr == null || evtHandler == null)
            {
                Log.d(TAG, "Null handler or mgr ");
                return;
            }
            // Each session event sets mSessionState and posts message 4 with a Status ordinal as
            // its first argument; HDCP events are only logged.
            switch(evt.type)
            {
            case WfdEvent.WFD_EVENT_RTSP_CONNECT:
                Log.i(TAG, "WfdEvent.WFD_EVENT_RTSP_CONNECT");
                mgr.mSessionState = SessionState.INITIALIZED;
                // For example, an RTSP connect records INITIALIZED and posts
                // Status.INITIALIZED.ordinal() with a second argument of 0.
                evtHandler.quickPost(4, Status.INITIALIZED.ordinal(), 0);
                break;

            case WfdEvent.WFD_EVENT_HDCP_AUTH:
                Log.i(TAG, "WfdEvent.WFD_EVENT_HDCP_AUTH");
                break;

            case WfdEvent.WFD_EVENT_HDCP_DEAUTH:
                Log.i(TAG, "WfdEvent.WFD_EVENT_HDCP_DEAUTH");
                break;

            case WfdEvent.WFD_EVENT_MSG_PLAY:
                Log.i(TAG, "WfdEvent.WFD_EVENT_MSG_PLAY");
                mgr.mSessionState = SessionState.PLAYING;
                evtHandler.quickPost(4, Status.ACTIVE.ordinal(), 0);
                break;

            case WfdEvent.WFD_EVENT_MSG_PAUSE:
                Log.i(TAG, "WfdEvent.WFD_EVENT_MSG_PAUSE");
                mgr.mSessionState = SessionState.PAUSE;
                // An SDK pause is reported as STANDBY, while an SDK standby below is reported as
                // IDLE.
                evtHandler.quickPost(4, Status.STANDBY.ordinal(), 0);
                break;

            case WfdEvent.WFD_EVENT_MSG_STANDBY:
                Log.i(TAG, "WfdEvent.WFD_EVENT_MSG_STANDBY");
                mgr.mSessionState = SessionState.STANDBY;
                evtHandler.quickPost(4, Status.IDLE.ordinal(), 0);
                break;

            case WfdEvent.WFD_EVENT_MSG_TEARDOWN:
                Log.i(TAG, "WfdEvent.WFD_EVENT_MSG_TEARDOWN");
                mgr.mSessionState = SessionState.TEARDOWN;
                // Cancels any pending teardown-timeout message before the base class handles the
                // teardown.
                mgr.handleTeardown();
                // falls through: the shutdown message is logged after a teardown too

            case WfdEvent.WFD_EVENT_RTSP_LIB_SHUTDOWN:
                Log.i(TAG, "WfdEvent.WFD_EVENT_RTSP_LIB_SHUTDOWN (is NO-OP)");
                break;

            // Config-set events and unrecognised event types are ignored.
            case WfdEvent.WFD_EVENT_MSG_CONFIG_SET:
            default:
                break;
            }
        }

        /**
         * Only logs; no state changes.
         */
        public void notifyEvent(int event, int sessionId)
            throws RemoteException
        {
            Log.i(TAG, "Session Action - NotifyEvent - event:" + event + ", " + "sessionId:" + sessionId);
        }

        public void notify(Bundle b, int sessionId)
            throws RemoteException
        {
            Log.i(TAG, "Session Action - Notify " + "sessionId:" + sessionId + ", " + "Bundle:" + b);
        }
    }

    /**
     * Session states, indexed by the framework's active display state.
     */
    private enum SessionState {
        /**
         * Ordinal 0 and the fallback for unreadable states; startRecovering indexes values() by
         * the framework's integer state, so reordering or inserting constants changes which status
         * a recovery reports.
         */
        INVALID,
        INITIALIZED,
        IDLE,
        PLAY,
        PAUSE,
        ESTABLISHED,
        TEARDOWN,
        PLAYING,
        PAUSING,
        STANDBY,
        STANDING_BY,
        TEARING_DOWN
    }

    /**
     * Returns the sink session manager
     */
    public synchronized BrcmSinkManager getSessionMgr() {
        // Synchronized because SessionControlTask reads it from its own thread.
        return mWfdSink;
    }

    public synchronized Context getContext() {
        return mContext;
    }

    @Override
    public synchronized void initialize(Context context, int maxNegotiationEvents) {
        // The base call comes first because the lines below read mContext and mEventHandler, which
        // this class never assigns.
        super.initialize(context, maxNegotiationEvents);
        mDispMgr = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);

        Log.i(TAG, "Creating BrcmSinkManager");
        // The listener is created before the sink manager because the sink manager receives it.
        mActionListener = new WfdActionListener(mEventHandler, this);
        mWfdSink = new BrcmSinkManager(context, mEventHandler, mActionListener);

        Log.d(TAG, "Registering TeardownReceiver");
        mTeardownReceiver = new TeardownReceiver();
        // Registered on mContext; cleanup must unregister it to avoid leaking the receiver.
        mContext.registerReceiver(mTeardownReceiver, new IntentFilter(ACTION_TEARDOWN_SESSION));
    }

    public boolean supportsStandby() {
        return true;
    }

    public synchronized void cleanup() {
        Log.d(TAG, "cleanup");
        if (mContext == null) {
            return; // already called
        }
        super.cleanup();
        // The sink manager is cleaned after the base class, and the receiver is unregistered last.
        mWfdSink.cleanup();

        if (mTeardownReceiver != null) {
            Log.d(TAG, "Unregistering teardown receiver");
            mContext.unregisterReceiver(mTeardownReceiver);
            mTeardownReceiver = null;
        }
    }

    /**
     * Builds the WfdSource that the SDK connects to from a P2P peer and the group info. If this
     * device is not the group owner, the peer's IP is the group owner address. If it is the owner,
     * the client IP is looked up from the peer MAC, but only when sinkSupported is set. When info
     * is null, no IP is assigned at all.
     */
    public static WfdSource convertToWfdDevice(WifiP2pDevice wifiDisplayDevice, WifiP2pInfo info, boolean sinkSupported)
    {
        // Supplies the RTSP control port read below.
        P2pWfdDeviceInfo wfdInfo = P2pWfdDeviceInfo.getWfdInfoFor(wifiDisplayDevice);

        WfdSource device = new WfdSource();

        device.mac = wifiDisplayDevice.deviceAddress;
        device.name = wifiDisplayDevice.deviceName;
        Log.d(TAG, "convertToWfdDevice: peer macAddress= " + device.mac );

        if (info == null || info.isGroupOwner) {
            Log.d(TAG, "convertToWfdDevice info null or isGroupOwner = true");
            if (info != null && sinkSupported) {
                // The lookup maps the peer's MAC to its client IP; the second argument is passed
                // to DeviceUtil unchanged.
                device.ip = DeviceUtil.getWFDClientIpAddrFromMacAddr(device.mac,
                        12);
            }
            Log.d(TAG, "convertToWfdDevice- info null or isGroupOwner = true, IP: " + device.ip);

        } else {
            device.ip = info.groupOwnerAddress.getHostAddress();
            Log.d(TAG, "convertToWfdDevice- isGroupOwner = false, IP: " + device.ip);

        }
        // Only logs; the source is still returned without an IP.
        if (device.ip == null) {
            Log.i(TAG, "convertToWfdDevice- no ipAddress was found");
        }

        device.rtspPort = wfdInfo.getSessionMgmtCtrlPort();
        // Set to 1 for every peer, whatever the peer's own capabilities.
        device.hdcpOn = 1; // we always support HDCP
        device.idrInterval = IDR_INTERVAL;
        device.dropCorruptFrames = DROP_CORRUPT_FRAMES_PERCENT;
        Log.d(TAG, "Setting idrInterval to " + IDR_INTERVAL + "ms and dropCorruptFrames to " + DROP_CORRUPT_FRAMES_PERCENT + "%");

        return device;
    }

    /**
     * Use {@link CDSWifiDisplayManager#setLocalDeviceType}
     * to enable this manager's sink.
     * @return True if the sink capability is enabled
     */
    public boolean isSinkEnabled() {
        return mSinkEnabled;
    }



    /**
     * Any non-zero device type enables the sink and 0 disables it; the base class still receives
     * the original arguments either way.
     */
    @Override
    public void setLocalDeviceType(boolean sinkInProgress, int dt) {
        Log.d(TAG, "setLocalDeviceType");

        mSinkEnabled = dt != 0;
        if (!mSinkEnabled) {
            Log.e(TAG, "Wrong device type: DEVICETYPE_SOURCE !");
        }
        super.setLocalDeviceType(sinkInProgress, dt);
    }

    /**
     * Ignored: this manager never sends pause or resume to the sink, so session state moves only
     * on SDK events or recovery.
     */
    @Override
    public void pauseSession() {
        // Do nothing
    }

    @Override
    public void resumeSession() {
        // Do nothing
    }

    /**
     * Saves the original intention before switching to STOPPING, because the original decides how
     * to stop: while discovering there is no link, so DISCONNECTED is posted directly; while
     * connecting, the pending connect is cancelled; otherwise the RTSP session is torn down.
     */
    protected void disconnectInternal() {
        Log.i(TAG, "Disconnect Called");

        SessionIntention originalIntention = mIntention;
        mIntention = SessionIntention.STOPPING;
        if (originalIntention == SessionIntention.DISCOVERING) {
            Log.d(TAG, "Disconnect while DISCOVERING -- posting DISCONNECTED status");
            mEventHandler.quickPost(
                    4,
                    WifiDisplayConnectionProgressListener.Status.DISCONNECTED.ordinal(),
                    15);

        } else if (originalIntention == SessionIntention.STARTING_CONNECTION) {
            Log.d(TAG, "Disconnect while STARTING_CONNECTION -- calling cancel");
            // On success nothing was established, so the discovery target is cleared and
            // DISCONNECTED is reported; on failure the link may already be up, so a teardown task
            // runs as the fallback.
            mP2pManager.cancelConnect(mChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    mDiscoveryTarget = null;
                    mEventHandler.quickPost(
                            4,
                            WifiDisplayConnectionProgressListener.Status.DISCONNECTED.ordinal(),
                            0);
                    Log.d(TAG, "WFP2P Canceled Connect - Teardown not needed");
                }

                @Override
                public void onFailure(int reason) {
                    Log.w(TAG, "WFP2P Cancel Connection failed, try teardown...");
                    new SessionControlTask(BrcmWifiDisplayManager.this,
                            SessionControlTask.Operation.TEARDOWN).start();

                }
            });
        } else /* Assuming the session will be torn down if in pause, play or otherwise */ {
            Log.d(TAG, "Disconnect in standard case -- invoking TEARDOWN task");
            // Runs on its own thread because stopSession is a remote call; message 5 is queued
            // TEARDOWN_TIMEOUT ms (10 s) later as the fallback, and handleTeardown removes it if
            // the SDK reports the teardown first.
            new SessionControlTask(this, SessionControlTask.Operation.TEARDOWN).start();
            Message msg = mEventHandler.obtainMessage(5);
            if (msg != null) {
                mEventHandler.sendMessageDelayed(msg, TEARDOWN_TIMEOUT);
            }
        }
    }


    /**
     * Returns true when the framework reports an active display. The connected device is rebuilt
     * from that MAC alone, mStartingState is set to RECOVERING, and message 7 is posted; otherwise
     * nothing changes.
     */
    protected boolean checkForOngoingConnection() {
        boolean hasExistingSession = false;

        mWifiDisplayStatus = reflectGetStatus();
        Log.d(TAG, "WifiDisplayStatus=" + mWifiDisplayStatus);
        String activeDisplayAddr = reflectGetDisplayAddress();
        if (activeDisplayAddr != null) {
            hasExistingSession = true;
            WifiP2pDevice device = new WifiP2pDevice();
            device.deviceAddress = activeDisplayAddr;
            setConnectedDev(device);

            mStartingState = StartupState.RECOVERING;
            mEventHandler.quickPost(7);
        }
        return hasExistingSession;
    }

    /**
     * Looks up the public getWifiDisplayStatus method at run time; any failure is logged and
     * yields null.
     */
    protected Object reflectGetStatus() {
        Object status = null;
        try {
            // this is to avoid having to compile tag WifiDisplayStatus into
            // framework
            Method getStatus = mDispMgr.getClass().getMethod("getWifiDisplayStatus");
            status = getStatus.invoke(mDispMgr);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception:", e);
        }
        return status;
    }


    /**
     * Broadcom framework does not link WifiDisplayStatus to the public API,
     * so access must be made reflectively
     */
    protected String reflectGetDisplayAddress() {
        String address = null;
        try {
            // this is to avoid having to compile tag WifiDisplayStatus into
            // framework
            Method getDisplay = mWifiDisplayStatus.getClass().getMethod("getActiveDisplay");
            Object display = getDisplay.invoke(mWifiDisplayStatus);
            if (display != null) {
                Method getAddr = display.getClass().getMethod("getDeviceAddress");
                address = (String) getAddr.invoke(display);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Exception:", e);
        }
        return address;
    }

    /**
     * Broadcom framework does not link WifiDisplayStatus to the public API,
     * so access must be made reflectively
     *
     * @return the active display state, or -1 on failure
     */
    protected int reflectGetState() {
        int state = -1;
        try {
            // this is to avoid having to compile tag WifiDisplayStatus into
            // framework
            Method getState = mWifiDisplayStatus.getClass().getMethod("getActiveDisplayState");
            // Unboxes the returned Integer; a null result throws here and is caught, leaving -1.
            state = (Integer) getState.invoke(mWifiDisplayStatus);
            Log.d(TAG, "WifiDisplayStatus ActiveDisplayState =" + state);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception:", e);
        }
        return state;
    }

    @Override
    protected void startRecovering() {

        if (isConnected()) {
            mWifiDisplayStatus = reflectGetStatus();
            Log.d(TAG, "WifiDisplayStatus=" + mWifiDisplayStatus);
            String activeDisplayAddr = reflectGetDisplayAddress();
            if (activeDisplayAddr != null) {
                WifiP2pDevice stashedDev = new WifiP2pDevice();
                stashedDev.deviceAddress = activeDisplayAddr;
                setConnectedDev(stashedDev);
                Log.d(TAG, "startRecovering: Starting recovery");

                mP2pManager.requestConnectionInfo(mChannel, new WifiP2pManager.ConnectionInfoListener() {
                    @Override
                    public void onConnectionInfoAvailable(WifiP2pInfo info) {
                        Log.d(TAG, "startRecovering: got connection info");
                        setConnectionInfo(info);
                    }
                });

                // For example, a framework state of 3 maps to PLAY, which sendRecoverEvent reports
                // as ACTIVE; -1 or 20 map to INVALID.
                int activeState = reflectGetState();
                SessionState[] states = SessionState.values();
                // an unknown or unreadable state maps to INVALID
                mSessionState = (activeState >= 0 && activeState < states.length)
                        ? states[activeState] : SessionState.INVALID;
                mStartingState = StartupState.RECOVERING;
                Log.d(TAG, "startRecovering: Try to get connected peer");
                mP2pManager.requestPeers(mChannel, new WifiP2pManager.PeerListListener() {
                    @Override
                    public void onPeersAvailable(WifiP2pDeviceList peers) {
                        Log.d(TAG, "startRecovering: Got connected peer (list)");
                        // The peer list travels as the message object of message 1 to the event
                        // handler.
                        Message msg = mEventHandler.obtainMessage(1, peers);
                        mEventHandler.sendMessage(msg);
                    }
                });

            } else {
                // Connected but with no active display: mStartingState is left unchanged and no
                // recovery event is sent.
                Log.d(TAG, "No session to recover");
            }
        } else {
            // no connection, no recovery, just do a peer discovery
            setConnectedDev(null);
            mStartingState = StartupState.NORMAL;
            discoverPeers();
            Log.d(TAG, "startRecovering: no connection, so sync'ing peer list");

        }
    }

    @Override
    protected void finishRecovering(boolean connected) {
        if (mStartingState != StartupState.NORMAL) {
            Log.d(TAG, "finishRecovering: Finished recovering");
            mStartingState = StartupState.RECOVERED;
            sendRecoverEvent(connected);
        }
    }

    private void sendRecoverEvent(boolean connected) {
        // Starts from the connected flag, but every known session state overrides it. For INVALID,
        // a live link becomes FAILED because no session is known, and a dead one stays
        // DISCONNECTED. For example, connected=false with PLAYING still reports ACTIVE.
        Status status = connected ? Status.CONNECTED : Status.DISCONNECTED;
        switch(mSessionState)
        {
        case INVALID:
            if(connected)
                status = Status.FAILED;
            break;

        case INITIALIZED:
            status = Status.INITIALIZED;
            break;

        case IDLE:
            status = Status.IDLE;
            break;

        case PLAY:
            status = Status.ACTIVE;
            break;

        case PAUSE:
            status = Status.STANDBY;
            break;

        case ESTABLISHED:
            status = Status.ESTABLISHED;
            break;

        case TEARDOWN:
            status = Status.TEARDOWN;
            break;

        case PLAYING:
            status = Status.ACTIVE;
            break;

        case PAUSING:
            status = Status.STANDBY;
            break;

        case STANDBY:
        case STANDING_BY:
            status = Status.STANDBY;
            break;

        case TEARING_DOWN:
            status = Status.TEARDOWN;
            break;
        }
        // Hands the chosen status to the base class overload that takes a Status.
        sendRecoverEvent(status);
    }

    protected void handleTeardown() {
        Log.i(TAG, "HandleTeardown Called");
        // Removes the delayed message 5 queued by disconnectInternal so the timeout fallback does
        // not fire after a real teardown.
        if (mEventHandler.hasMessages(5)) {
            mEventHandler.removeMessages(5);
        }
        super.handleTeardown();
    }

    @Override
    protected void connectionChanged(Context context, Intent intent) {

        Log.i(TAG, "WFP2P Handle connection changed Intent");

        // Stores the intent's P2P info even when the network type is not P2P.
        if (mP2pManager != null) { // null if P2P not supported or this is being torn down
            NetworkInfo netInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            WifiP2pInfo p2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
            setConnectionInfo(p2pInfo);

            // Captured before mP2pConnected is overwritten so that a repeated connect event can be
            // detected.
            boolean prevConnectionState = mP2pConnected;
            if (netInfo.getTypeName().contains("P2P")) {
                mP2pConnected = netInfo.isConnected();
                Log.d(TAG, "WFP2P Connection Changed, net=" + netInfo + " p2pinfo="
                        + mConnectionInfo);

                // Any P2P connection change cancels the pending message 9 timeout.
                if (mEventHandler.hasMessages(9)) {
                    Log.d(TAG, "Connection changed -- removing timeout from message queue");
                    mEventHandler.removeMessages(9);
                }

                // Only a repeated connected event is dropped; a repeated disconnected event is
                // still processed.
                if (prevConnectionState == mP2pConnected && mP2pConnected) {
                    // duplicate connect event
                    Log.d(TAG, "Redundent connection changed event");
                    return;
                }
                if(!mSinkEnabled)
                {
                    Log.e(TAG, "Sink should always be enabled for brcm impl!");
                    mDesiredTarget = null;
                }
                // Even with the sink disabled, a change is still handled if a connected device is
                // known.
                if (mSinkEnabled || getConnectedDev() != null) {

                    if (netInfo.isConnected()) {
                        // With no known device, message 8 is used to pick the source; with a
                        // device but no connection info the session is not started; otherwise
                        // message 2 is posted to start it.
                        if (getConnectedDev() == null) {
                            setSourceDeviceForP2pConnection(8);

                        } else if (getConnectionInfo() == null) {
                            Log.w(TAG, "No connection info - not starting session");
                            return; // skip the start session
                        }
                        else {
                            mEventHandler.quickPost(2);
                        }
                        Log.i(TAG, "WFP2P Connected, about to start session, net=" + netInfo);
                    }
                    else if (netInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                        Log.i(TAG, "WFP2P Disconnected");
                        mEventHandler.quickPost(3);
                    }
                }
            }
        }

    }

    /**
     * Lets an application request a teardown by broadcast; it posts message 13 to the event
     * handler.
     */
    private class TeardownReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            if(ACTION_TEARDOWN_SESSION.equals(intent.getAction()))
            {
                Log.i(TAG, "Received teardown event from Application");
                mEventHandler.quickPost(13);
            }
        }

    }


    /**
     * For the Broadcom framework, only need to start the session, but without
     * making calls to WFP2P.  That is, the source has already connected at this
     * point, so we only need to kick the RTSP negotiation.
     */
    protected boolean handleConnectedEvent(WifiP2pDevice dev) {
        // Only the RTSP session is started, asynchronously; the result is always reported as
        // handled.
        new StartSessionTask(this).execute(dev);
        return true;
    }

    protected boolean handleDisconnectedEvent(WifiP2pDevice dev) {
        Log.d(TAG, "handleDisconnectedEvent");

        // A disconnect counts as unexpected while a session is starting, while idle with a known
        // session (both also need a teardown task), or while a connection is starting (no session
        // to tear down). Recovery takes precedence: it is ended as disconnected. Otherwise FAILED
        // with 1 or DISCONNECTED with 0 is reported. Connected-device data is cleared in every
        // case.
        boolean unexpectedDisconnect = false;

        if (mIntention == SessionIntention.STARTING_SESSION
                || (mIntention == SessionIntention.IDLE
                && mSessionState != SessionState.INVALID)) {
            new SessionControlTask(this, SessionControlTask.Operation.TEARDOWN).start();
            unexpectedDisconnect = true;
        } else if (mIntention == SessionIntention.STARTING_CONNECTION) {
            unexpectedDisconnect = true;
        }

        if (mStartingState == StartupState.RECOVERING) {
            // recovery attempt has finished, disconnect while recovering ==
            // session bound to wfp2p not intact
            finishRecovering(false);
        }
        else if (unexpectedDisconnect) {
            sendStatusUpdates(dev, Status.FAILED, 1);
        }
        else {
            sendStatusUpdates(dev, Status.DISCONNECTED, 0);
        }

        clearConnectedDeviceData();

        return true;
    }


    /**
     * Handle custom events, currently just MSG_SESSION_MGR_BOUND
     */
    protected boolean handleCustomEvents(Message msg)  {
        // Returns true for MSG_SESSION_MGR_BOUND and false for every other message, which leaves
        // them to other handlers.
        switch (msg.what) {
            case MSG_SESSION_MGR_BOUND: {
                // Only compared with -1, the value that marks a failed session manager creation; a
                // bound manager with a live link triggers a check for a session to recover.
                int rstpPort = msg.arg1;
                if (rstpPort == -1) {
                    //exception occurred creating session manager
                    return true;
                }
                if (isConnected()) {
                    checkForOngoingConnection();
                }
            }
            return true;
        }
        return false;
    }
}
