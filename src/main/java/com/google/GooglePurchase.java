/*
 * Lazily created singleton that owns one GoogleInAppPay and offers static InitPay and BuyItem
 * entry points. On creation it subscribes to activity results and routes those with request code
 * 10001 to handlePayResult.
 */
package com.google;

import android.content.Intent;

import com.game.gamelib.event.IAction;
import com.game.gamelib.utils.ContextHelper;
import com.unity3d.player.UnityPlayer;

public class GooglePurchase implements IAction.Three {
    private static final String TAG = "GooglePlay";
    private static GooglePurchase m_instance = null;
    private GoogleInAppPay m_pay = null;

    public static GooglePurchase self()
    {
        if(m_instance == null)
        {
            m_instance = new GooglePurchase();
        }
        return m_instance;
    }

    private GooglePurchase()
    {
        m_pay = new GoogleInAppPay();
        // Registered once, since the constructor runs only when the singleton is first created.
        ContextHelper.self().onActivityResultCallback.add(this);
    }

    GoogleInAppPay GetPay(){
        return m_pay;
    }

    public void Invoke(Integer requestCode, Integer resultCode, Intent data) {
        // 10001 is the request code used by GoogleInAppPay.BuyItem; other results are ignored.
        if (requestCode == 10001) {
            m_pay.handlePayResult(requestCode, resultCode, data);
        }
    }

    public static void InitPay(String publicKey)
    {
        self().m_pay.InitPay(publicKey);
    }

    public static void BuyItem(final String key, final String orderId)
    {
        // The purchase starts on the UI thread, so BuyItem returns before it runs.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                self().m_pay.BuyItem(key, orderId);
            }
        });
    }

    @Override
    public void Invoke(Object obj, Object obj1, Object obj2) {
        // Arguments of the wrong type throw ClassCastException here.
        Invoke((Integer) obj, (Integer) obj1, (Intent) obj2);
    }
}
