package com.amazon.whisperplay.cds.brcm.manager;

import android.os.RemoteException;
import android.util.Log;

/**
 * <p>
 * This task is responsible for running calls to the sink session manager
 * on a separate thread.
 * </p><p>
 * Currently only TEARDOWN and END_SESSION are acted on.
 * </p>
 *
 */
public class SessionControlTask
extends Thread {

    private static final String TAG = "SessionControlTask";

    public static enum Operation {
        PLAY, PAUSE, STANDBY, START_UIBC, STOP_UIBC, TEARDOWN, END_SESSION
    }

    private BrcmWifiDisplayManager mBrcmWFDManager;
    private Operation mOp;

    public SessionControlTask(BrcmWifiDisplayManager cm, Operation op) {
        this.mBrcmWFDManager = cm;
        this.mOp = op;
    }
    
    /**
     * This runs on its own thread. It does nothing if the manager has no session manager yet, for
     * example before initialize.
     */
    public void run() {
        BrcmSinkManager sessMgr = mBrcmWFDManager.getSessionMgr();
        if (sessMgr == null) {
            Log.i(TAG, "Not yet initialized");
            return;
        }
        Log.d(TAG, "Session Control Operation- do in background started");

        // Only TEARDOWN and END_SESSION do any work; the other operations end without effect.
        switch (mOp) {
            
            case TEARDOWN:
            case END_SESSION:
                try {
                    Log.i(TAG, "Control Operation- teardown()");
                    sessMgr.stopSession();
                    Log.d(TAG, "After teardown");
                }
                catch (RemoteException e) {
                    Log.e(TAG, "Remote exception", e);
                }
                break;
        }
    }
}
