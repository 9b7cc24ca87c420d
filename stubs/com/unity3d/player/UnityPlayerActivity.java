// Stand-in for Unity's UnityPlayerActivity: the engine is not rebuilt here. It only makes the
// UnityPlayer view and shows it, so that the plug-in's activity runs as it would under Unity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }
}
