package com.renralia.joshige.mirror.util;

/**
 * The outcome of an in-app billing step: the store's response code (0 = OK) and a message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }

    public String getMessage() { return mMessage; }

    /** Any code but 0 is a failure. */
    public boolean isFailure() { return mResponse != 0; }

    @Override
    public String toString() { return "IabResult: " + mResponse + " " + mMessage; }
}
