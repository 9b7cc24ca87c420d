package com.google.aidl.util;

/**
 * Exception thrown when something went wrong with in-app billing. An IabException carries
 * the IabResult that describes the error encountered during the in-app billing operation.
 */
public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    /**
     * The message is taken from the result, so a null result throws NullPointerException here.
     * Every other constructor ends up in this one.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IabResult that represents the error. */
    public IabResult getResult() {
        return mResult;
    }
}
