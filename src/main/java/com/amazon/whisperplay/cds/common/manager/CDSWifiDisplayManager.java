/*
 * Holds the Wi-Fi P2P state of a Wi-Fi Display sink and turns P2P and session events into status
 * callbacks for registered listeners. initialize must run first, because it creates the
 * main-looper handler, the P2P channel and a broadcast receiver that hands connection changes to
 * the subclass's connectionChanged. Subclasses and P2P callbacks post numbered messages to the
 * handler, so handleMessage runs them one at a time on the main thread. It updates mIntention and
 * calls the abstract hooks, and codes it doesn't know go to handleCustomEvents. The connected
 * device and connection info are read and written under the instance lock.
 */
package com.amazon.whisperplay.cds.common.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.amazon.whisperplay.cds.common.manager.WifiDisplayConnectionProgressListener.Status;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Wi-Fi P2P side of a Wi-Fi Display sink and its event loop. Subclasses drive the sink's
 * session; events reach them through the handler's messages on the main looper.
 */
public abstract class CDSWifiDisplayManager {
    private static final String TAG = "CDSWifiDisplayManager";

    /** What the manager is trying to do. */
    public enum SessionIntention {
        /**
         * This class moves it to DISCOVERING in discoverPeers, STARTING_SESSION on a connection
         * message, STOPPING in handleTeardown and back to IDLE in clearConnectedDeviceData.
         */
        IDLE, DISCOVERING, STARTING_CONNECTION, STARTING_SESSION, STOPPING
    }

    /** Whether a session that was running at start is being recovered. */
    public enum StartupState {
        /**
         * Only mStartingState holds this, and nothing in this class changes it, so moving between
         * the states is up to subclasses.
         */
        NORMAL, RECOVERING, RECOVERED
    }

    /**
     * Binds to the main looper whatever thread builds it, so messages posted from any thread are
     * handled one at a time on the main thread, in posting order.
     */
    public class ManagerEventHandler extends Handler {
        ManagerEventHandler() {
            super(Looper.getMainLooper());
        }

        /**
         * No quickPost form sets obj, so a code 1 posted through one always finds no peer list and
         * finishes the recovery as failed.
         */
        public void quickPost(int what) {
            sendMessage(obtainMessage(what));
        }

        public void quickPost(int what, int arg1) {
            sendMessage(obtainMessage(what, arg1, 0));
        }

        public void quickPost(int what, int arg1, int arg2) {
            sendMessage(obtainMessage(what, arg1, arg2));
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // the peer list of a recovery
                    // The peer list is searched by the stashed device's MAC. A hit replaces the
                    // stashed record with the fresh one. Any miss, including no stashed device or
                    // no list, reports the recovery as failed.
                    WifiP2pDevice found = null;
                    WifiP2pDevice stashed = getConnectedDev();
                    if (stashed != null && msg.obj != null) {
                        found = ((WifiP2pDeviceList) msg.obj).get(stashed.deviceAddress);
                    }
                    if (found != null) {
                        setConnectedDev(found);
                    }
                    finishRecovering(found != null);
                    break;
                case 2:
                case 8: // the source is connected
                    // Listeners hear CONNECTED before handleConnectedEvent runs, so CONNECTED
                    // comes ahead of any status the subclass sends while starting the session.
                    mIntention = SessionIntention.STARTING_SESSION;
                    sendStatusUpdates(getConnectedDev(), Status.CONNECTED, 0);
                    handleConnectedEvent(getConnectedDev());
                    break;
                case 3: // the P2P link is lost
                    handleDisconnectedEvent(getConnectedDev());
                    break;
                case 4: // a status: arg1 its ordinal, arg2 the extra code
                    // arg1 indexes Status.values(), so it must be an ordinal from 0 to 9. For
                    // example, arg1 9 with arg2 1 gives FAILED with extra 1.
                    sendStatusUpdates(getConnectedDev(), Status.values()[msg.arg1], msg.arg2);
                    break;
                case 5: // the RTSP teardown timed out
                    handleTeardown();
                    break;
                case 7:
                    startRecovering();
                    break;
                case 13: // the application asked for a teardown
                    disconnectInternal();
                    break;
                default:
                    // Codes 6, 9 to 12 and any others go to the subclass, and its boolean result
                    // is ignored here.
                    handleCustomEvents(msg);
                    break;
            }
        }
    }

    protected Context mContext;
    protected ManagerEventHandler mEventHandler;
    protected WifiP2pManager mP2pManager;
    protected WifiP2pManager.Channel mChannel;
    protected SessionIntention mIntention = SessionIntention.IDLE;
    protected StartupState mStartingState = StartupState.NORMAL;
    /**
     * The accessors below read and write this under the instance lock, but subclasses can reach
     * the protected field directly.
     */
    protected WifiP2pInfo mConnectionInfo;
    protected boolean mP2pConnected;
    protected WifiP2pDevice mDiscoveryTarget;
    protected WifiP2pDevice mDesiredTarget;

    /**
     * Copy-on-write, so addListener can run on any thread while a broadcast iterates. A listener
     * added during a broadcast misses that broadcast, and a listener added twice hears every event
     * twice.
     */
    private final List<WifiDisplayConnectionProgressListener> mListeners =
            new CopyOnWriteArrayList<WifiDisplayConnectionProgressListener>();
    /**
     * Reached only through the synchronized accessors and clearConnectedDeviceData.
     */
    private WifiP2pDevice mConnectedDev;
    private WifiP2pDevice mLocalDevice;
    private BroadcastReceiver mP2pReceiver;

    public void addListener(WifiDisplayConnectionProgressListener listener) {
        mListeners.add(listener);
    }

    /**
     * Creates the handler, channel and receiver that every other method relies on, so it has to
     * come first.
     */
    public synchronized void initialize(Context context, int maxNegotiationEvents) {
        mContext = context;
        mEventHandler = new ManagerEventHandler();
        mP2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // Channel callbacks, like the handler's messages, run on the main looper.
        mChannel = mP2pManager.initialize(context, Looper.getMainLooper(), null);

        mP2pReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only two actions are registered, so anything that isn't a connection change is a
                // this-device change carrying the local WifiP2pDevice.
                if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(intent.getAction())) {
                    connectionChanged(context, intent);
                } else {
                    mLocalDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                }
            }
        };
        IntentFilter filter = new IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        mContext.registerReceiver(mP2pReceiver, filter);
    }

    /** Unregisters the P2P receiver; mContext stays set for the subclass's own cleanup. */
    public synchronized void cleanup() {
        // The null check and reset make a second cleanup do nothing.
        if (mP2pReceiver != null) {
            mContext.unregisterReceiver(mP2pReceiver);
            mP2pReceiver = null;
        }
    }

    /**
     * Finds the source in the P2P group (the owner when this device is a client, the client when
     * it owns the group), keeps it as the connected device, then posts msg.
     */
    protected void setSourceDeviceForP2pConnection(final int msg) {
        // The answer comes back later on the channel's looper. msg is posted only after the source
        // has been stored, and nothing is posted when there is no group.
        mP2pManager.requestGroupInfo(mChannel, new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                if (group == null) {
                    Log.w(TAG, "No P2P group - no source");
                    return;
                }
                // As a client, the owner is the source. As the owner, the first client is taken,
                // or null if none has joined, and msg is still posted with that null.
                WifiP2pDevice source = group.getOwner();
                if (group.isGroupOwner()) {
                    source = group.getClientList().isEmpty()
                            ? null : group.getClientList().iterator().next();
                }
                Log.d(TAG, "Source device: " + source);
                setConnectedDev(source);
                mEventHandler.quickPost(msg);
            }
        });
    }

    /** The WFD session is over: TEARDOWN to the listeners, and the P2P group is removed. */
    protected void handleTeardown() {
        // STOPPING is set before listeners hear TEARDOWN. The outcome of removing the group is
        // only logged.
        mIntention = SessionIntention.STOPPING;
        sendStatusUpdates(getConnectedDev(), Status.TEARDOWN, 0);
        mP2pManager.removeGroup(mChannel, new LoggingActionListener("removeGroup"));
    }

    protected void discoverPeers() {
        // The intention changes at once, before the request's result arrives, and that result is
        // only logged.
        mIntention = SessionIntention.DISCOVERING;
        mP2pManager.discoverPeers(mChannel, new LoggingActionListener("discoverPeers"));
    }

    /**
     * Nothing in this class sets mP2pConnected, so this reports whatever a subclass stored.
     */
    public boolean isConnected() {
        return mP2pConnected;
    }

    public synchronized WifiP2pDevice getConnectedDev() {
        return mConnectedDev;
    }

    public synchronized void setConnectedDev(WifiP2pDevice dev) {
        mConnectedDev = dev;
    }

    public synchronized WifiP2pInfo getConnectionInfo() {
        return mConnectionInfo;
    }

    public synchronized void setConnectionInfo(WifiP2pInfo info) {
        mConnectionInfo = info;
    }

    /** This device, as the last WIFI_P2P_THIS_DEVICE_CHANGED_ACTION gave it; null before one. */
    public WifiP2pDevice getLocalWfdDevice() {
        return mLocalDevice;
    }

    /**
     * Clears the device, the info and the intention together under one lock, and leaves
     * mStartingState and the local device as they are.
     */
    protected synchronized void clearConnectedDeviceData() {
        mConnectedDev = null;
        mConnectionInfo = null;
        mIntention = SessionIntention.IDLE;
    }

    /**
     * Calls listeners in the order they were added, on the caller's thread. A listener that throws
     * stops the ones after it.
     */
    protected void sendStatusUpdates(WifiP2pDevice dev, Status status, int extra) {
        for (WifiDisplayConnectionProgressListener listener : mListeners) {
            listener.onStatusChange(dev, status, extra);
        }
    }

    /**
     * getConnectedDev is read again for each listener, so each one gets whatever is stored at its
     * turn.
     */
    protected void sendRecoverEvent(Status status) {
        for (WifiDisplayConnectionProgressListener listener : mListeners) {
            listener.onRecover(getConnectedDev(), status);
        }
    }

    /**
     * Forwards on the caller's thread, not through the handler, so the status can arrive ahead of
     * queued messages.
     */
    public void onStatusChange(WifiP2pDevice dev, Status status, int extra) {
        sendStatusUpdates(dev, status, extra);
    }

    /** dt: 0 source, 1 primary sink, 2 secondary sink, 3 source or primary sink. */
    public void setLocalDeviceType(boolean sinkInProgress, int dt) {
        Log.d(TAG, "Local device type " + dt + ", sink in progress " + sinkInProgress);
    }

    public abstract void pauseSession();

    public abstract void resumeSession();

    protected abstract void startRecovering();

    protected abstract void finishRecovering(boolean connected);

    /**
     * Called on the main thread for every connection-change broadcast, including the sticky one
     * delivered when the receiver is registered.
     */
    protected abstract void connectionChanged(Context context, Intent intent);

    protected abstract boolean handleConnectedEvent(WifiP2pDevice dev);

    protected abstract boolean handleDisconnectedEvent(WifiP2pDevice dev);

    protected abstract boolean handleCustomEvents(Message msg);

    protected abstract void disconnectInternal();

    /**
     * Used for P2P requests whose outcome only needs logging. reason is the platform's P2P failure
     * code.
     */
    private static class LoggingActionListener implements WifiP2pManager.ActionListener {
        private final String mAction;

        LoggingActionListener(String action) {
            mAction = action;
        }

        @Override
        public void onSuccess() {
            Log.d(TAG, mAction + " succeeded");
        }

        @Override
        public void onFailure(int reason) {
            Log.w(TAG, mAction + " failed: " + reason);
        }
    }
}
