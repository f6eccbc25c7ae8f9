/*
 * A start record, then a duration closed by finishDurationMetric.
 */
package com.amazon.whisperplay.cds.common.service.sink;

/**
 * Records the sink's session metrics.
 */
public interface SinkMetricsHelper {
    /** A session starts with a source of this device type. */
    void recordSessionStartMetric(String deviceType);

    /** The session is up: its duration is timed from the first call. */
    void setupDurationMetric();

    /**
     * Sets the disconnect flag that the duration metric reports.
     */
    void setDisconnected(boolean disconnected);

    /** The session is over: records how long it lasted and whether it ended in a disconnect. */
    void finishDurationMetric();
}
