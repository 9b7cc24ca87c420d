/*
 * Hub for app-wide activity and application events. Lifecycle events keyed by enEventType each get
 * a one-argument delegate, created on first use and shared by AddEvent, RemoveEvent and CallEvent.
 * Activity results and permission results are passed on through multicast delegates, with one call
 * per permission. onKeyDown and onApplicationPause are single hooks that can be replaced. Init
 * must be called with the Application before getContext is used, because it stores the application
 * and registers the lifecycle callbacks that turn a count of started activities into pause and
 * resume notifications.
 */
package com.game.gamelib.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.game.gamelib.event.IAction;
import com.game.gamelib.event.IFunc;
import com.game.gamelib.event.JAction;
import com.game.gamelib.event.enEventType;

import java.util.Hashtable;

public class ContextHelper {
	private static ContextHelper m_instance=null;
	/**
	 * The instance is created on the first call and reused after that.
	 */
	public static ContextHelper self() {
		if(m_instance==null) {
			m_instance=new ContextHelper();
		}
		return m_instance;
	}

	Hashtable<enEventType,JAction.One> m_msgDict=new Hashtable<enEventType,JAction.One>();
	/**
	 * The first lookup creates and stores an empty delegate, so RemoveEvent or CallEvent on an
	 * unused type leaves an empty entry behind and calls nothing.
	 */
	public JAction.One GetDelegate(enEventType type) {
		if(m_msgDict.containsKey(type)) {
			return m_msgDict.get(type);
		}
		else {
			JAction.One<Object> delegateObj=new JAction.One<Object>();
			m_msgDict.put(type,delegateObj);
			return delegateObj;
		}
	}
	public void AddEvent(enEventType type, IAction.One action) {
		JAction.One<Object> delegateObj=GetDelegate(type);
		delegateObj.add(action);
	}
	public void RemoveEvent(enEventType type, IAction.One action) {
		JAction.One<Object> delegateObj=GetDelegate(type);
		delegateObj.remove(action);
	}
	public void CallEvent(enEventType type) {
		JAction.One<Object> delegateObj=GetDelegate(type);
		// Listeners receive null as their argument.
		delegateObj.Invoke(null);
	}
	public void CallEvent(enEventType type ,Object o) {
		JAction.One<Object> delegateObj=GetDelegate(type);
		delegateObj.Invoke(o);
	}

	public JAction.Three<Integer,Integer,Intent> onActivityResultCallback=new JAction.Three<Integer,Integer,Intent>();
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		onActivityResultCallback.Invoke(requestCode, resultCode, data);
	}

	public JAction.Three<Integer,String,Integer> onRequestPermissionsResultCallback=new JAction.Three<Integer,String,Integer>();
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Example: request code 2 with permissions {A, B} and grants {0, -1} invokes the delegate
		// twice, with (2, A, 0) and then (2, B, -1). grantResults must be at least as long as
		// permissions.
		for(int i=0,n=permissions.length;i<n;++i) {
			String permission = permissions[i];
			Integer grantResult = grantResults[i];
			onRequestPermissionsResultCallback.Invoke(requestCode, permission, grantResult);
		}
	}

	public IFunc.One<Boolean,Integer> onKeyDown;

	public IAction.One<Boolean> onApplicationPause;

	//get application context
	private static Application m_appContext;
	public Context getContext()
	{
		// Throws NullPointerException until Init has stored the Application; m_appContext is
		// static while the other fields belong to the instance.
		return m_appContext.getApplicationContext();
	}
	public Application getAppContext()
	{
		return m_appContext;
	}

	public void Init(Application context) {
		m_appContext = context;
		RegisterAppSwitchEvent();
	}

	/**
	 * Count of activities that have started but not yet stopped.
	 */
	private int mFinalCount;
	void RegisterAppSwitchEvent() {
		// Below API 14 no callbacks are registered, so onApplicationPause is never called.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			m_appContext.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks(){
				@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState)
				{
				}
				@Override public void onActivityStarted(Activity activity)
				{
					// Rising from 0 to 1 means the app has come to the foreground.
					mFinalCount++;
					//如果mFinalCount ==1，说明是从后台到前台
					if (mFinalCount == 1 && onApplicationPause != null) {
						onApplicationPause.Invoke(false);
					}
				}
				@Override public void onActivityResumed(Activity activity)
				{
				}
				@Override public void onActivityPaused(Activity activity)
				{
				}
				@Override public void onActivityStopped(Activity activity)
				{
					// Falling to 0 means no started activity remains, which is reported as the app
					// going to the background.
					mFinalCount--;
					//如果mFinalCount ==0，说明是前台到后台
					Log.i("onActivityStopped", "" + mFinalCount);
					if (mFinalCount == 0  && onApplicationPause != null)
					{
						onApplicationPause.Invoke(true);
					}
				}
				@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState)
				{
				}
				@Override public void onActivityDestroyed(Activity activity)
				{
				}
			});
		}
	}
}
