/*
 * Stand-in for the Adjust SDK 4.x event (com.adjust.sdk.AdjustEvent): an event token with
 * callback parameters and an optional revenue, written out by the Adjust stand-in.
 */
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {

    private final String eventToken;
    private final Map<String, String> callbackParameters = new LinkedHashMap<String, String>();
    private String revenue = "";

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = " revenue " + revenue + " " + currency;
    }

    @Override
    public String toString() {
        return eventToken + " " + callbackParameters + revenue;
    }
}
