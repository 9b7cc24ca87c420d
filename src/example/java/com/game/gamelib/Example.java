package com.game.gamelib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.game.gamelib.utils.AndroidUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * The example: Robolectric plays Android and this class plays Unity's C#. Android starts the app
 * from its manifest; then Unity makes a few of its calls and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        ShadowLog.stream = System.out; // Unity's messages (tag "Unity") show as "I/Unity: ..."
        GameActivity activity = Robolectric.buildActivity(GameActivity.class,
                RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.landaRen")).setup().get();
        System.out.println("started: " + activity.getApplication().getClass().getSimpleName() + " / " + activity.getClass().getSimpleName());

        AndroidUtils.CloseSplash();
        idle();
        System.out.println("CloseSplash: splash closed");
        System.out.println("getDeviceUuid: " + AndroidUtils.getDeviceUuid());
        System.out.println("CheckMemory [total, avail, threshold, low]: " + Arrays.toString(AndroidUtils.CheckMemory()));

        AndroidUtils.ShowDialog("Notice", "Update ready", "OK", () -> System.out.println("ShowDialog: button callback ran"));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("ShowDialog: showing " + dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
