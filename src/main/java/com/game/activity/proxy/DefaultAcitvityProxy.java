/*
 * SetActivity must be called with a UnityPlayerActivity before onCreate, because onCreate reads
 * that activity's private Unity player and hands it, with the saved state, to SplashMgr. The later
 * callbacks carry no logic of their own: lifecycle calls become enEventType events, and activity
 * and permission results reach ContextHelper with their arguments unchanged, so whatever listens
 * there decides what happens.
 */
package com.game.activity.proxy;

import android.content.Intent;
import android.os.Bundle;

import com.game.gamelib.activity.ActivityProxy;
import com.game.gamelib.event.enEventType;
import com.game.gamelib.splash.SplashMgr;
import com.game.gamelib.utils.ContextHelper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;

// 默认激活代理器: 打开闪屏, 把生命周期转成 ContextHelper 的事件
public class DefaultAcitvityProxy extends ActivityProxy {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // The field is private to UnityPlayerActivity, so reflection is needed; looking it up
            // on that class rather than on m_activity's class finds it even when the activity is a
            // subclass.
            Field unityPlayerField = UnityPlayerActivity.class.getDeclaredField("mUnityPlayer");
            unityPlayerField.setAccessible(true);
            SplashMgr.self().onCreate((UnityPlayer) unityPlayerField.get(m_activity), savedInstanceState);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // If the field is missing or unreadable, only the stack trace is printed: the splash
            // is not opened and creation goes on.
            e.printStackTrace();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        ContextHelper.self().CallEvent(enEventType.eNewIntent, intent);
    }

    @Override
    public void onStart() {
        ContextHelper.self().CallEvent(enEventType.eStart);
    }

    @Override
    public void onRestart() {
        ContextHelper.self().CallEvent(enEventType.eRestart);
    }

    @Override
    public void onPause() {
        ContextHelper.self().CallEvent(enEventType.ePause);
    }

    @Override
    public void onResume() {
        ContextHelper.self().CallEvent(enEventType.eResume);
    }

    @Override
    public void onStop() {
        ContextHelper.self().CallEvent(enEventType.eStop);
    }

    @Override
    public void onDestroy() {
        ContextHelper.self().CallEvent(enEventType.eDestroy);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ContextHelper.self().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ContextHelper.self().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
