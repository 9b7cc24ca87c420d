/*
 * Drives GoogleSdk inside a Robolectric game activity and checks the messages it sends back to
 * Unity. Each test calls startGame first. Sign-in results are fed back with callOnActivityResult,
 * and Play Services count as present once their package is installed. Billing tests install a
 * PlayStoreBillingService before the game starts. Assertions compare the message string that
 * awaitUnity returns for a named callback.
 */
package com.google;

import static com.google.GooglePurchaseTest.GEMS_PURCHASE;
import static com.google.GooglePurchaseTest.PUBLIC_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.android.vending.billing.PlayStoreBillingService;
import com.game.gamelib.GameTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

public class GoogleSdkTest extends GameTestBase {

    @Test
    public void loginAnsweredWithAnAccountOrCancelled() throws Exception {
        startGame();
        GoogleSdk.Login("server-client-7");
        idle();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // Login must open the sign-in screen, with the server client id passed through as an
        // extra.
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", screen.intent.getAction());
        assertEquals("server-client-7", screen.intent.getStringExtra("serverClientId"));
        Bundle account = new Bundle();
        account.putString("id", "1087");
        account.putString("idToken", "token-for-server-client-7");
        account.putString("email", "ann@example.org");
        account.putString("photoUrl", "https://example.org/ann.png");
        // The Bundle under "googleSignInAccount" is what the sign-in stub turns into the signed-in
        // account.
        shadowOf(activity).callOnActivityResult(screen.requestCode, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        // The expected JSON shows idToken renamed to "tokenId" and the slashes in photoUrl escaped
        // as "\/".
        assertEquals("GoogleSdk.OnLoginSuc({\"id\":\"1087\",\"tokenId\":\"token-for-server-client-7\",\"email\":\"ann@example.org\","
                + "\"photoUrl\":\"https:\\/\\/example.org\\/ann.png\"})", awaitUnity("GoogleSdk.OnLoginSuc"));

        GoogleSdk.Login("server-client-7");
        idle();
        // Null intent data makes the sign-in stub fail with ApiException 12501, so the fail
        // message carries that code.
        shadowOf(activity).callOnActivityResult(GoogleSdk.requestCode_login, Activity.RESULT_CANCELED, null);
        assertTrue(awaitUnity("GoogleSdk.OnLoginFail").contains("ApiException: 12501"));
        GoogleSdk.Logout();
        idle();
    }

    @Test
    public void playServicesFoundByTheirPackage() {
        startGame();
        // No com.google.android.gms package is installed yet, so the check fails until one is
        // added.
        assertFalse(GoogleSdk.CheckPlayServices());
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(playServices);
        assertTrue(GoogleSdk.CheckPlayServices());
    }

    @Test
    public void payFailsBeforeInitAndWithoutPlayStore() throws Exception {
        startGame();
        GoogleSdk.BuyItem("gems_100", "order-1");
        // BuyItem before InitPay fails at once, without opening any screen.
        assertEquals("GoogleSdk.OnPayFail(Exception:支付未初始化)", awaitUnity("GoogleSdk.OnPayFail"));
        GoogleSdk.InitPay(PUBLIC_KEY, true);
        // No billing service is installed in this test, so init reports response 3.
        assertTrue(awaitUnity("GoogleSdk.OnPayInitFail").contains("\"response\":3"));
    }

    @Test
    public void payCallsAnswerUnityThroughThePlayStore() throws Exception {
        PlayStoreBillingService store = installPlayStore();
        store.addProduct("gems_100", "100 gems", "$0.99");
        startGame();
        GoogleSdk.InitPay(PUBLIC_KEY, false);
        assertTrue(awaitUnity("GoogleSdk.OnPayInitSuc").contains("\"success\":true"));

        List<Object> skus = new ArrayList<>();
        // gems_999 was never added, so only gems_100 comes back. Each detail is a JSON string
        // inside a JSON array, hence the double escaping.
        GoogleSdk.QuerySkuDetails("gems_100,gems_999", (ok, json) -> { skus.add(ok); skus.add(json); });
        waitFor(() -> !skus.isEmpty());
        assertEquals(List.of(true, "[\"{\\\"productId\\\":\\\"gems_100\\\",\\\"type\\\":\\\"inapp\\\",\\\"title\\\":\\\"100 gems\\\",\\\"price\\\":\\\"$0.99\\\"}\"]"), skus);

        GoogleSdk.QueryPurchase();
        // Nothing is owned yet, so the "other" list is an empty array.
        assertTrue(awaitUnity("GoogleSdk.OnQueryPurchase").contains("\"other\":\"[]\""));
        awaitBilling();

        GoogleSdk.BuyItem("gems_100", "order-1");
        idle();
        assertEquals(GoogleSdk.requestCode_pay, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // A cancelled purchase screen with RESPONSE_CODE 1 must be reported as a pay failure
        // carrying -1005.
        shadowOf(activity).callOnActivityResult(GoogleSdk.requestCode_pay, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertTrue(awaitUnity("GoogleSdk.OnPayFail").contains("-1005"));

        // GEMS_PURCHASE was never added to the store, so the consume answers 8 (not owned), and
        // the last Unity message is a pay failure.
        GoogleSdk.ConsumePurchase(GEMS_PURCHASE, "c2lnbmF0dXJl");
        awaitBilling();
        assertTrue(unityMessages().get(unityMessages().size() - 1).matches("GoogleSdk.OnPayFail\\(.*response: 8.*\\)"));

        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        idle();
        awaitBilling();
        // The broadcast triggers a second purchase query, so with the one from QueryPurchase there
        // are exactly two.
        assertEquals(2, unityMessages().stream().filter(m -> m.startsWith("GoogleSdk.OnQueryPurchase")).count());
    }
}
