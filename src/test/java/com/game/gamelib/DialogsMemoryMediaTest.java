/*
 * Checks the plug-in's Android-facing helpers: alert dialogs and their button callback, memory
 * figures from ActivityManager, saving an image to the gallery, media scanning, the clipboard and
 * the device UUID. Most tests start the game first. The UUID tests set ANDROID_ID beforehand so
 * the value is in place when the game starts. Work posted to the main looper is run with idle, and
 * results made on other threads are awaited with waitFor.
 */
package com.game.gamelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.game.gamelib.Scanner.PhotoScanner;
import com.game.gamelib.io.FileUtils;
import com.game.gamelib.utils.AndroidUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DialogsMemoryMediaTest extends GameTestBase {

    @Test
    public void dialogsShowAndTheirButtonRunsTheCallback() throws Exception {
        startGame();
        AndroidUtils.ShowMessageBox("Title", "Message", "OK");
        // idle runs the posted work before the latest dialog is read.
        idle();
        AlertDialog box = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Title", shadowOf(box).getTitle().toString());
        assertEquals("Message", shadowOf(box).getMessage().toString());
        assertEquals("OK", box.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        int[] clicks = {0};
        AndroidUtils.ShowDialog("Notice", "Update", "Go", () -> clicks[0]++);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // performClick runs the button's listener, and the count goes from 0 to 1.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, clicks[0]);

        // An empty button label must leave the positive button GONE.
        AndroidUtils.ShowDialog("Notice", "No button", "", () -> clicks[0]++);
        idle();
        AlertDialog plain = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // assertNotSame proves a new dialog was built, so the GONE check is not read off the
        // previous dialog.
        assertNotSame(dialog, plain);
        assertEquals(View.GONE, plain.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void memoryReadFromActivityManager() {
        startGame();
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 4000;
        info.availMem = 1500;
        info.threshold = 200;
        info.lowMemory = true;
        // Both AndroidUtils calls below read this shadowed memory info.
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(info);
        assertEquals(1500, AndroidUtils.GetAvailMemory());
        // CheckMemory packs total, available and threshold, then lowMemory as 1 for true, giving
        // {4000, 1500, 200, 1}.
        assertArrayEquals(new long[]{4000, 1500, 200, 1}, AndroidUtils.CheckMemory());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the image
    public void saveImageToGalleryAnswersEmptyOrTheError() throws Exception {
        startGame();
        File image = new File(activity.getCacheDir(), "shot.png");
        Files.write(image.toPath(), FileUtils.ReadAssetFileBytes("bin/Data/splash.png"));
        List<String> answers = new ArrayList<>();
        // Both saves answer into the same list. The assertions expect the answers in call order:
        // an empty string for the saved file, then an error text naming the missing file.
        AndroidUtils.SaveImageToGallery(image.getPath(), "a shot", answers::add);
        AndroidUtils.SaveImageToGallery(new File(activity.getCacheDir(), "missing.png").getPath(), "none", answers::add);
        waitFor(() -> answers.size() == 2);

        assertEquals("", answers.get(0));
        assertTrue(answers.get(1), answers.get(1).contains("missing.png"));
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // Only the successful save broadcasts a media scan, so there is exactly one intent, and
        // its data is the saved file's URI.
        assertEquals(1, broadcasts.size());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
        assertEquals(Uri.fromFile(image), broadcasts.get(0).getData());
    }

    @Test
    public void mediaScanAndClipboard() {
        startGame();
        PhotoScanner.ToScanner(activity, new String[]{"/sdcard/DCIM/a.png"}, new String[]{"image/png"});
        // ToScanner goes through MediaScannerConnection, and the shadow records each path it is
        // given.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/DCIM/a.png"));

        PhotoScanner.CopyToClipboard("https://example.org/invite");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("https://example.org/invite", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void deviceUuidFromAndroidIdKeptAcrossCallsAndRestart() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        startGame();
        String uuid = AndroidUtils.getDeviceUuid();
        // The UUID is the name-based (type 3) UUID of ANDROID_ID's UTF-8 bytes.
        assertEquals(UUID.nameUUIDFromBytes("a1b2c3".getBytes(StandardCharsets.UTF_8)).toString(), uuid);
        assertEquals(uuid, AndroidUtils.getDeviceUuid());

        controller.pause().stop().destroy();
        // After ANDROID_ID changes and the game restarts, the first UUID still comes back, so the
        // value is kept once made rather than derived again.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "other");
        startGame();
        assertEquals(uuid, AndroidUtils.getDeviceUuid());
    }

    @Test
    public void deviceUuidWithoutAndroidIdIsMadeOnceAndKept() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, null);
        startGame();
        String uuid = AndroidUtils.getDeviceUuid();
        // A round trip through UUID.fromString proves the value is a well-formed canonical UUID.
        assertEquals(uuid, UUID.fromString(uuid).toString());
        assertNotEquals(UUID.nameUUIDFromBytes(new byte[0]).toString(), uuid);
        // A second call returns the same UUID.
        assertEquals(uuid, AndroidUtils.getDeviceUuid());
    }
}
