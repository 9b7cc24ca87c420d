/*
 * Checks that the splash image is the UnityPlayer's only child after start, and that closing it
 * removes both the view and the SplashMgr instance.
 */
package com.game.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.game.gamelib.splash.SplashMgr;
import com.game.gamelib.utils.AndroidUtils;

import org.junit.Test;

public class SplashTest extends GameTestBase {

    @Test
    public void splashOpensFromAssetAndCloses() throws Exception {
        startGame();
        assertEquals(1, unityPlayer().getChildCount());
        ImageView splash = (ImageView) unityPlayer().getChildAt(0);
        assertNotNull(splash.getDrawable());
        assertEquals(ImageView.ScaleType.CENTER_CROP, splash.getScaleType());

        AndroidUtils.CloseSplash();
        waitFor(() -> !SplashMgr.HasInstance());
        assertEquals(0, unityPlayer().getChildCount());
        assertFalse(SplashMgr.HasInstance());

        // A second close with no instance left must not throw and leaves the player empty.
        AndroidUtils.CloseSplash();
        assertTrue(unityPlayer().getChildCount() == 0);
    }
}
