/*
 * Starts a Wi-Fi Display session with one peer off the UI thread. doInBackground checks the peer's
 * display info, the manager's local device and connection info, and the peer's IP, then publishes
 * STARTING and asks the session manager to start. Each outcome is sent through publishProgress as
 * a pair (status ordinal, error code), and onProgressUpdate turns that pair back into a call to
 * the manager's onStatusChange on the UI thread. Cancellation reports FAILED and stops the
 * session, and a negative result makes onPostExecute report failure and call handleTeardown.
 */
package com.amazon.whisperplay.cds.brcm.manager;

import android.net.wifi.p2p.WifiP2pDevice;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.whisperplay.cds.common.manager.WifiDisplayConnectionProgressListener;
import com.amazon.whisperplay.cds.common.util.P2pWfdDeviceInfo;
import com.elberen.wfd.WfdSource;

public class StartSessionTask extends AsyncTask<WifiP2pDevice, Integer, Integer> {
    private static final String TAG = "StartSessionTask";
    /**
     * Set in doInBackground from the first execute argument and read later by the UI-thread
     * callbacks to name the peer in every status report.
     */
    private WifiP2pDevice mPeerDevice;
    private BrcmWifiDisplayManager mMgr;

    public StartSessionTask(BrcmWifiDisplayManager mgr) {
        mMgr = mgr;
    }

    @Override
    protected Integer doInBackground(WifiP2pDevice... params) {
        Log.d(TAG, "StartSessionTask: doInBackground called");
        // Attempting to connect to device
        mPeerDevice = params[0];

        P2pWfdDeviceInfo devInfo = P2pWfdDeviceInfo.getWfdInfoFor(mPeerDevice);
        // Peer has no Wi-Fi Display information
        if (devInfo.getDeviceType() == P2pWfdDeviceInfo.DEVICE_TYPE_NONE) {
            // Progress values are always packed as [status ordinal, error code], and
            // onProgressUpdate depends on this order and on both slots being present.
            publishProgress(WifiDisplayConnectionProgressListener.Status.FAILED.ordinal(),
                    BrcmWifiDisplayManager.FAILED_ERROR_INVALID_DEVICE);

            return 0;
        }

        if (mMgr.getLocalWfdDevice() == null) {
            publishProgress(WifiDisplayConnectionProgressListener.Status.FAILED.ordinal(),
                    BrcmWifiDisplayManager.FAILED_ERROR_NO_LOCAL_DEVICE);
            return 0;
        }

        // Only a RemoteException from the sink sets sessionID below 0, so that onPostExecute
        // reports FAILED (10101) and tears the session down; the other failures show up through
        // the progress codes.
        Integer sessionID = 0;
        try {

            Log.d(TAG, "StartSessionTask- doInBackground- starting Session");

            if (mMgr.getConnectionInfo() == null) {
                Log.e(TAG, "StartSessionTask- doInBackground: Cannot start session " +
                        "because wifiP2pInfo is null");
                publishProgress(WifiDisplayConnectionProgressListener.Status.FAILED.ordinal(),
                        BrcmWifiDisplayManager.FAILED_ERROR_MISSING_CONNECTION_INFO);
                return sessionID;
            }

            WfdSource peer = BrcmWifiDisplayManager.convertToWfdDevice(mPeerDevice,
                mMgr.getConnectionInfo(), true);

            if (peer.ip == null) {
                Log.e(TAG, "StartSessionTask- doInBackground: ipaddress null pop up");
                publishProgress(WifiDisplayConnectionProgressListener.Status.FAILED.ordinal(),
                        BrcmWifiDisplayManager.FAILED_ERROR_SINK_MISSING_IP);

                return sessionID;
            }

            // Published before startSession so listeners see STARTING first; the 0 fills the code
            // slot because onProgressUpdate always reads status[1].
            publishProgress(WifiDisplayConnectionProgressListener.Status.STARTING.ordinal(), 0);
            // If this returns without throwing, sessionID stays 0 and onPostExecute only logs
            // success.
            mMgr.getSessionMgr().startSession(peer);


        } catch (RemoteException e) {
            Log.e(TAG, "Remote exception", e);
            sessionID = -1;
        }
        return sessionID;
    }

    @Override
    protected void onProgressUpdate(Integer... status) {
        // status[0] indexes values(), so it must be an ordinal of this same enum; a value out of
        // range would throw here.
        mMgr.onStatusChange(mPeerDevice, WifiDisplayConnectionProgressListener.Status.values()[status[0]], status[1]);
    }

    @Override
    protected void onCancelled(Integer sessionId) {
        try {
            // Failure is reported before stopSession, so the listener hears about the cancel even
            // when stopping throws a RemoteException.
            mMgr.onStatusChange(mPeerDevice, WifiDisplayConnectionProgressListener.Status.FAILED,
                    BrcmWifiDisplayManager.FAILED_ERROR_CANCELED);
            mMgr.getSessionMgr().stopSession();
        } catch (RemoteException e) {
            Log.e(TAG, "qc exception", e);
        }
    }

    @Override
    protected void onPreExecute() {
        Log.d(TAG, "StartSessionTask- onPreExecute() called");
    }

    @Override
    protected void onPostExecute(Integer sessionId) {
        // With the -1 set on a RemoteException, the reported code is
        // FAILED_ERROR_SESSION_ERR_START + 1, because subtracting a negative id adds its size.
        if (sessionId < 0) {
            Log.e(TAG, "StartSessionTask: onPostExecute- sessionId < 0" +
                    ", Failed to start session with error: " + sessionId);

            mMgr.onStatusChange(
                    mPeerDevice, WifiDisplayConnectionProgressListener.Status.FAILED,
                    BrcmWifiDisplayManager.FAILED_ERROR_SESSION_ERR_START -
                    sessionId);

            // Teardown follows the FAILED report, so listeners learn of the failure before the
            // session state is cleared.
            mMgr.handleTeardown();
        } else {
            Log.i(TAG, "StartSessionTask: completed successfully.");
        }
    }
}
