/*
 * Shows a full-screen splash image over the Unity player and removes it later. onCreate stores the
 * UnityPlayer and opens the splash. OpenSplash decodes bin/Data/splash.png from the assets into an
 * ImageView added to that player, and CloseSplash removes the view and recycles the bitmap. The
 * single instance is reached through self(); Destroy clears it so HasInstance reports false, and
 * AndroidUtils.CloseSplash calls CloseSplash and then Destroy on the UI thread.
 */
package com.game.gamelib.splash;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import java.io.InputStream;

//安卓闪屏管理类
public class SplashMgr {
    private static SplashMgr mInstance;

    public static SplashMgr self() {
        // Lazy creation under the class lock; the second null check stops two threads that both
        // saw null from each creating an instance.
        if (mInstance == null) {
            synchronized (SplashMgr.class) {
                if (mInstance == null) {
                    mInstance = new SplashMgr();
                }
            }
        }
        return mInstance;
    }
    public static boolean HasInstance() {
        return mInstance != null;
    }
    public void Destroy() {
        // Only drops the static reference and does not remove the view, so CloseSplash must run
        // first, as AndroidUtils.CloseSplash does.
        mInstance = null;
    }

    UnityPlayer m_unityPlayer;        //unity框架

    private ImageView m_splashView = null;
    private Bitmap m_splashBmp = null;
    ///////////////////////详细函数定义////////////////////
    // 初始化
    public void onCreate(UnityPlayer player, Bundle bundle) {
        m_unityPlayer = player;
        OpenSplash();
    }

    // 启动闪屏
    public void OpenSplash() {
        // While a splash view exists, further calls do nothing.
        if (m_splashView != null) {
            return;
        }
        // Any failure here is printed. A missing asset makes open throw before any view is added,
        // so nothing is shown.
        try {
            // 从assets中读取splash.png
            InputStream is = UnityPlayer.currentActivity.getAssets().open("bin/Data/splash.png");
            if (is == null) {
                return;
            }
            //ImageView设置显示全屏图片，居中剪裁，如有黑边，考虑放大图片尺寸
            m_splashView = new ImageView(UnityPlayer.currentActivity);
            // FILL_PARENT is the same value as MATCH_PARENT, so the view covers the whole player.
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
            fl.gravity = Gravity.CENTER;
            m_splashView.setLayoutParams(fl);
            m_splashView.setBackgroundColor(Color.WHITE);
            m_splashView.setScaleType(ImageView.ScaleType.CENTER);
            // The white-backed view is attached before decoding, so if decodeStream returns null
            // for unreadable data, a plain white cover stays in place.
            m_unityPlayer.addView(m_splashView);

            // 解码图片
            m_splashBmp = BitmapFactory.decodeStream(is);
            is.close();

            m_splashView.setImageBitmap(m_splashBmp);
            // Once the bitmap is set, the scale type changes from CENTER to CENTER_CROP, which
            // fills the view and crops the edges that do not fit.
            m_splashView.setScaleType(ImageView.ScaleType.CENTER_CROP); //保持宽高比例，有剪裁
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 关闭闪屏
    public void CloseSplash() {
        try {
            if (m_splashView != null) {
                // The view is removed before its bitmap is recycled, so the recycled bitmap is
                // never drawn.
                m_unityPlayer.removeView(m_splashView);
                m_splashView = null;
            }

            if (m_splashBmp != null) {
                m_splashBmp.recycle();
                m_splashBmp = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
