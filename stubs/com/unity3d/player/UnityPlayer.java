// Stand-in for Unity's UnityPlayer: the engine is not rebuilt here. A plain view for the game, the
// activity that made it, and UnitySendMessage logging what Unity's C# would receive.
package com.unity3d.player;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    // Unity's soft-keyboard input dialog while one is open, null otherwise
    Dialog b;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    public View getView() {
        return this;
    }

    /**
     * Logs only; Unity calls the GameObject's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
