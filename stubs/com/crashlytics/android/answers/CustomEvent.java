/*
 * Stand-in for the Answers custom event (com.crashlytics.android.answers.CustomEvent): a named
 * event with string or number attributes, built by chained calls.
 */
package com.crashlytics.android.answers;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A named analytics event with attributes kept in insertion order. */
public class CustomEvent {

    private final String customType;
    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    public CustomEvent(String customType) {
        this.customType = customType;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    public CustomEvent putCustomAttribute(String key, Number value) {
        attributes.put(key, value);
        return this;
    }

    public String getCustomType() {
        return customType;
    }

    /** The attributes put so far (read-only view). */
    public Map<String, Object> getCustomAttributes() {
        return Collections.unmodifiableMap(attributes);
    }

    @Override
    public String toString() {
        return customType + " " + attributes;
    }
}
