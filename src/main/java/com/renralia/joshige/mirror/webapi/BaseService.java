/*
 * Base of the web API services. Subclasses read their parameters in the constructor, then run()
 * acts and answers, either at once or later, through onCompleted or onError. Both pass the shared
 * WebDTO to the delegate.
 */
package com.renralia.joshige.mirror.webapi;

import com.renralia.joshige.mirror.delegate.ServiceControlDelegate;

public abstract class BaseService {
    private WebDTO dto;
    private ServiceControlDelegate serviceControlDelegate;

    public BaseService(WebDTO dto, ServiceControlDelegate serviceControlDelegate) {
        this.dto = dto;
        this.serviceControlDelegate = serviceControlDelegate;
    }

    public abstract void run();

    protected void addParams(Object params) {
        dto.addParamas(params);
    }

    protected void onCompleted() {
        serviceControlDelegate.onCompleted(dto);
    }

    /**
     * The status is set first because the delegate sends the DTO's current status.
     */
    protected void onError(WebApiStatus status) {
        dto.setStatus(status);
        serviceControlDelegate.onCompleted(dto);
    }
}
