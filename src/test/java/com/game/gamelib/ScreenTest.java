/*
 * Checks the screen helpers: full-screen mode and notch reporting, navigation bar detection,
 * keyboard height taken from Unity's input dialog, and the relaunch. Notch reports are driven by
 * dispatching built WindowInsets to the decor view. Unity's side is read back from the logged
 * messages.
 */
package com.game.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.EditText;

import com.game.gamelib.utils.AndroidUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class ScreenTest extends GameTestBase {

    @Test
    public void fullScreenReportsTheNotchOfTheWindowCutout() throws Exception {
        startGame();
        List<String> notches = new ArrayList<>();
        AndroidUtils.ShowFullScreen((enabled, width, height) -> notches.add(enabled + " " + width + "x" + height));
        // idle runs the posted window changes before the attributes are read.
        idle();
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        assertTrue((attributes.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, attributes.layoutInDisplayCutoutMode);

        View decor = activity.getWindow().getDecorView();
        notches.clear();
        // Insets with no cutout report false 0x0 to the callback and send nothing to ScreenMgr.
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertEquals(List.of("false 0x0"), notches);
        assertFalse(unityMessages().stream().anyMatch(m -> m.startsWith("ScreenMgr.")));

        notches.clear();
        // The bounding rect spans x 100 to 220 and y 0 to 80, so the notch is 120 wide and 80
        // high. It is reported as "true 120x80" and sent to Unity as true|120|80.
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(100, 0, 220, 80), null, null);
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());
        assertEquals(List.of("true 120x80"), notches);
        assertTrue(unityMessages().contains("ScreenMgr.OnScreenAdapation(true|120|80)"));
    }

    @Test
    public void navigationBarOnlyWithoutHardwareKeys() {
        startGame();
        // A permanent menu key means no navigation bar, so the height is 0.
        ShadowViewConfiguration.setHasPermanentMenuKey(true);
        assertFalse(AndroidUtils.checkDeviceHasNavigationBar());
        assertEquals(0, AndroidUtils.getNavigationBarHeight());

        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        assertTrue(AndroidUtils.checkDeviceHasNavigationBar());
        Resources resources = activity.getResources();
        // The expected height is the system's navigation_bar_height dimension, which the helper
        // must return once a bar is present.
        int height = resources.getDimensionPixelSize(resources.getIdentifier("navigation_bar_height", "dimen", "android"));
        assertTrue(height > 0);
        assertEquals(height, AndroidUtils.getNavigationBarHeight());
    }

    @Test
    public void keyboardHeightCountsUnitysInputDialogUnlessHidden() throws Exception {
        startGame();
        assertEquals(0, AndroidUtils.GetKeyboardHeight(false));

        Dialog input = new Dialog(activity);
        input.setContentView(new EditText(activity));
        input.show();
        idle();
        // Once the dialog is placed in UnityPlayer's field b, the asserts expect GetKeyboardHeight
        // to report the dialog's decor height.
        setField(UnityPlayer.class, unityPlayer(), "b", input);
        View inputView = input.getWindow().getDecorView();
        assertTrue(inputView.getHeight() > 0);
        assertEquals(inputView.getHeight(), AndroidUtils.GetKeyboardHeight(false));
        assertEquals(View.VISIBLE, inputView.getVisibility());
        // Passing true makes the view INVISIBLE and returns 0.
        assertEquals(0, AndroidUtils.GetKeyboardHeight(true));
        assertEquals(View.INVISIBLE, inputView.getVisibility());

        inputView.setVisibility(View.VISIBLE);
        // HideUnitySoftKeyboard hides the view again once idle runs the posted work.
        AndroidUtils.HideUnitySoftKeyboard();
        idle();
        assertEquals(View.INVISIBLE, inputView.getVisibility());
    }

    @Test
    public void rebootRelaunchesTheGameInANewTask() {
        startGame();
        // Reboot is expected to start GameActivity in a cleared new task, finish this activity and
        // kill the process.
        AndroidUtils.Reboot();
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), relaunch.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with both flags checks that both are set and ignores any other flags.
        assertEquals(flags, relaunch.getFlags() & flags);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
