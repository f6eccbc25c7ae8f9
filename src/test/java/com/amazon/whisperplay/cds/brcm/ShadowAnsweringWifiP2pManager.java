/*
 * Extends Robolectric's P2P shadow so the manager's requests complete in tests. Each answer is
 * posted to the main looper, so the caller returns before its listener fires, as on a device.
 * Tests read the call counts and the captured channel, and set the peer list and the cancel
 * outcome. Both are captured when a request is made, so changing them afterwards doesn't alter a
 * pending answer.
 */
package com.amazon.whisperplay.cds.brcm;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Host part: counts removeGroup and answers discoverPeers, requestPeers and cancelConnect (which Robolectric leaves
 * throwing) on the main looper, from what the example or a test set.
 */
@Implements(WifiP2pManager.class)
public class ShadowAnsweringWifiP2pManager extends ShadowWifiP2pManager {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private WifiP2pDeviceList mPeers = new WifiP2pDeviceList();
    /**
     * Defaults to -1, so cancelConnect succeeds unless a test sets a reason.
     */
    private int mCancelFailure = -1;
    private int mDiscoverCalls;
    private int mRemoveGroupCalls;
    private WifiP2pManager.Channel mChannel;

    /** The channel the manager was given, which Robolectric's answers are keyed by. */
    public WifiP2pManager.Channel getChannel() {
        return mChannel;
    }

    public void setPeers(WifiP2pDeviceList peers) {
        mPeers = peers;
    }

    /** Makes cancelConnect fail with this reason; -1 lets it succeed. */
    public void setCancelConnectFailure(int reason) {
        mCancelFailure = reason;
    }

    public int getDiscoverCalls() {
        return mDiscoverCalls;
    }

    public int getRemoveGroupCalls() {
        return mRemoveGroupCalls;
    }

    @Implementation
    @Override
    protected void removeGroup(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
        mRemoveGroupCalls++;
        // Still defers to Robolectric, so its own answer reaches the listener.
        super.removeGroup(c, l);
    }

    @Implementation
    @Override
    protected WifiP2pManager.Channel initialize(Context context, Looper looper,
            WifiP2pManager.ChannelListener listener) {
        // Kept so tests can key Robolectric's answers to the channel the manager really uses.
        mChannel = super.initialize(context, looper, listener);
        return mChannel;
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel c, final WifiP2pManager.ActionListener l) {
        mDiscoverCalls++;
        // Discovery always succeeds. No peers-changed broadcast follows, so peers arrive only
        // through requestPeers.
        mHandler.post(() -> l.onSuccess());
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel c, final WifiP2pManager.PeerListListener l) {
        // Captured now, so a setPeers after this call doesn't change this answer.
        final WifiP2pDeviceList peers = mPeers;
        mHandler.post(() -> l.onPeersAvailable(peers));
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel c, final WifiP2pManager.ActionListener l) {
        // Captured now for the same reason, so setCancelConnectFailure affects only later calls.
        final int failure = mCancelFailure;
        mHandler.post(() -> {
            if (failure < 0) {
                l.onSuccess();
            } else {
                l.onFailure(failure);
            }
        });
    }
}
