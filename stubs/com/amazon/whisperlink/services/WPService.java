package com.amazon.whisperlink.services;

/**
 * Stand-in for the platform library: a service that the platform serves (see WPProcessor).
 */
public interface WPService extends WPProcessor {
}
