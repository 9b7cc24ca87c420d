/*
 * Forwards billing events to Unity by sending a message to the scene object "GoogleSdk", using
 * each callback's own name as the Unity method name. Most methods pass their string through
 * unchanged; OnPayNotify first packs its three arguments into one JSON object.
 */
package com.google;

import com.alibaba.fastjson.JSON;
import com.unity3d.player.UnityPlayer;

import java.util.Hashtable;
import java.util.Map;

public class GoogleInAppListener implements IGoogleListener {

    /**
     * Must match the name of a GameObject in the running Unity scene, or UnitySendMessage has no
     * receiver.
     */
    static final String GameObjectName = "GoogleSdk";    //unity的callBack对象，用以处理消息回调

    @Override
    public void OnInitFail(String info)
    {
        UnityPlayer.UnitySendMessage(GameObjectName, "OnInitFail", info);
    }

    @Override
    public void OnInitSuc(String info)
    {
        UnityPlayer.UnitySendMessage(GameObjectName, "OnInitSuc", info);
    }

    @Override
    public void OnPayNotify(Integer resultCode, String data, String signature)
    {
        // Hashtable throws NullPointerException on null values, so callers must pass non-null data
        // and signature, as handlePayResult does.
        Map result = new Hashtable();
        result.put("resultCode", resultCode);
        result.put("purchaseData", data);
        result.put("dataSignature", signature);

        String info = JSON.toJSONString(result);

        UnityPlayer.UnitySendMessage(GameObjectName, "OnPayNotify", info);
    }

    @Override
    public void OnPayFinish(String info)
    {
        UnityPlayer.UnitySendMessage(GameObjectName, "OnPayFinish", info);
    }

    @Override
    public void OnPayFail(String info)
    {
        UnityPlayer.UnitySendMessage(GameObjectName, "OnPayFail", info);
    }

    @Override
    public void PayInventoryFinish(String info)
    {
        UnityPlayer.UnitySendMessage(GameObjectName, "PayInventoryFinish", info);
    }

}
