package com.game.gamelib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.vending.billing.PlayStoreBillingService;
import com.game.gamelib.utils.ContextHelper;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts GameActivity as Android does, from the manifest's launcher entry; reads what Unity receives. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected ActivityController<GameActivity> controller;
    protected GameActivity activity;

    protected GameActivity startGame() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, so tests begin with a
        // running game.
        controller = Robolectric.buildActivity(GameActivity.class, launch).setup();
        activity = controller.get();
        return activity;
    }

    protected UnityPlayer unityPlayer() {
        // Assumes the UnityPlayer is the first child of the content view.
        return (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What Unity's C# received through UnitySendMessage, as "GameObject.Method(message)". */
    protected static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // Relies on every UnitySendMessage being logged under the tag "Unity".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work done on other threads posts back to it). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s. A timeout does not fail here; the caller's
        // assertion reports it.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // A last idle runs anything posted just as the condition came true.
        idle();
    }

    protected static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // Needed for private fields; pass a null target for static fields.
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Installs the Play Store's billing stand-in on the device, as the service that IabHelper binds. */
    public static PlayStoreBillingService installPlayStore() {
        Application app = RuntimeEnvironment.getApplication();
        PlayStoreBillingService store = new PlayStoreBillingService(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        // The service must be registered before its filter is added, so that bindService resolves
        // the BIND intent to it.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(bind.getAction()));
        // The connection that binds this intent receives the given store as its binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, store);
        return store;
    }

    /** Waits for Unity to receive a message that starts with the prefix, and gives it. */
    protected static String awaitUnity(String prefix) throws InterruptedException {
        waitFor(() -> unityMessages().stream().anyMatch(m -> m.startsWith(prefix)));
        // With no match, it returns every received message so that the failing assertion shows
        // what arrived.
        return unityMessages().stream().filter(m -> m.startsWith(prefix)).findFirst().orElse("none: " + unityMessages());
    }

    /** Waits until the billing helper's async work has ended and answered on the main thread. */
    protected static void awaitBilling() throws InterruptedException {
        // Depends on the helper naming its worker threads with the prefix "iab-".
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("iab-")));
    }

    /** The plug-in keeps singletons in statics: a new app per test starts from none. */
    @After
    public void resetSingletons() throws Exception {
        // Field names must match the declared statics exactly; a rename there makes this teardown
        // throw.
        setField(ContextHelper.class, null, "m_instance", null);
        setField(com.game.gamelib.splash.SplashMgr.class, null, "mInstance", null);
        setField(com.google.GooglePurchase.class, null, "m_instance", null);
        setField(com.google.GoogleInAppPay.class, null, "listener", null);
        setField(com.google.GoogleSdk.class, null, "m_instance", null);
    }
}
