// Stand-in for Google Sign-In (Play Services): the sign-in service is not rebuilt here; only what
// the plug-in calls, enough for its code to run. A failed call, with its status code (12501: sign-in cancelled).
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(int statusCode) {
        super(statusCode + ": ");
    }
}
