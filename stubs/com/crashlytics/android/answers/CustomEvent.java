/*
 * Stand-in for the Answers custom event (com.crashlytics.android.answers.CustomEvent): a named
 * event with attributes, built by chained calls.
 */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {

    private final String customType;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public CustomEvent(String customType) {
        this.customType = customType;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return customType + " " + attributes;
    }
}
