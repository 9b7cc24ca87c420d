// Stand-in for Google Sign-In (Play Services): the sign-in service is not rebuilt here; only what
// the plug-in calls, enough for its code to run.
// The sign-in screen puts the account into its result as the Bundle extra "googleSignInAccount".
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    static final int SIGN_IN_CANCELLED = 12501;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        Bundle account = data == null ? null : data.getBundleExtra("googleSignInAccount");
        return account == null ? new Task<GoogleSignInAccount>(null, new ApiException(SIGN_IN_CANCELLED))
                : new Task<GoogleSignInAccount>(new GoogleSignInAccount(account), null);
    }
}
