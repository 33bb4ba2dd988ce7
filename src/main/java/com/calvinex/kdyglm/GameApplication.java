/*
 * Application singleton that initialises the Xiaomi game SDK once at process start and tracks live
 * activities. Activities register on creation and unregister on destroy, so exit can finish every
 * one of them before killing the process.
 */
package com.calvinex.kdyglm;

import android.app.Activity;
import android.app.Application;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.yueyugam.utils.L;

import java.util.LinkedList;
import java.util.List;

public class GameApplication extends Application{

	/**
	 * Filled by addActivity and emptied by removeActivity, called from each activity's onCreate
	 * and onDestroy.
	 */
	private List<Activity> list = new LinkedList<Activity>();
	
	/**
	 * Set in onCreate, which runs before any activity is created, so activities can call
	 * getInstance.
	 */
	private static GameApplication instance;
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		L.isDebug=true;//设置调试开关
		MiAppInfo appInfo = new MiAppInfo();
		appInfo.setAppId(Constant.APP_ID);
		appInfo.setAppKey(Constant.APP_KEY);
		MiCommplatform.Init(this, appInfo);
	}
	
	public static GameApplication getInstance(){
		return instance;
	}
	
	public void addActivity(Activity activity){
		list.add(activity);
	}
	
	public void removeActivity(Activity activity){
		list.remove(activity);
	}
	
	public void exit(){
		for (Activity activity : list) {
			activity.finish();
		}
		// Finishing first lets each activity run its teardown before the process ends.
		System.exit(0);
	}
}
