// Stand-in for Google Sign-In (Play Services): the sign-in service is not rebuilt here; only what
// the plug-in calls, enough for its code to run.
// getSignInIntent opens the sign-in screen (action com.google.android.gms.auth.GOOGLE_SIGN_IN) with the options.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage("com.google.android.gms")
                .putExtra("requestEmail", options.requestEmail).putExtra("requestId", options.requestId)
                .putExtra("serverClientId", options.serverClientId);
    }

    public void signOut() {
        // no account is kept on this side: the next sign-in opens the screen again
    }
}
