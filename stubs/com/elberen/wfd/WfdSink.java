package com.elberen.wfd;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the device's Wi-Fi Display sink service (intent com.elberen.wfd.WfdSink), a device
 * program that runs the RTSP exchange with the source and plays the stream; it is not rebuilt
 * here. startSession opens a TCP connection to the source's RTSP port and reports
 * WFD_EVENT_RTSP_CONNECT once connected; stopSession closes it and reports WFD_EVENT_MSG_TEARDOWN.
 * sendEvent plays the source's part for the example and the tests.
 */
public class WfdSink extends Service {
    private static final String TAG = "WfdSink";

    private final List<IWfdListener> mListeners = new CopyOnWriteArrayList<IWfdListener>();
    private Socket mRtsp;

    private final IWfdSink.Stub mBinder = new IWfdSink.Stub() {
        public void init() {
            Log.d(TAG, "init");
        }

        public void deinit() {
            Log.d(TAG, "deinit");
            mListeners.clear();
        }

        public void addListener(IWfdListener listener) {
            mListeners.add(listener);
        }

        public void startSession(final WfdSource source) {
            Log.i(TAG, "startSession " + source.mac + " " + source.name + " " + source.ip + ":"
                    + source.rtspPort + " hdcp=" + source.hdcpOn + " idr=" + source.idrInterval
                    + " drop=" + source.dropCorruptFrames);
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Socket rtsp = new Socket(source.ip, source.rtspPort);
                        synchronized (WfdSink.this) {
                            mRtsp = rtsp;
                        }
                        sendEvent(event(WfdEvent.WFD_EVENT_RTSP_CONNECT));
                    } catch (IOException e) {
                        Log.e(TAG, "RTSP connection failed", e);
                    }
                }
            }, "WfdSinkRtsp").start();
        }

        public void stopSession() {
            Socket rtsp;
            synchronized (WfdSink.this) {
                rtsp = mRtsp;
                mRtsp = null;
            }
            if (rtsp != null) {
                try {
                    rtsp.close();
                } catch (IOException e) {
                    Log.w(TAG, "close", e);
                }
                sendEvent(event(WfdEvent.WFD_EVENT_MSG_TEARDOWN));
            }
        }
    };

    /** An event of this type, as the sink reports it. */
    public static WfdEvent event(int type) {
        WfdEvent event = new WfdEvent();
        event.type = type;
        return event;
    }

    /** Delivers an event to every listener, as the sink does when the source acts. */
    public void sendEvent(WfdEvent event) {
        for (IWfdListener listener : mListeners) {
            try {
                listener.onEvent(event, null);
            } catch (RemoteException e) {
                Log.e(TAG, "onEvent failed", e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
