/*
 * Static helpers that act on UnityPlayer.currentActivity: dialogs, app restart, runtime
 * permissions, memory figures, saving to the gallery, closing the splash, notch and navigation bar
 * sizes, and hiding or measuring Unity's soft-input dialog by reflection. Most view work is posted
 * to the UI thread with runOnUiThread, and those methods report back through IAction callbacks,
 * not return values. The memory, permission-check and size getters run on the calling thread.
 * Permission results flow through ContextHelper's multicast onRequestPermissionsResultCallback,
 * while the key-down and pause hooks are single fields on ContextHelper.
 */
package com.game.gamelib.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.game.gamelib.GameActivity;
import com.game.gamelib.event.IAction;
import com.game.gamelib.event.IFunc;
import com.game.gamelib.splash.SplashMgr;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.wcl.notchfit.NotchFit;
import com.wcl.notchfit.args.NotchProperty;
import com.wcl.notchfit.args.NotchScreenType;
import com.wcl.notchfit.core.OnNotchCallBack;

import java.io.File;
import java.lang.reflect.Field;

public class AndroidUtils {
    FragmentActivity _frameActivity;

    /**
     * Posted to the UI thread because dialogs are built there; the button has no listener, so
     * tapping it only closes the dialog.
     */
    public static void ShowMessageBox(final String title, final String msg, final String btnTitle) {
       runOnMainThread(new Runnable() {
           public void run() {
               new AlertDialog.Builder(UnityPlayer.currentActivity).setTitle(title).setMessage(msg).setPositiveButton(btnTitle, null).show();
           }
       });
    }

    /**
     * Compares the main looper's thread id with the current thread id; the SDK check passes from
     * API level 3 up and reports false below that.
     */
    public static boolean isMainThread(){
       return Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE ? Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId(): false;
    }

    /**
     * Starts the package's launch intent in a new task, with CLEAR_TASK removing the existing one,
     * then finishes this activity and kills the current process so the app comes back in a fresh
     * process.
     */
    public static void Reboot() {
        // 重新启动APP
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            Activity activity = UnityPlayer.currentActivity;
            final Intent intent = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Adds to a multicast delegate, so several callbacks can be registered together; each is
     * called once per permission in a result, with the request code, permission name and grant
     * result.
     */
    public static void AddRequestPermissionsResult(IAction.Three<Integer,String,Integer> callback)
    {
        ContextHelper.self().onRequestPermissionsResultCallback.add(callback);
    }

    /**
     * Replaces rather than adds: only the last function passed is kept in ContextHelper.onKeyDown.
     */
    public static void AddKeyDownNotify(IFunc.One<Boolean,Integer> notifyFunc)
    {
        ContextHelper.self().onKeyDown = notifyFunc;
    }

    /**
     * Replaces the single hook; ContextHelper's lifecycle counter calls it with true when the last
     * started activity stops and with false when the first one starts.
     */
    public static void OnApplicationPause(IAction.One<Boolean> notifyFunc)
    {
        ContextHelper.self().onApplicationPause = notifyFunc;
    }

    /**
     * From API 23, when drawing overlays is not yet allowed, this opens the system
     * overlay-permission screen for this package. The user's answer comes back to the activity's
     * onActivityResult with request code 10.
     */
    public static void RequestFloatViewPermission() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.canDrawOverlays(UnityPlayer.currentActivity)) {
                //启动Activity让用户授权
                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + UnityPlayer.currentActivity.getPackageName()));
                UnityPlayer.currentActivity.startActivityForResult(permissionIntent, 10);
            }
        }
    }

    /**
     * Despite its name, this requests the permission: it registers a listener and then asks with
     * request code 1 when the system would show a rationale, or 2 otherwise. Below API 23 nothing
     * happens and callback is never called.
     */
    public static void CheckSelfPermission(final String permission,final IAction.One<Integer> callback)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ContextHelper.self().onRequestPermissionsResultCallback.add(new IAction.Three<Integer,String,Integer>() {
                        // called makes the callback fire once only; the listener stays in the
                        // delegate afterwards and ignores every later result.
                        private boolean called;
                        @Override public void Invoke(Integer requestCode, String answered, Integer grantResult) {
                            // Example: a result of (2, permission, 0) passes this test and the
                            // callback gets 0, the granted value. A RequestPermissions call with
                            // code 1 or 2 for the same permission also matches, and then the
                            // callback gets the -1 that RequestPermissions sends first.
                            if (!called && (requestCode == 1 || requestCode == 2) && permission.equals(answered)) {
                                called = true;
                                callback.Invoke(grantResult);
                            }
                        }
                    });
                    boolean showRationale = UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(permission);
                    if (showRationale) {
                        ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{permission}, 1);
                    } else {
                        ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{permission}, 2);
                    }
                }
            }
        });
    }

    /**
     * Returns at once without prompting: PackageManager.PERMISSION_GRANTED (0) or
     * PERMISSION_DENIED (-1).
     */
    public static int CheckSelfPermission(final String permission)
    {
        return  ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity, permission);
    }

    public static void RequestPermissions(final int requestCode,final String permission)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // Every permission listener first gets this code and permission with grant result
                // -1. The real result arrives later through
                // ContextHelper.onRequestPermissionsResult.
                ContextHelper.self().onRequestPermissionsResultCallback.Invoke(requestCode,permission,-1);
                ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{permission}, requestCode);
            }
        });
    }

    public static long GetAvailMemory() {
        ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.availMem;//获得内存所剩余的  单位B
    }

    // 检测内存情况
    // 返回: [总内存, 可用内存, 阈值, 是否低内存(0:false 1:true)]
    public static long[] CheckMemory() {
        ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // All values are in bytes, and the lowMemory flag is stored as 1 or 0 so the whole result
        // fits in one long array.
        return new long[]{ info.totalMem, info.availMem, info.threshold, (info.lowMemory ? 1 : 0)};
    }

    /**
     * 弹框
     *
     */
    public static void ShowDialog(final String strTitle,final String strMsg,final String positiveButtonTitle,final IAction.Zero onPositiveButtonClick) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity).setTitle(strTitle).setMessage(strMsg);
                // positiveButtonTitle must not be null. An empty title shows the dialog with no
                // button, so onPositiveButtonClick is never called and may then be null.
                if (positiveButtonTitle.length() > 0) {
                    builder.setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface arg0, int arg1) {
                            onPositiveButtonClick.Invoke();
                        }
                    });
                }
                builder.create().show();
            }
        });
    }

    /**
     * On the UI thread, inserts the image into MediaStore and broadcasts a media scan for the
     * file. callback then gets an empty string on success, or the exception message on failure,
     * for example when the file cannot be read.
     */
    public static void SaveImageToGallery(final String filepath,final String description,final IAction.One<String> callback) {
        runOnMainThread(new Runnable() {
            public void run() {
                try {
                    Activity activity = UnityPlayer.currentActivity;
                    File file = new File(filepath);
                    MediaStore.Images.Media.insertImage(activity.getContentResolver(), file.getAbsolutePath(), file.getName(), description);
                    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    callback.Invoke("");
                } catch (Exception e) {
                    callback.Invoke(e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    public static void CloseSplash() {
        // Checked first because SplashMgr.self() would otherwise create a new instance just to
        // close it.
        if (SplashMgr.HasInstance() == false) {
            return;
        }
        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            public void run() {
                SplashMgr.self().CloseSplash();
                // Clearing the singleton after closing makes any later call stop at the
                // HasInstance check.
                SplashMgr.self().Destroy();
            }
        });
    }

    //测试调用回调
    public static void TestCallback(IAction.Three<Integer, String[], Integer[]> callback)
    {
        // Calls callback at once on the calling thread with fixed values: 0, ["a","b","c"] and
        // [1,2,3], to test array parameters.
        String[] strArr = new String[]{"a","b","c"};
        Integer[] intArr = new Integer[]{1,2,3};
        callback.Invoke(0, strArr, intArr);
    }

    /**
     * Used by ShowMessageBox and SaveImageToGallery; it posts to the UI thread even when the
     * caller is already on it.
     */
    private static void runOnMainThread(Runnable runnable) {
        UnityPlayer.currentActivity.runOnUiThread(runnable);
    }

    public static boolean isAppActivityPause() {
        // Reads the isPause flag on GameActivity's shared instance.
        return GameActivity.self().isPause;
    }

    //获取设备的唯一标识
    public static String getDeviceUuid()
    {
        return  DeviceUuidFactory.getDeviceUuid();
    }

    /**
    * Fit Android Notch Screen
    * @param callback return device is Notch Enable
    */
    public static void ShowFullScreen(IAction.Three<Boolean,Integer,Integer> callback)
    {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                NotchFit.fit(activity, NotchScreenType.FULL_SCREEN, new OnNotchCallBack() {
                    @Override public void onNotchReady(NotchProperty notchProperty) {
                        notchProperty.isNotchEnable();//判断设备是否全面屏
                    }
                });
                // This second fit does the reporting. Example: a notch 100 px wide and 80 px tall
                // sends "true|100|80" to OnScreenAdapation on the ScreenMgr object in Unity and
                // then calls callback(true, 100, 80). Without a notch nothing is sent, and
                // callback still gets false along with the sizes NotchFit reports.
                NotchFit.fit(activity, NotchScreenType.FULL_SCREEN, new OnNotchCallBack() {
                    @Override public void onNotchReady(NotchProperty notchProperty) {
                        if (notchProperty.isNotchEnable()) {
                            UnityPlayer.UnitySendMessage("ScreenMgr","OnScreenAdapation", "" + notchProperty.isNotchEnable() + "|" + notchProperty.getNotchWidth() + "|" + notchProperty.getNotchHeight());
                        }
                        callback.Invoke(notchProperty.isNotchEnable(), notchProperty.getNotchWidth(), notchProperty.getNotchHeight());
                    }
                });
            }
        });
    }

    @SuppressLint("NewApi")
    public static boolean checkDeviceHasNavigationBar() {

        // 是否有物理按键
        boolean hasMenuKey = ViewConfiguration.get(UnityPlayer.currentActivity).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        // Returns true only when the device reports neither a permanent menu key nor a back key.
        if(hasMenuKey || hasBackKey){
            //有物理键，视为没有虚拟导航栏
            return false;
        }else{
            //没有物理键，视为有虚拟导航栏
            return true;
        }

    }

    /**
     * Returns 0 when checkDeviceHasNavigationBar finds no bar; otherwise it returns the framework
     * dimension navigation_bar_height in pixels.
     */
    public static int getNavigationBarHeight(){

        if (!checkDeviceHasNavigationBar())
        {
            return 0;
        }

        Resources resources =  UnityPlayer.currentActivity.getResources();

        // If the resource does not exist, getIdentifier returns 0 and getDimensionPixelSize then
        // throws Resources.NotFoundException.
        int resourceId = resources.getIdentifier("navigation_bar_height","dimen","android");

        return resources.getDimensionPixelSize(resourceId);

    }

    // 通过反射查找Unity软键盘输入框
    public static void HideUnitySoftKeyboard()
    {
        Log.e("Unity", "HideUnitySoftKeyboard");
        // Needs currentActivity to be a UnityPlayerActivity: the code reads that class's private
        // mUnityPlayer field from it, then reads the player's field named b and casts it to
        // Dialog. Other runtime exceptions, such as a failed cast, are not caught here.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    Log.e("Unity", UnityPlayerActivity.class.toString());
                    Field unityPlayerField = UnityPlayerActivity.class.getDeclaredField("mUnityPlayer");
                    unityPlayerField.setAccessible(true);
                    UnityPlayer unityPlayerObj = (UnityPlayer)unityPlayerField.get(UnityPlayer.currentActivity);

                    Field softInputDialogField = UnityPlayer.class.getDeclaredField("b");
                    softInputDialogField.setAccessible(true);

                    Dialog softInputDialog = (Dialog)softInputDialogField.get(unityPlayerObj);
                    if (softInputDialog == null)
                    {
                        Log.e("Unity", "找不到softInputDialog");
                        return;
                    }
                    //隐藏键盘输入框
                    softInputDialog.getWindow().getDecorView().setVisibility(View.INVISIBLE);
                }
                catch (NoSuchFieldException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取键盘的高度
     * @param hideKeyboardAction    为true时隐藏键盘输入框，且不计入其高度
     * @return 返回键盘高度
     */
    public static int GetKeyboardHeight(boolean hideKeyboardAction)
    {
        // Runs on the calling thread, unlike HideUnitySoftKeyboard, and reads the same reflected
        // fields.
        try
        {
            Field unityPlayerField = UnityPlayerActivity.class.getDeclaredField("mUnityPlayer");
            unityPlayerField.setAccessible(true);
            UnityPlayer unityPlayer = (UnityPlayer) unityPlayerField.get(UnityPlayer.currentActivity);
            View rootView = unityPlayer.getView();

            Rect r = new Rect();
            //获取当前界面可视部分
            rootView.getWindowVisibleDisplayFrame(r);

            int inputDialogHeight = 0;
            // 通过反射取得Unity的软键盘输入框
            Field softInputDialogField = UnityPlayer.class.getDeclaredField("b");
            softInputDialogField.setAccessible(true);
            Dialog softInputDialog = (Dialog)softInputDialogField.get(unityPlayer);
            if (softInputDialog != null)
            {
                View decorView = softInputDialog.getWindow().getDecorView();
                // When hiding, the input dialog's height is left out of the sum.
                if (!hideKeyboardAction)
                {
                    inputDialogHeight = decorView.getHeight();
                }
                else
                {
                    //隐藏键盘输入框
                    decorView.setVisibility(View.INVISIBLE);
                }
            }
            else
            {
                Log.e("Unity", "找不到softInputDialog");
            }
            //获取屏幕的高度
            int screenHeight = UnityPlayer.currentActivity.getResources().getDisplayMetrics().heightPixels;
            //计算键盘高度
            return screenHeight - r.top - r.bottom + inputDialogHeight;
        }
        catch (NoSuchFieldException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        // Reached only when a reflected field is missing or cannot be accessed.
        return 0;
    }

    // 测试从unity中获取数组
    public static String[] TestStringArr(String[] arr) {
        // Returns the array as received, so the caller can check that it arrived intact.
        return arr;
    }

    // 测试从unity中获取数组
    public static String[] TestStringArr2(String[] strArr, int i) {
        return strArr;
    }
}
