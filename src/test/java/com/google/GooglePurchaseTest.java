/*
 * Drives GooglePurchase through the billing helper against a billing service that the test
 * installs and fills with products or purchases. Each flow calls InitPay and waits for Unity's
 * OnInitSuc. awaitBilling then waits for the helper's iab- threads to end, so later steps do not
 * overlap its work after init. Purchase screen results are played back through
 * callOnActivityResult, and the outcomes are read from the Unity messages.
 */
package com.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBillingService;
import com.game.gamelib.GameTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class GooglePurchaseTest extends GameTestBase {
    /** A real RSA public key whose private half was never kept: no purchase here can verify. */
    static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA30chQ5wjZHm3HoShRWGOKckY/5rEP8T6VIDZFplOEzoIph84naeHIIPBBAR5Cg0sAbxP/gqNu/rKHSjIjY7O0NryTsbYdaeGpCWFN6fyFWzYFpTjv+nRLF335VQxiVlu8zBCKixRsw8kDG47Dy3E2SQOwAQg0UUqb3mf+EE4hN2eHQlVz6Fz72iIKNpxm/SN8IPkjeTKhGnaB1Z0IvO4pbxO95+Az0yPJqeu7P6v1ZaUNXd3zgk3CUobl+qpXi4dt2czNk0zXpQloua0TO5vc4O1k/q3gl6xy71mYA0MemBvdxuF6gDfoX7LafbKgDNDBBNScYHbUC97uFGarHFIDQIDAQAB";
    /**
     * A gems_100 purchase whose developer payload matches the one BuyItem sends in these tests.
     */
    static final String GEMS_PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"gems_100\",\"purchaseToken\":\"tok-1\",\"developerPayload\":\"order-7\"}";

    PlayStoreBillingService store;

    void startWithStore() throws Exception {
        store = installPlayStore();
        // Only these two products are listed, so buying gems_999 fails.
        store.addProduct("gems_100", "100 gems", "$0.99");
        store.addProduct("gems_500", "500 gems", "$3.99");
        startGame();
    }

    @Test
    public void initPayFailsWithoutPlayStoreThenSucceedsOnceInstalled() throws Exception {
        startGame();
        GooglePurchase.InitPay(PUBLIC_KEY);
        // With no billing service to bind, init fails and the Unity message carries response 3.
        assertTrue(awaitUnity("GoogleSdk.OnInitFail(初始化失败:").contains("\"response\":3"));

        installPlayStore();
        GooglePurchase.InitPay(PUBLIC_KEY);
        // Installing the service afterwards is enough for a second InitPay to succeed.
        assertEquals("GoogleSdk.OnInitSuc(+++ billing初始化成功 +++)", awaitUnity("GoogleSdk.OnInitSuc"));
    }

    @Test
    public void buyItemOpensThePurchaseScreenWhichTheUserCancels() throws Exception {
        startWithStore();
        GooglePurchase.InitPay(PUBLIC_KEY);
        awaitUnity("GoogleSdk.OnInitSuc");
        awaitBilling();
        GooglePurchase.BuyItem("gems_100", "order-7");
        idle();
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PlayStoreBillingService.ACTION_PURCHASE_SCREEN, screen.getAction());
        assertEquals("gems_100", screen.getStringExtra("ITEM_ID"));
        assertEquals("order-7", screen.getStringExtra("DEVELOPER_PAYLOAD"));

        // A cancelled result delivered under request code 10001 gives OnPayFinish with -1005 and
        // OnPayNotify with resultCode 0.
        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertTrue(awaitUnity("GoogleSdk.OnPayFinish").contains("\"response\":-1005"));
        assertTrue(awaitUnity("GoogleSdk.OnPayNotify").contains("\"resultCode\":0"));

        GooglePurchase.BuyItem("gems_999", "order-8");
        idle();
        // For a product the store does not list, the last Unity message carries response 4.
        assertTrue(unityMessages().get(unityMessages().size() - 1), unityMessages().get(unityMessages().size() - 1).contains("\"response\":4"));
    }

    @Test
    public void roductListGivesTheListedProducts() throws Exception {
        startWithStore();
        GooglePurchase.InitPay(PUBLIC_KEY);
        awaitUnity("GoogleSdk.OnInitSuc");
        List<Object> answer = new ArrayList<>();
        // The ids are asked in the order gems_500, gems_100, and the JSON lists them in that
        // order.
        GooglePurchase.self().GetPay().RoductList("gems_500,gems_100", (ok, json) -> { answer.add(ok); answer.add(json); });
        waitFor(() -> !answer.isEmpty());
        assertEquals(true, answer.get(0));
        String json = (String) answer.get(1);
        assertTrue(json, json.indexOf("gems_500") > 0 && json.indexOf("gems_100") > json.indexOf("gems_500"));
    }

    @Test
    public void purchaseWhoseSignatureDoesNotVerifyIsRefused() throws Exception {
        startWithStore();
        // This signature cannot verify against PUBLIC_KEY, so the owned purchase must not reach
        // Unity as a PayInventoryFinish.
        store.addPurchase(GEMS_PURCHASE, "bm90IGEgc2lnbmF0dXJl");
        GooglePurchase.InitPay(PUBLIC_KEY);
        awaitUnity("GoogleSdk.OnInitSuc");
        awaitBilling();
        assertFalse(unityMessages().toString(), unityMessages().stream().anyMatch(m -> m.contains("PayInventoryFinish")));

        GooglePurchase.BuyItem("gems_100", "order-7");
        idle();
        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", GEMS_PURCHASE).putExtra("INAPP_DATA_SIGNATURE", "bm90IGEgc2lnbmF0dXJl"));
        // A purchase whose signature fails gives OnPayFinish with -1003.
        assertTrue(awaitUnity("GoogleSdk.OnPayFinish").contains("\"response\":-1003"));
        awaitBilling();
        // The refused purchase is not consumed: the store still owns its token.
        assertTrue(store.owns("tok-1"));
    }

    @Test
    public void destroyDisposesTheHelper() throws Exception {
        startWithStore();
        GooglePurchase.InitPay(PUBLIC_KEY);
        awaitUnity("GoogleSdk.OnInitSuc");
        awaitBilling();
        // While the game runs, no service connection has been unbound.
        assertTrue(shadowOf(activity.getApplication()).getUnboundServiceConnections().isEmpty());
        controller.pause().stop().destroy();
        // Destroy unbinds the billing connection exactly once and leaves no receiver for
        // PURCHASES_UPDATED.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent("com.android.vending.billing.PURCHASES_UPDATED")).isEmpty());
    }
}
