/*
 * Keeps the id given at construction and returns it unchanged from getServiceId. Subclasses supply
 * the rest of WPService.
 */
package com.amazon.whisperplay.cds.common.service;

import com.amazon.whisperlink.services.WPService;

/**
 * A coordination service that the platform serves under its service id.
 */
public abstract class CoordinationServiceBase implements WPService {
    private final String mServiceId;

    protected CoordinationServiceBase(String serviceId) {
        mServiceId = serviceId;
    }

    @Override
    public String getServiceId() {
        return mServiceId;
    }
}
