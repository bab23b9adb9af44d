/*
 * Stand-in for the Adjust SDK 4.x event (com.adjust.sdk.AdjustEvent): an event token with
 * callback parameters and an optional revenue.
 */
package com.adjust.sdk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** One tracking event. A parameter added twice keeps the last value. */
public class AdjustEvent {

    private final String eventToken;
    private final Map<String, String> callbackParameters = new LinkedHashMap<String, String>();
    private Double revenue;
    private String currency;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public String getEventToken() {
        return eventToken;
    }

    /** The callback parameters in the order they were added (read-only view). */
    public Map<String, String> getCallbackParameters() {
        return Collections.unmodifiableMap(callbackParameters);
    }

    /** The revenue, or null when setRevenue was not called. */
    public Double getRevenue() {
        return revenue;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("event ").append(eventToken)
                .append(" params ").append(callbackParameters);
        if (revenue != null) {
            sb.append(" revenue ").append(revenue).append(' ').append(currency);
        }
        return sb.toString();
    }
}
