/*
 * Checks that the sink and listener AIDL interfaces carry calls and arguments through a Parcel
 * intact. remote() wraps a stub in a plain Binder whose onTransact forwards to the stub's
 * transact, so asInterface finds no local interface and returns a Proxy. Each call then writes its
 * arguments to a Parcel, and the stub reads them back and runs its method, which appends to calls.
 * The tests compare calls with what was sent, in order.
 */
package com.elberen.wfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WfdBinderTest {
    /**
     * What the stubs received, in call order. JUnit creates a new instance per test, so each test
     * starts with an empty list.
     */
    private final List<Object> calls = new ArrayList<Object>();

    /** The stub as another process sees it: no local interface, so asInterface gives a Proxy. */
    private static IBinder remote(final IBinder stub) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                // Passes the raw transaction on; the stub's own onTransact unmarshals it and calls
                // the method.
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    /**
     * onEvent adds two entries, the event and then the extras; onStateChanged adds one, written as
     * old->new.
     */
    private final IWfdListener.Stub listener = new IWfdListener.Stub() {
        public void onEvent(WfdEvent event, Bundle extras) {
            calls.add(event);
            calls.add(extras);
        }

        public void onStateChanged(int oldState, int newState) {
            calls.add(oldState + "->" + newState);
        }
    };

    @Test
    public void listenerCallsCrossIntact() throws Exception {
        IWfdListener proxy = IWfdListener.Stub.asInterface(remote(listener));
        // A different object shows that calls go through the Proxy and the Parcel rather than
        // straight to the stub.
        assertNotSame(listener, proxy);
        WfdEvent event = new WfdEvent();
        event.type = WfdEvent.WFD_EVENT_MSG_PLAY;
        event.video_width = 1920;
        event.audio_format = WfdEvent.WFD_AUDIO_FORMAT_AAC;
        Bundle extras = new Bundle();
        extras.putString("session", "7");
        proxy.onEvent(event, extras);
        proxy.onStateChanged(2, 3);

        // The event arrives as a new object read from the Parcel; its fields are compared with
        // those set above.
        WfdEvent got = (WfdEvent) calls.get(0);
        assertEquals(Arrays.asList(5, 1920, 2), Arrays.asList(got.type, got.video_width, got.audio_format));
        assertEquals("7", ((Bundle) calls.get(1)).getString("session"));
        assertEquals("2->3", calls.get(2));
    }

    @Test
    public void sinkCallsCrossIntact() throws Exception {
        IWfdSink.Stub sink = new IWfdSink.Stub() {
            public void init() {
                calls.add("init");
            }

            public void deinit() {
                calls.add("deinit");
            }

            public void addListener(IWfdListener l) {
                // Records the received listener's binder, so the test can check which object came
                // across.
                calls.add(l.asBinder());
            }

            public void startSession(WfdSource source) {
                // Joins every WfdSource field into one string, so a single equality checks that
                // each one crossed.
                calls.add(source.mac + " " + source.name + " " + source.ip + ":" + source.rtspPort
                        + " " + source.hdcpOn + " " + source.idrInterval + " "
                        + source.dropCorruptFrames);
            }

            public void stopSession() {
                calls.add("stop");
            }
        };
        IWfdSink proxy = IWfdSink.Stub.asInterface(remote(sink));
        assertNotSame(sink, proxy);
        WfdSource source = new WfdSource();
        source.mac = "02:00:00:00:00:02";
        source.name = "Phone";
        source.ip = "192.168.49.7";
        source.rtspPort = 7236;
        source.hdcpOn = 1;
        source.idrInterval = 500;
        source.dropCorruptFrames = 30;
        proxy.init();
        proxy.addListener(listener);
        proxy.startSession(source);
        proxy.stopSession();
        proxy.deinit();

        // Within one process, the listener's binder is read back from the Parcel as the original
        // stub object itself.
        assertSame(listener, calls.get(1));
        assertEquals(Arrays.asList("init", listener,
                "02:00:00:00:00:02 Phone 192.168.49.7:7236 1 500 30", "stop", "deinit"), calls);
    }
}
