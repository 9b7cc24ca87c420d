/*
 * Checks three plug-in areas: asset reads and copies, the Java side of the Unity bridge calls, and
 * the multicast delegates and event types. Asset copies are compared byte for byte with the source
 * file under src/main/assets, and the async copy is polled through waitFor until its callback
 * fires. The delegate test keeps one shared list, so its final assertions also prove the order and
 * count of listener calls across actions, funcs and ContextHelper events.
 */
package com.game.gamelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.game.gamelib.event.IAction;
import com.game.gamelib.event.JAction;
import com.game.gamelib.event.JFunc;
import com.game.gamelib.event.enEventType;
import com.game.gamelib.io.FileUtils;
import com.game.gamelib.utils.AndroidUtils;
import com.game.gamelib.utils.ContextHelper;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class AssetsBridgeEventsTest extends GameTestBase {

    @Test
    public void assetFilesReadAndCopied() throws Exception {
        startGame();
        byte[] splash = FileUtils.ReadAssetFileBytes("bin/Data/splash.png");
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/bin/Data/splash.png")), splash);
        // A missing asset is expected to give null rather than throw.
        assertNull(FileUtils.ReadAssetFileBytes("bin/missing.txt"));

        // a folder (Robolectric lists nested asset files flat, so the folder here holds files only)
        File folder = new File(activity.getFilesDir(), "folder/Data");
        FileUtils.CopyAssets("bin/Data", folder.getPath());
        assertArrayEquals(splash, Files.readAllBytes(new File(folder, "splash.png").toPath()));
        File one = new File(activity.getFilesDir(), "one.png");
        // Copying a single file path writes the file itself at the target path, not a folder
        // holding it.
        FileUtils.CopyAssets("bin/Data/splash.png", one.getPath());
        assertArrayEquals(splash, Files.readAllBytes(one.toPath()));

        File async = new File(activity.getFilesDir(), "async/splash.png");
        // Starts at -1 so the wait can tell a callback that has not run from a zero-length file.
        // The length is read inside the callback, which proves the copy was complete before the
        // callback fired.
        long[] sizeAtCallback = {-1};
        FileUtils.CopyAssetsSync("bin/Data", async.getParent(), () -> sizeAtCallback[0] = async.length());
        waitFor(() -> sizeAtCallback[0] >= 0);
        assertEquals(splash.length, sizeAtCallback[0]);
    }

    @Test
    public void bridgeChecksHandBackWhatUnitySent() throws Exception {
        Object[] got = new Object[3];
        // The assertions read got right after the call with no wait, so TestCallback must answer
        // synchronously.
        AndroidUtils.TestCallback((code, names, numbers) -> { got[0] = code; got[1] = names; got[2] = numbers; });
        assertEquals(0, got[0]);
        assertArrayEquals(new String[]{"a", "b", "c"}, (String[]) got[1]);
        assertArrayEquals(new Integer[]{1, 2, 3}, (Integer[]) got[2]);

        String[] sent = {"x", "y"};
        assertArrayEquals(sent, AndroidUtils.TestStringArr(sent));
        // With index 1, TestStringArr2 is still expected to return the whole array.
        assertArrayEquals(sent, AndroidUtils.TestStringArr2(sent, 1));

        assertTrue(AndroidUtils.isMainThread());
        boolean[] onWorker = {true};
        // The worker thread is not the main looper thread, so it must see false. join makes the
        // worker's write visible before the assert.
        Thread worker = new Thread(() -> onWorker[0] = AndroidUtils.isMainThread());
        worker.start();
        worker.join();
        assertFalse(onWorker[0]);
    }

    @Test
    public void delegatesCallEachListenerOnceInOrder() {
        List<String> calls = new ArrayList<>();
        IAction.One<String> first = s -> calls.add("first " + s);
        IAction.One<String> second = s -> calls.add("second " + s);
        JAction.One<String> action = new JAction.One<>();
        action.add(first);
        action.add(second);
        // first is added twice, but the expected list shows it running once per Invoke, so a
        // duplicate add has no effect.
        action.add(first);
        action.Invoke("1");
        action.remove(first);
        // Removing an absent listener must not throw, and it must not drop second.
        action.remove(first);
        action.Invoke("2");
        // Trace: Invoke("1") runs first and then second in add order, and Invoke("2") runs only
        // second.
        assertEquals(List.of("first 1", "second 1", "second 2"), calls);

        JFunc.Two<Boolean, String, Integer> func = new JFunc.Two<>();
        func.add((s, n) -> calls.add("func " + s + n));
        func.Invoke("f", 3);
        // Index 3 is the first entry after the three action calls.
        assertEquals("func f3", calls.get(3));

        IAction.One<Object> listener = o -> calls.add("event " + o);
        ContextHelper.self().AddEvent(enEventType.ePause, listener);
        ContextHelper.self().CallEvent(enEventType.ePause, "payload");
        // eResume has no listener here, so this call adds nothing.
        ContextHelper.self().CallEvent(enEventType.eResume, "other");
        ContextHelper.self().RemoveEvent(enEventType.ePause, listener);
        // After the removal, the call with no argument reaches nobody, which is why the list ends
        // at "event payload".
        ContextHelper.self().CallEvent(enEventType.ePause);
        assertEquals(List.of("first 1", "second 1", "second 2", "func f3", "event payload"), calls);
    }
}
