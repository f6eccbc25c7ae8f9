/*
 * Wraps a peer's WifiP2pWfdInfo to answer its control port and device type, and falls back to
 * fixed values when the peer carries no Wi-Fi Display information.
 */
package com.amazon.whisperplay.cds.common.util;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pWfdInfo;

/**
 * A Wi-Fi P2P peer's Wi-Fi Display information.
 */
public class P2pWfdDeviceInfo {
    /** The WFD device type of a peer that has no Wi-Fi Display information. */
    public static final int DEVICE_TYPE_NONE = 4;
    /** The RTSP port that Wi-Fi Display uses when a peer gives none. */
    public static final int DEFAULT_CONTROL_PORT = 7236;

    private final WifiP2pWfdInfo mWfdInfo;

    private P2pWfdDeviceInfo(WifiP2pWfdInfo wfdInfo) {
        mWfdInfo = wfdInfo;
    }

    /**
     * Reads device.wfdInfo immediately, so device must not be null, and reassigning that field
     * later doesn't affect this wrapper.
     */
    public static P2pWfdDeviceInfo getWfdInfoFor(WifiP2pDevice device) {
        return new P2pWfdDeviceInfo(device.wfdInfo);
    }

    /** The peer's RTSP control port. */
    public int getSessionMgmtCtrlPort() {
        return mWfdInfo != null ? mWfdInfo.getControlPort() : DEFAULT_CONTROL_PORT;
    }

    /**
     * 0 source, 1 primary sink, 2 secondary sink, 3 source or primary sink; DEVICE_TYPE_NONE when
     * the peer has no Wi-Fi Display information.
     */
    public int getDeviceType() {
        // Callers compare against DEVICE_TYPE_NONE to tell a peer without Wi-Fi Display
        // information from a real type.
        return mWfdInfo != null ? mWfdInfo.getDeviceType() : DEVICE_TYPE_NONE;
    }
}
