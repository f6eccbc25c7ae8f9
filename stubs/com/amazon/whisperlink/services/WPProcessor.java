package com.amazon.whisperlink.services;

import org.apache.thrift.TProcessor;

/**
 * Stand-in for the platform library: something the platform serves under its service id, through
 * the Thrift processor from createProcessor.
 */
public interface WPProcessor {
    String getServiceId();

    TProcessor createProcessor();
}
