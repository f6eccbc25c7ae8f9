/*
 * Connects to a remote Wi-Fi Display sink service by binding to its intent action, then starts and
 * stops sessions with a given source through that sink. The constructor starts the bind at once.
 * When the connection arrives, the callback initializes the sink, registers a listener, wakes any
 * waiting callers and posts a bound message to the event handler. Session calls block until the
 * sink is available. cleanup stops the session, deinitializes the sink and unbinds, while the
 * listener relays the sink's state changes and events to the action listener.
 */
package com.amazon.whisperplay.cds.brcm.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.whisperplay.cds.common.manager.CDSWifiDisplayManager;
import com.elberen.wfd.IWfdListener;
import com.elberen.wfd.IWfdSink;
import com.elberen.wfd.WfdEvent;
import com.elberen.wfd.WfdSource;

public class BrcmSinkManager {
    private static final String TAG = "BrcmSinkManager";
    private static final String WFD_SINK_SERVICE = "com.elberen.wfd.WfdSink";
    private BrcmWifiDisplayManager.WfdActionListener mActionListener;
    private ServiceConnection mConnection;
    private Context mContext;
    private CDSWifiDisplayManager.ManagerEventHandler mEventHandler;
    private WfdListener mListener;
    private int mSessionId;
    /**
     * Set by onServiceConnected and cleared on disconnect or unbind. Every read and write happens
     * while holding this object's monitor, which is also the monitor getSink waits on.
     */
    private IWfdSink mWfdSink;

    public BrcmSinkManager(Context context, CDSWifiDisplayManager.ManagerEventHandler eventHandler,
            BrcmWifiDisplayManager.WfdActionListener listener) {
        // Created before the connection so that onServiceConnected can register it with the sink.
        this.mListener = new WfdListener();
        this.mConnection = new ServiceConnection() { 

            
            public void onServiceConnected(ComponentName className, IBinder service) {
                Log.d(TAG, "onServiceConnected com.elberen.wfd.WfdSink");
                // Init and listener registration happen under the monitor, so a thread blocked in
                // getSink only gets the sink after both have been attempted.
                synchronized (BrcmSinkManager.this) {
                    mWfdSink = IWfdSink.Stub.asInterface(service);
                    try {
                        mWfdSink.init();
                        mWfdSink.addListener(mListener);
                    } catch (RemoteException e) {
                        Log.e(TAG, "Service interaction failed", e);
                    }
                    // Wakes every thread waiting in getSink, even if init or addListener threw.
                    BrcmSinkManager.this.notifyAll();
                }
                // Posted only after the monitor has been released.
                if (mEventHandler != null) {
                    mEventHandler.quickPost(BrcmWifiDisplayManager.MSG_SESSION_MGR_BOUND);
                }
            }

            
            public void onServiceDisconnected(ComponentName className) {
                Log.d(TAG, "onServiceDisconnected from com.elberen.wfd.WfdSink");
                if (mEventHandler != null) {
                    // Posts the same message code with an extra -1 argument, which separates it
                    // from the post without an argument in onServiceConnected.
                    mEventHandler.quickPost(BrcmWifiDisplayManager.MSG_SESSION_MGR_BOUND, -1);
                }
                synchronized (BrcmSinkManager.this) {
                    mWfdSink = null;
                }
            }
        };
        this.mContext = context;
        this.mEventHandler = eventHandler;
        this.mActionListener = listener;
        bindService();
    }

    private void bindService() {
        Intent serviceIntent = new Intent(WFD_SINK_SERVICE);
        // Binding also starts the sink service when it is not running.
        this.mContext.bindService(serviceIntent, this.mConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "bindService com.elberen.wfd.WfdSink");
    }

    // Waits for the service connection to deliver the sink if it is not bound yet.
    private synchronized IWfdSink getSink() {
        if (this.mWfdSink == null) {
            try {
                // wait releases the monitor so onServiceConnected can enter and call notifyAll.
                // The wait happens only once, so after an interrupt this method can return null.
                wait();
            } catch (InterruptedException e) {
                Log.i(TAG, "Interrupted Wait while getting wfd sink instance");
            }
        }
        return this.mWfdSink;
    }

    private synchronized void unbindService() {
        Log.d(TAG, "unbindService");
        try {
            // The monitor is reentrant, so this nested getSink call does not block on itself.
            // deinit runs before unbinding, while the binding still exists.
            getSink().deinit();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to deinit");
        }
        this.mContext.unbindService(this.mConnection);
        // Cleared here as well, because Android does not call onServiceDisconnected for an unbind
        // the client starts itself.
        this.mWfdSink = null;
    }

    public void stopSession() throws RemoteException {
        Log.d(TAG, "stopSession");
        // Blocks until the sink is bound. A failure of the remote call reaches the caller as a
        // RemoteException.
        getSink().stopSession();
    }

    public void startSession(WfdSource wfdDevice) throws RemoteException {
        Log.d(TAG, "startSession");
        getSink().startSession(wfdDevice);
    }

    
    /**
     * Runs only while a sink is bound; the session is stopped before deinit and unbind, and the
     * unbind happens even when stopSession throws a RemoteException.
     */
    public synchronized void cleanup() {
        if (this.mWfdSink != null) {
            try {
                stopSession();
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to stop sesssion");
            }
            unbindService();
        }
    }

    /**
     * Binder stub passed to the sink through addListener. Its callbacks arrive on binder threads
     * and forward state changes, tagged with mSessionId, and events to the action listener. They
     * are dropped when no action listener was given.
     */
    private class WfdListener extends IWfdListener.Stub {
        
        public void onStateChanged(int from, int to) {
            Log.d(TAG, String.format("client onStateChanged %d -> %d", from, to));
            if (mActionListener != null) {
                mActionListener.onStateUpdate(from, to, mSessionId);
            }
        }

        
        public void onEvent(WfdEvent event, Bundle b) {
            Log.d(TAG, "client onEvent " + event.type + " mActionListener " + mActionListener);
            if (mActionListener != null) {
                mActionListener.onEvent(event, b);
            }
        }
    }
}
