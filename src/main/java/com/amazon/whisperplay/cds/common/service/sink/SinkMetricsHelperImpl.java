/*
 * Times a session with the elapsed-realtime clock from the first setupDurationMetric to
 * finishDurationMetric. Every method holds the same lock, so the start time and the disconnect
 * flag change together.
 */
package com.amazon.whisperplay.cds.common.service.sink;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

/**
 * Writes each metric to the Android log, tagged with the program, under its source. No metrics
 * service is reached.
 */
public class SinkMetricsHelperImpl implements SinkMetricsHelper {
    private final String mProgram;
    private final String mSource;
    /**
     * -1 means no session is being timed. Any other value is the start time.
     */
    private long mSessionStart = -1;
    private boolean mDisconnected;

    public SinkMetricsHelperImpl(Context context, String program, String source) {
        mProgram = program;
        mSource = source;
    }

    private void record(String metric) {
        Log.i(mProgram, mSource + " metric " + metric);
    }

    @Override
    public synchronized void recordSessionStartMetric(String deviceType) {
        record("SessionStart deviceType=" + deviceType);
    }

    @Override
    public synchronized void setupDurationMetric() {
        // Further calls keep the first start time. A new timing clears any disconnect flag left
        // over from before it.
        if (mSessionStart < 0) {
            mSessionStart = SystemClock.elapsedRealtime();
            mDisconnected = false;
        }
    }

    @Override
    public synchronized void setDisconnected(boolean disconnected) {
        mDisconnected = disconnected;
    }

    @Override
    public synchronized void finishDurationMetric() {
        if (mSessionStart < 0) {
            return; // the session never came up
        }
        // For example, a start at 10000 ms and a finish at 12500 ms logs SessionDuration ms=2500
        // disconnected=false, unless setDisconnected(true) was called after the start.
        record("SessionDuration ms=" + (SystemClock.elapsedRealtime() - mSessionStart)
                + " disconnected=" + mDisconnected);
        // Going back to -1 lets the next setup start a fresh timing and makes a repeated finish
        // log nothing.
        mSessionStart = -1;
    }
}
