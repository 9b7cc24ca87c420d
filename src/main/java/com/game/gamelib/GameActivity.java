/*
 * Runs the Unity player activity and hands each of its lifecycle, new-intent, activity-result and
 * permission callbacks to a list of ActivityProxy objects created by reflection in onCreate. Each
 * override calls super first and then the proxies in array order, skipping null entries. A static
 * reference set in onCreate lets other code reach the running activity through self(). Key presses
 * go to a handler held by ContextHelper first, and the Unity player only sees the ones that
 * handler does not consume.
 */
package com.game.gamelib;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;

import com.game.gamelib.activity.ActivityProxy;
import com.game.gamelib.utils.ContextHelper;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class GameActivity extends UnityPlayerActivity {

    /**
     * Set to true in onPause and back to false in onResume, after the super call but before the
     * proxies run, so proxies already see the new value.
     */
    public boolean isPause=false;
    /**
     * Filled by LoadActivityProxy during onCreate, and the iteration order of every forwarding
     * loop below follows its order; becomes an empty array if loading throws.
     */
    ActivityProxy[] m_ActivityProxy;

    /**
     * Holds the most recently created instance; self() returns null until onCreate has run once.
     */
    private static GameActivity m_instance=null;
    public static GameActivity self(){
        return m_instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the proxies are loaded and given onCreate, so code they run can already
        // reach this activity through self().
        m_instance=this;

        // A reflective failure such as a missing class leaves the array unassigned, so it is
        // replaced with an empty one; the forwarding loops then run zero times.
        try {
            LoadActivityProxy();
        } catch (Exception e) {
            m_ActivityProxy = new ActivityProxy[0];
            e.printStackTrace();
        }

        int nLen = m_ActivityProxy.length;
        for(int idx=0;idx<nLen;idx++)
        {
            ActivityProxy ap = m_ActivityProxy[idx];
            if(ap==null)
                continue;
            ap.onCreate(savedInstanceState);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        int nLen = m_ActivityProxy.length;
        for(int idx=0;idx<nLen;idx++)
        {
            ActivityProxy ap = m_ActivityProxy[idx];
            if(ap==null)
                continue;
            ap.onStart();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int nLen = m_ActivityProxy.length;
        for(int idx=0;idx<nLen;idx++)
        {
            ActivityProxy ap = m_ActivityProxy[idx];
            if(ap==null)
                continue;
            ap.onNewIntent(intent);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        int nLen = m_ActivityProxy.length;
        for(int idx=0;idx<nLen;idx++)
        {
            ActivityProxy ap = m_ActivityProxy[idx];
            if(ap==null)
                continue;
            ap.onRestart();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        int nLen = m_ActivityProxy.length;
        for(int idx=0;idx<nLen;idx++)
        {
            ActivityProxy ap = m_ActivityProxy[idx];
            if(ap==null)
                continue;
            ap.onDestroy();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        int nLen = m_ActivityProxy.length;
        for(int idx=0;idx<nLen;idx++)
        {
            ActivityProxy ap = m_ActivityProxy[idx];
            if(ap==null)
                continue;
            ap.onStop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPause = true;
        int nLen = m_ActivityProxy.length;
        for(int idx=0;idx<nLen;idx++)
        {
            ActivityProxy ap = m_ActivityProxy[idx];
            if(ap==null)
                continue;
            ap.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPause=false;
        int nLen = m_ActivityProxy.length;
        for(int idx=0;idx<nLen;idx++)
        {
            ActivityProxy ap = m_ActivityProxy[idx];
            if(ap==null)
                continue;
            ap.onResume();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int nLen = m_ActivityProxy.length;
        for(int idx=0;idx<nLen;idx++)
        {
            ActivityProxy ap = m_ActivityProxy[idx];
            if(ap==null)
                continue;
            ap.onActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int nLen = m_ActivityProxy.length;
        for (int idx = 0; idx < nLen; idx++) {
            ActivityProxy ap = m_ActivityProxy[idx];
            if (ap == null)
                continue;
            ap.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // With no handler registered, the key goes straight to the Unity player.
        if(ContextHelper.self().onKeyDown!=null)
        {
            // A true result consumes the key and skips the default handling; false passes it on to
            // super.
            if(ContextHelper.self().onKeyDown.Invoke(keyCode)) return true;
        }
        return super.onKeyDown(keyCode,keyEvent);
    }

    /**
     * Instantiates each proxy class by name through its no-argument constructor; the order of adds
     * sets the order in which proxies receive callbacks.
     */
    void LoadActivityProxy() throws ClassNotFoundException, IllegalAccessException, InstantiationException, PackageManager.NameNotFoundException {
        List<ActivityProxy> ListActivityProxy = new ArrayList<ActivityProxy>();


        // 加入默认激活代理器 请注意优先级
        ActivityProxy apDefault = (ActivityProxy) Class.forName("com.game.activity.proxy.DefaultAcitvityProxy").newInstance();
        ListActivityProxy.add(apDefault);

        // The array is sized to match the list, so toArray fills this array itself and no new one
        // is allocated.
        m_ActivityProxy = new ActivityProxy[ListActivityProxy.size()];
        ListActivityProxy.toArray(m_ActivityProxy);
        // Each proxy is bound to this activity before any callback is forwarded to it, including
        // the onCreate that follows.
        for (ActivityProxy ap : m_ActivityProxy)
            ap.SetActivity(GameActivity.this);

    }
}
