/*
 * Checks how the activity's key and permission callbacks reach listeners registered through
 * AndroidUtils, and when the overlay permission screen is opened. The plug-in sends the permission
 * requests. The test then plays the system's answer by calling onRequestPermissionsResult itself,
 * and checks both the request the shadow recorded and what each callback heard.
 */
package com.game.gamelib;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;
import android.view.KeyEvent;

import com.game.gamelib.utils.AndroidUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

public class KeysAndPermissionsTest extends GameTestBase {

    @Test
    public void keyDownNotifyDecidesWhetherGameActivityTakesTheKey() {
        startGame();
        List<Integer> asked = new ArrayList<>();
        // The listener records every code, since add returns true, and claims only B. onKeyDown's
        // result follows what the listener decides.
        AndroidUtils.AddKeyDownNotify(code -> asked.add(code) && code == KeyEvent.KEYCODE_B);

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_B, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B)));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // Both keys reached the listener, in call order.
        assertEquals(List.of(KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_A), asked);
    }

    @Test
    public void permissionsCheckedRequestedAndResultsForwarded() throws Exception {
        startGame();
        // Before any grant, the shadow reports CAMERA as denied.
        assertEquals(PERMISSION_DENIED, AndroidUtils.CheckSelfPermission(Manifest.permission.CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(PERMISSION_GRANTED, AndroidUtils.CheckSelfPermission(Manifest.permission.CAMERA));

        List<String> results = new ArrayList<>();
        AndroidUtils.AddRequestPermissionsResult((code, permission, grant) -> results.add(code + " " + permission + " " + grant));
        AndroidUtils.RequestPermissions(5, Manifest.permission.RECORD_AUDIO);
        // The first result, with grant -1 (PERMISSION_DENIED), is expected from the request itself
        // before any system answer, and waitFor waits for it.
        waitFor(() -> !results.isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(5, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // Playing the user's grant adds a second entry, with grant 0 (PERMISSION_GRANTED).
        activity.onRequestPermissionsResult(5, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PERMISSION_GRANTED});
        assertEquals(List.of("5 android.permission.RECORD_AUDIO -1", "5 android.permission.RECORD_AUDIO 0"), results);

        // request code 2 on a first ask, 1 when the user should be shown why; each callback hears its answer once
        List<Integer> first = new ArrayList<>(), second = new ArrayList<>();
        AndroidUtils.CheckSelfPermission(Manifest.permission.READ_CONTACTS, first::add);
        idle();
        // No rationale is flagged yet, so this first ask uses request code 2.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // An answer for a different permission under the same code must not reach the
        // READ_CONTACTS callback, so first stays empty.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PERMISSION_GRANTED});
        assertEquals(List.of(), first);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PERMISSION_GRANTED});
        // Flagging the rationale makes the next ask use request code 1.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        AndroidUtils.CheckSelfPermission(Manifest.permission.READ_CONTACTS, second::add);
        idle();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PERMISSION_DENIED});
        assertEquals(List.of(PERMISSION_GRANTED), first);
        // Each callback heard only its own answer, once: first got GRANTED from the code-2 result,
        // and second got DENIED from the code-1 result.
        assertEquals(List.of(PERMISSION_DENIED), second);
    }

    @Test
    public void floatViewPermissionAskedOnlyWhenMissing() {
        startGame();
        // Without the overlay permission, the helper starts the overlay settings screen for this
        // package with request code 10.
        AndroidUtils.RequestFloatViewPermission();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals("package:com.landaRen", asked.intent.getDataString());
        assertEquals(10, asked.requestCode);

        ShadowSettings.setCanDrawOverlays(true);
        AndroidUtils.RequestFloatViewPermission();
        // Once overlays are allowed, no activity is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
