package com.renralia.joshige.mirror.util;

/**
 * Thrown when there is an error during in-app billing.
 */
public class IabException extends Exception {
    IabResult mResult;

    /**
     * No cause is attached.
     */
    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    /**
     * r must not be null. Its message becomes the exception message.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IAB result (error) that this exception signals. */
    public IabResult getResult() { return mResult; }
}
