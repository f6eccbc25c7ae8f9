package com.amazon.whisperlink.services.android;

import android.app.Service;
import android.util.Log;

import com.amazon.whisperlink.services.WPProcessor;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.thrift.TMultiplexedProcessor;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

/**
 * Stand-in for the platform's core service, which can't be had here. Its creation stands for the
 * core binding to it: it calls setUp(), then serves the processors from getProcessors() over
 * Thrift (binary protocol, multiplexed by service id) on the loopback address, at the port that
 * the system property whisperlink.port gives (default 4555). Its destruction stops serving and
 * calls tearDown().
 */
public abstract class DefaultAndroidWhisperPlayService extends Service {
    private static final String TAG = "DefaultAndroidWhisperPlayService";

    private TServer mServer;

    protected abstract WPProcessor[] getProcessors();

    protected void setUp() {
    }

    protected void tearDown() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setUp();
        TMultiplexedProcessor processor = new TMultiplexedProcessor();
        for (WPProcessor p : getProcessors()) {
            processor.registerProcessor(p.getServiceId(), p.createProcessor());
        }
        int port = Integer.getInteger("whisperlink.port", 4555);
        try {
            TServerSocket socket = new TServerSocket(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            mServer = new TThreadPoolServer(new TThreadPoolServer.Args(socket).processor(processor));
        } catch (TTransportException e) {
            Log.e(TAG, "Cannot serve on port " + port, e);
            return;
        }
        final TServer server = mServer;
        new Thread(server::serve, "WPServer").start();
        // Serving has begun before onCreate returns, so a stop() from onDestroy is never undone.
        while (!server.isServing()) {
            Thread.yield();
        }
        Log.d(TAG, "Serving on port " + port);
    }

    @Override
    public void onDestroy() {
        if (mServer != null) {
            mServer.stop();
            mServer = null;
        }
        tearDown();
        super.onDestroy();
    }
}
