/*
 * Every hook is an empty default, so a subclass overrides only the calls it cares about;
 * SetActivity has to come first for any hook that uses m_activity.
 */
package com.game.gamelib.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// 激活代理器基类: GameActivity 把每个生命周期调用转给它
public abstract class ActivityProxy {
    /**
     * Null until SetActivity is called.
     */
    protected Activity m_activity;

    public void SetActivity(Activity activity) {
        m_activity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {}

    public void onNewIntent(Intent intent) {}

    public void onStart() {}

    public void onRestart() {}

    public void onPause() {}

    public void onResume() {}

    public void onStop() {}

    public void onDestroy() {}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
}
