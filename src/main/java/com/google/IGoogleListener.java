/*
 * Callbacks through which GoogleInAppPay reports setup, purchase, inventory and failure events to
 * Unity.
 */
package com.google;

public interface IGoogleListener
{
    void OnInitFail(String info);

    void OnInitSuc(String info);

    void OnPayNotify(Integer resultCode, String data, String signature);

    void OnPayFinish(String info);

    void OnPayFail(String info);

    void PayInventoryFinish(String info);
}
