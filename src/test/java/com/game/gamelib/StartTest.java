/*
 * Checks that activity lifecycle steps and activity or permission results reach ContextHelper's
 * events and callbacks, and that AndroidUtils pause tracking follows each pause and resume.
 */
package com.game.gamelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.game.gamelib.event.enEventType;
import com.game.gamelib.utils.AndroidUtils;
import com.game.gamelib.utils.ContextHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class StartTest extends GameTestBase {

    @Test
    public void lifecycleReachesContextHelperEvents() {
        List<String> events = new ArrayList<>();
        for (enEventType type : enEventType.values()) {
            // Listeners are added before startGame so that the first eStart and eResume are
            // recorded. The action is appended only for events that carry an Intent.
            ContextHelper.self().AddEvent(type, o -> events.add(type + (o instanceof Intent ? ":" + ((Intent) o).getAction() : "")));
        }
        List<Boolean> pauses = new ArrayList<>();
        // Registered before start as well, so the false from the first resume is captured.
        AndroidUtils.OnApplicationPause(pauses::add);

        startGame();
        assertTrue(RuntimeEnvironment.getApplication() instanceof DefaulApplication);
        assertSame(activity, GameActivity.self());
        assertFalse(AndroidUtils.isAppActivityPause());

        controller.pause();
        assertTrue(AndroidUtils.isAppActivityPause());
        controller.stop().restart().resume().newIntent(new Intent("wake")).pause().stop().destroy();

        // Trace: setup gives start and resume, and the explicit chain gives pause, stop, restart,
        // start, resume, newIntent, pause, stop and destroy.
        assertEquals(List.of("eStart", "eResume", "ePause", "eStop", "eRestart", "eStart", "eResume",
                "eNewIntent:wake", "ePause", "eStop", "eDestroy"), events);
        // Each resume reports false and each pause reports true, two of each.
        assertEquals(List.of(false, true, false, true), pauses);
    }

    @Test
    public void activityAndPermissionResultsReachContextHelper() {
        startGame();
        List<Object> results = new ArrayList<>();
        ContextHelper.self().onActivityResultCallback.add((code, result, data) -> results.add(code + "/" + result + "/" + data.getAction()));
        ContextHelper.self().onRequestPermissionsResultCallback.add((code, permission, grant) -> results.add(code + "/" + permission + "/" + grant));

        shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, new Intent("picked"));
        // Each permission in one result is reported separately, in array order, with its own
        // grant.
        activity.onRequestPermissionsResult(3, new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"}, new int[]{0, -1});

        // RESULT_OK is -1, hence "7/-1/picked".
        assertArrayEquals(new Object[]{"7/-1/picked", "3/android.permission.CAMERA/0", "3/android.permission.RECORD_AUDIO/-1"}, results.toArray());
    }
}
