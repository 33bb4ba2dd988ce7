/*
 * Stand-in for the Xiaomi game-center SDK's platform entry (sign-in and billing), which can't be had
 * here. Sign-in answers 0 with one local account and a new session id each time; billing answers
 * unpaid unless a test's own call sets it to pay. It keeps what the app handed it.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.UUID;

public class MiCommplatform {

	public static final long LOCAL_UID = 20170001L;

	private static MiCommplatform instance;

	private MiAppInfo appInfo;

	private MiBuyInfo lastBuyInfo;

	private int nextLoginCode = 0;

	private boolean paying = false;

	public static void Init(Context context, MiAppInfo appInfo) {
		instance = new MiCommplatform();
		instance.appInfo = appInfo;
	}

	public static MiCommplatform getInstance() {
		return instance;
	}

	public void miLogin(Activity activity, OnLoginProcessListener listener) {
		int code = nextLoginCode;
		nextLoginCode = 0;
		listener.finishLoginProcess(code, code == 0 ? new MiAccountInfo(LOCAL_UID, UUID.randomUUID().toString()) : null);
	}

	public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
		lastBuyInfo = buyInfo;
		listener.finishPayProcess(paying ? 0 : -18004);
	}

	/** For tests: the code the next sign-in answers with. */
	public void setNextLoginCode(int code) {
		nextLoginCode = code;
	}

	/** For tests only: whether billing answers paid. */
	public void setPaying(boolean paying) {
		this.paying = paying;
	}

	public MiAppInfo getAppInfo() {
		return appInfo;
	}

	public MiBuyInfo getLastBuyInfo() {
		return lastBuyInfo;
	}
}
