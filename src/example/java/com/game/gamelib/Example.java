/*
 * Drives the library's entry points in order under Robolectric and prints each answer. A billing
 * service is installed before the launcher activity is built, so the activity starts with the
 * store present. Answers from other screens are not waited for: sign-in and purchase replies go
 * straight to the activity's onActivityResult through its shadow, with extras built here. Pay
 * setup has to report GoogleSdk.OnPayInitSuc to Unity before products are queried, and a purchase
 * screen has to be started before its result is sent.
 */
package com.game.gamelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.PlayStoreBillingService;
import com.game.gamelib.utils.AndroidUtils;
import com.google.GoogleSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * The example: Robolectric plays Android and this class plays Unity's C#. Android starts the app
 * from its manifest; then Unity makes a few of its calls and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out; // Unity's messages (tag "Unity") show as "I/Unity: ..."
        PlayStoreBillingService store = GameTestBase.installPlayStore();
        // The launch intent comes from the package manager, so whichever activity the manifest
        // marks as launcher is the one that starts; setup() takes it through create, start and
        // resume.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class,
                RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.landaRen")).setup().get();
        System.out.println("started: " + activity.getApplication().getClass().getSimpleName() + " / " + activity.getClass().getSimpleName());

        AndroidUtils.CloseSplash();
        GameTestBase.idle();
        System.out.println("CloseSplash: splash closed");
        System.out.println("getDeviceUuid: " + AndroidUtils.getDeviceUuid());
        System.out.println("CheckMemory [total, avail, threshold, low]: " + Arrays.toString(AndroidUtils.CheckMemory()));

        AndroidUtils.ShowDialog("Notice", "Update ready", "OK", () -> System.out.println("ShowDialog: button callback ran"));
        GameTestBase.idle();
        // Robolectric keeps the last dialog shown; clicking its positive button should run the
        // callback given to ShowDialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("ShowDialog: showing " + dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameTestBase.idle();

        // Google sign-in: the sign-in screen answers with an account
        GoogleSdk.Login("server-client-id");
        GameTestBase.idle();
        Bundle account = new Bundle();
        account.putString("id", "1087");
        account.putString("email", "ann@example.org");
        account.putString("displayName", "Ann");
        // GoogleSignIn.getSignedInAccountFromIntent reads the account from the extra
        // googleSignInAccount; without that extra the task fails with status 12501.
        Shadows.shadowOf(activity).callOnActivityResult(GoogleSdk.requestCode_login, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));

        // Google pay, with the Play Store's stand-in on the device
        store.addProduct("gems_100", "100 gems", "$0.99");
        GoogleSdk.InitPay("base64 public key from the Play Console", true);
        GameTestBase.awaitUnity("GoogleSdk.OnPayInitSuc");
        // A one-element array is used because a lambda can only capture effectively final locals,
        // yet it still has to set the flag.
        boolean[] answered = {false};
        GoogleSdk.QuerySkuDetails("gems_100,gems_500", (ok, json) -> {
            System.out.println("QuerySkuDetails: " + ok + " " + json);
            answered[0] = true;
        });
        GameTestBase.waitFor(() -> answered[0]);
        GoogleSdk.BuyItem("gems_100", "order-1");
        GameTestBase.idle();
        System.out.println("BuyItem: purchase screen " + Shadows.shadowOf(activity).getNextStartedActivityForResult().intent);
        // IabHelper.handleActivityResult turns RESULT_CANCELED into -1005 whatever RESPONSE_CODE
        // says, provided requestCode_pay matches the request code the purchase was launched with.
        Shadows.shadowOf(activity).callOnActivityResult(GoogleSdk.requestCode_pay, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
    }
}
