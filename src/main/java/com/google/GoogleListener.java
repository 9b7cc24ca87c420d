/*
 * Forwards billing and sign-in outcomes to Unity, one method per outcome, each sending its string
 * argument unchanged to the GameObjectName object under a Unity method name equal to its own.
 */
package com.google;

import com.unity3d.player.UnityPlayer;

public class GoogleListener {
    /**
     * Every UnitySendMessage call targets this name, so the Unity scene needs a GameObject with
     * exactly this name whose script has handlers named like the methods below.
     */
    static final String GameObjectName = "GoogleSdk";

    // ///////////////////////////////////////以下关联支付
    public void OnPayInitSuc(String result) {
        UnityPlayer.UnitySendMessage(GameObjectName, "OnPayInitSuc", result);
    }

    public void OnPayInitFail(String result) {
        UnityPlayer.UnitySendMessage(GameObjectName, "OnPayInitFail", result);
    }

    public void OnPayOK(String json) {
        UnityPlayer.UnitySendMessage(GameObjectName, "OnPayOK", json);
    }

    public void OnPayFail(String result) {
        UnityPlayer.UnitySendMessage(GameObjectName, "OnPayFail", result);
    }

    public void OnQueryPurchase(String json) {
        UnityPlayer.UnitySendMessage(GameObjectName, "OnQueryPurchase", json);
    }

    // ///////////////////////////////////////以下关联登录
    public void OnLoginSuc(String json) {
        UnityPlayer.UnitySendMessage(GameObjectName, "OnLoginSuc", json);
    }

    public void OnLoginFail(String result) {
        UnityPlayer.UnitySendMessage(GameObjectName, "OnLoginFail", result);
    }
}
