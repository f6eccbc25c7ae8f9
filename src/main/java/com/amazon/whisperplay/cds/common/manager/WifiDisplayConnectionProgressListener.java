/*
 * Declares the callbacks that report each session status and each recovery result, with Status as
 * their shared vocabulary.
 */
package com.amazon.whisperplay.cds.common.manager;

import android.net.wifi.p2p.WifiP2pDevice;

/**
 * Told of the progress of a Wi-Fi Display session. Statuses also travel as their ordinals, so the
 * order of Status is fixed.
 */
public interface WifiDisplayConnectionProgressListener {

    /**
     * The manager's handler maps an arg1 back to a Status by index, so 7 becomes TEARDOWN.
     */
    enum Status {
        CONNECTED,
        STARTING,
        INITIALIZED,
        ESTABLISHED,
        ACTIVE,
        STANDBY,
        IDLE,
        TEARDOWN,
        DISCONNECTED,
        FAILED
    }

    /** extra is a failure or reason code, 0 when there is none. */
    void onStatusChange(WifiP2pDevice dev, Status status, int extra);

    /** A session that was running when the manager started has been recovered with this status. */
    void onRecover(WifiP2pDevice dev, Status status);
}
