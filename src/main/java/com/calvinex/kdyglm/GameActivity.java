/*
 * Hosts the Egret game inside one full-screen portrait activity and bridges it to the Xiaomi game
 * SDK. Startup runs in a fixed order: checkNewPackage asks the server for a newer APK, then either
 * offers a download or calls sdkLogin, and only a successful login calls enterGame. enterGame
 * builds the engine, its options and its named runtime interfaces. The game then calls back into
 * Java through those interfaces to get the login string, report server and role data, start
 * payments and request reloads. Role and server fields are filled by the game's enterGame call and
 * later read by gameSDKPay.
 */
package com.calvinex.kdyglm;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.yueyugam.utils.AppUtils;
import com.yueyugam.utils.HttpUtils;
import com.yueyugam.utils.L;
import com.yueyugam.utils.T;
import com.yueyugam.utils.UiHelper;
import com.yueyugam.utils.UpdateManager;
import com.calvinex.kdyglm.mi.R;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.egret.egretframeworknative.engine.IGameZipUpdateListener;
import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity extends Activity {

	/**
	 * Package size text from the version check, shown as-is in the download prompt.
	 */
	private String str_apk_size;

	private EgretGameEngine gameEngine;

	private View gameEngineView;

	private RelativeLayout gameRl;

	private LinearLayout splashLl;

	/**
	 * Message code that reloadHandler reacts to; no other code is handled.
	 */
	private final int RELOAD_GAME = 1;

	private String egretRoot;

	private String gameId;

	private String loaderUrl;

	private String updateUrl;

	/**
	 * Used as the loader URL when UPDATE_FLAG is neither 1 nor 2.
	 */
	private final static String EGRET_PUBLISH_ZIP = Constant.GAME_ZIP_VERSION;

	private final static String EGRET_ROOT = "egret";

	protected static final String TAG = "kdyglm";

	/**
	 * Created while the activity is constructed on the main thread, so every Runnable posted to it
	 * runs on the UI thread; network callbacks use it to touch views.
	 */
	private Handler uiHandler = new Handler();

	private String download_url;
	// true：进入游戏断点调试模式，在Chrome中调试游戏
	private Boolean debugMode = Constant.debugMode;

	/**
	 * Stays -1 until the game calls the enterGame interface, so a payment made before that carries
	 * -1 as the server part of its user info.
	 */
	private int mServerID = -1;

	private String mServerName = null;

	private String payCallBackURL = "";

	private String mGameRoleID = "";

	private String mGameRoleName = "";

	private String mGameRoleLevel = "1";

	private String mGameRoleVip = "0";

	private String mGameRoleDiamond = "0";

	/**
	 * Set to "xiaomi|uid|session" after a successful SDK login and handed to the game by the
	 * loginInit interface.
	 */
	private String userLoginMsg;

	public void gameLogout() {
		// dispatchMessage runs handleMessage at once on the calling thread instead of queueing the
		// message.
		Message msg = new Message();
		msg.what = RELOAD_GAME;
		reloadHandler.dispatchMessage(msg);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GameApplication.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
											WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_main);

		// Login and engine startup hang off this call; nothing else starts them.
		checkNewPackage();
	}

	public void checkNewPackage() {
		String versionName = AppUtils.getVersionName(this);
		int versionCode = AppUtils.getVersionCode(this);
		String checkUrl = Constant.CHECK_DOWNLOAD_URL;
		if (debugMode) {
			checkUrl = Constant.DEBUG_CHECK_DOWNLOAD_URL;
		}
		// Example: version 1.0 with code 5 appends "?versionName=1.0&versionCode=5&plate=xiaomi".
		checkUrl += "?versionName=" + versionName + "&versionCode=" + versionCode + "&plate=" + Constant.PLATE_CODE;
		try {
			HttpUtils.doPostAsyn(checkUrl, "", new HttpUtils.CallBack() {
					@Override
					public void onRequestComplete(String result) {
						try {
							JSONObject json = new JSONObject(result);
							int type = json.getInt("type");
							// is_update is read before type, so a reply without it throws and goes
							// to the login fallback with UPDATE_FLAG left at 1.
							int updateFlag = json.getInt("is_update");
							// Any value other than 1 switches the engine to the bundled zip; for
							// example {"type":0,"is_update":0} sets 0, logs in, and
							// setLoaderUrl(0) picks the bundled zip.
							if (updateFlag != 1){
								Constant.UPDATE_FLAG = 0;
							}
							if (type == 1) {
								download_url = json.getString("package_url");

								str_apk_size = json.getString("package_size");
								
								// The HTTP callback may not run on the UI thread, so the dialog is
								// posted to uiHandler.
								uiHandler.post(new Runnable() {
										@Override
										public void run() {
											openAskDownloadWindow();
										}
									});

							} else {
								// No new package, so go straight to login.
								sdkLogin();
							}
						} catch (JSONException e) {
							// A reply that is not valid JSON or lacks a key still lets the player
							// log in instead of stalling.
							sdkLogin();
							e.printStackTrace();
						}
					}
				});
		} catch (Exception e) {
			sdkLogin();
			e.printStackTrace();
		}
	}

	/**
	 * 询问是否下载游戏
	 */
	private void openAskDownloadWindow() {
		UiHelper.showQuestionDialog(GameActivity.this, "发现新版本",
				" 是否下载最新版本口袋妖怪联盟? (包体:" + str_apk_size + ")",
				new UiHelper.OnClickYesListener() {
					@Override
					public void onClickYes() {
						showDownloadView();
					}
				}, new UiHelper.OnClickNoListener() {
					@Override
					public void onClickNo() {
						// Declining the new package closes the app; login is never reached on this
						// path.
						GameActivity.this.finish();
						System.exit(0);
					}
				});
	}

	/**
	 * 开始下载游戏
	 */
	private void showDownloadView() {
		uiHandler.post(new Runnable() {
				@Override
				public void run() {
					RelativeLayout rl = findViewById(R.id.download_rl);
					rl.setVisibility(View.VISIBLE);
					ProgressBar pb = findViewById(R.id.download_pb);
					TextView pt = findViewById(R.id.download_text);

					// The progress bar and text are handed to UpdateManager, which reports
					// download progress through them.
					final UpdateManager manager = new UpdateManager(GameActivity.this, download_url, pb, pt);

					try {
						manager.downloadApk();
					} catch (Exception e) {
						showDownloadErrorDialog();
					}
				}
			});
	}

	private void showUpdateErrorDialog() {
		uiHandler.post(new Runnable() {
				@Override
				public void run() {

					UiHelper.showQuestionDialog(GameActivity.this, "提示", "Error! 请尝试退出重新登录游戏",
							new UiHelper.OnClickYesListener() {
								@Override
								public void onClickYes() {
									exit();
								}
							}, new UiHelper.OnClickNoListener() {
								@Override
								public void onClickNo() {
									
								}
							});
				}
			});
	}

	private void showDownloadErrorDialog() {
		uiHandler.post(new Runnable() {
				@Override
				public void run() {
					UiHelper.showQuestionDialog(GameActivity.this, "提示", "下载失败!请尝试退出重新登录游戏",
							new UiHelper.OnClickYesListener() {
								@Override
								public void onClickYes() {
									exit();
								}
							}, new UiHelper.OnClickNoListener() {
								@Override
								public void onClickNo() {
									exit();
								}
							});
				}
			});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GameApplication.getInstance().removeActivity(this);
	}

	private void enterGame() {

		// Game files live in an "egret" folder under the app's private files directory.
		egretRoot = new File(getFilesDir(), EGRET_ROOT).getAbsolutePath();
		gameId = "local";

		// Must run before getGameOptions, which copies loaderUrl and updateUrl into the engine
		// options.
		setLoaderUrl(Constant.UPDATE_FLAG);

		gameEngine = new EgretGameEngine();

		HashMap<String, Object> options = getGameOptions();
		gameEngine.game_engine_set_options(options);

		setInterfaces();

		// Options and runtime interfaces are set on the engine before it is initialised; the view
		// is fetched only after init.
		gameEngine.game_engine_init(this);

		//获取游戏view
		gameEngineView = gameEngine.game_engine_get_view();
		//将game view添加到activity中
		gameRl = findViewById(R.id.game_rl);
		splashLl = findViewById(R.id.splash_ll);

		RelativeLayout rl = findViewById(R.id.init_rl);
		rl.setVisibility(View.VISIBLE);

		gameRl.addView(gameEngineView);
		//获取loadingView，用于加载进度显示和游戏zip更新
		final GameLoadingView loadingView = new GameLoadingView(this,splashLl,rl);

		gameEngine.game_engine_set_loading_view(loadingView);

		gameEngine.game_engine_set_game_zip_update_listener(new IGameZipUpdateListener() {

				@Override
				public void onGameZipUpdateSuccess() {
				}

				@Override
				public void onGameZipUpdateError() {
					// A failed zip update shows the exit prompt; there is no retry.
					showUpdateErrorDialog();
				}

				@Override
				public void onGameZipUpdateProgress(float progress) {
					loadingView.onGameZipUpdateProgress(progress);
				}
			});

	}

	private void hideSplashView(){
		// The 800 ms delay keeps the splash up briefly after the game has received its login data.
		uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {

					splashLl.setVisibility(View.GONE);

					RelativeLayout rl = findViewById(R.id.init_rl);
					rl.setVisibility(View.GONE);
				}
			}, 800);
	}


	private void setInterfaces() {
		/**
		 * egret向App需要传入的参数,目前只支持string
		 */
		gameEngine.setRuntimeInterface("loginInit", new IRuntimeInterface() {
				@Override
				public void callback(String message) {

					// Without a completed login the game gets only the platform code instead of
					// the uid and session.
					if (userLoginMsg == null){
						userLoginMsg = Constant.PLATE_CODE;
					}	
					gameEngine.callEgretInterface("loginInitCallBack", userLoginMsg);

					// The splash is taken down only once the game has asked for its login data.
					hideSplashView();
				}
			});

		gameEngine.setRuntimeInterface("initGameInfo", new IRuntimeInterface() {
				@Override
				public void callback(String message) {
					// The whole message is kept as the payment callback address.
					payCallBackURL = message;
				}
			});

		gameEngine.setRuntimeInterface("enterGame", new IRuntimeInterface() {
				@Override
				public void callback(String message) {
					if (!debugMode) {
						Log.d("enterGame_message：", "" + message);
					}
					// Expects seven fields: server id, server name, role id, role name, level,
					// vip, diamond; e.g. "3&&S3&&r1&&Ann&&10&&2&&500" sets mServerID to 3 and
					// mGameRoleDiamond to "500".
					String[] msgList = message.split("&&");

					// The first field must be an integer.
					mServerID = Integer.parseInt(msgList[0]);
					mServerName = msgList[1];

					mGameRoleID = msgList[2];
					mGameRoleName = msgList[3];
					mGameRoleLevel = msgList[4];
					mGameRoleVip = msgList[5];
					mGameRoleDiamond = msgList[6];
				}
			});

		gameEngine.setRuntimeInterface("gamePay", new IRuntimeInterface() {
				@Override
				public void callback(String message) {
					Log.d("gamePay_message：", "" + message);
					// 格式: 订单号&&描述&&金额
					String[] payData = message.split("&&");
					// gameSDKPay reads indexes 0 and 2, so the message needs at least three
					// fields.
					gameSDKPay(payData);
				}
			});


		gameEngine.setRuntimeInterface("checkTokenFail", new IRuntimeInterface() {
				@Override
				public void callback(String message) {
					showUpdateErrorDialog();		
				}
			});

		gameEngine.setRuntimeInterface("appReloadGame", new IRuntimeInterface() {
				@Override
				public void callback(String message) {
					// Posts to the current thread's looper and then goes through the same path as
					// gameLogout.
					new Handler().post(new Runnable() {
							public void run() {
								Message msg = new Message();
								msg.what = RELOAD_GAME;
								reloadHandler.dispatchMessage(msg);
							}
						});
				}
			});

		/*
		 * 游戏log接口
		 */
		gameEngine.setRuntimeInterface("appLog", new IRuntimeInterface(){

				@Override
				public void callback(String message){
					Log.e("appLog", message);
				}

			});

	}

	/**
	 * Reload waits 2000 ms and is skipped when the engine has not been created yet.
	 */
	private  Handler reloadHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case RELOAD_GAME:
				if (gameEngine != null) {
					new Handler().postDelayed(new Runnable(){
							@Override
							public void run(){
								gameEngine.callEgretInterface("egretReloadGame", "reload");
							}
						}, 2000);

				}
				break;
			}
		}
	};

	/**
	 * A new map on every call, built from fields that enterGame and setLoaderUrl set just before.
	 */
	private HashMap<String, Object> getGameOptions() {
		HashMap<String, Object> options = new HashMap<String, Object>();

		options.put("egret.runtime.egretRoot", this.egretRoot);
		options.put("egret.runtime.gameId", this.gameId);
		options.put("egret.runtime.loaderUrl", this.loaderUrl);
		options.put("egret.runtime.updateUrl", this.updateUrl);

		return options;
	}

	/**
	 * 设置游戏内容路径
	 * @param flag
	 */
	private void setLoaderUrl(int flag) {
		// Flag 1 loads from the remote update URL, 2 clears both URLs, any other value (0 from the
		// version check) loads the bundled zip; updateUrl is always empty.
		switch (flag) {
		case 1://远程http请求地址时
			if (debugMode) {
				loaderUrl = Constant.DEBUG_UPDATE_URL;
			} else {
				loaderUrl = Constant.RELEASE_UPDATE_URL;
			}
			updateUrl = "";
			break;
		case 2:
			loaderUrl = "";
			updateUrl = "";
			break;
		default:
			loaderUrl = EGRET_PUBLISH_ZIP;
			updateUrl = "";
			break;
		}
	}


	/**
	 * Callback shape for game-to-app calls; each receives the string the game sent.
	 */
	private interface IRuntimeInterface {

		public void callback(String message);

	}

	/**
	 * 小米登录，失败或取消时重新登录
	 */
	private void sdkLogin(){
		L.e("sdkLogin");
		MiCommplatform.getInstance().miLogin(this, new OnLoginProcessListener() {
				@Override
				public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
					L.e(code+"");
					// Code 0 enters the game and -18006 stops silently; every other code starts
					// login again.
					switch (code) {
					case 0:// 登录成功
						long uid = accountInfo.getUid(); // 获取用户的登录后的 UID（即用户唯一标识）
						String session = accountInfo.getSessionId(); // 获取用于验证登录有效性的 session
						// For example uid 42 and session "s1" give "xiaomi|42|s1".
						userLoginMsg = "xiaomi|" + uid + "|" + session;
						// Engine setup touches views, so it is posted to the UI thread.
						uiHandler.post(new Runnable() {
								@Override
								public void run() {
									enterGame();
								}
							});
						break;
					case -102:
						sdkLogin();
						break;
					case -18006:
						break;
					case -12:
						sdkLogin();
						break;
					default:
						sdkLogin();
						break;
					}
				}



			});
	}

	/*
	 * 调用SDK支付接口
	 */
	private void gameSDKPay(String[] payData){
		String mOutOrderID = payData[0];
		String payDesc = payData[1];
		// The amount field must parse as an integer.
		int mAmount = Integer.parseInt(payData[2]);

		MiBuyInfo miBuyInfo = new MiBuyInfo();
		// A fresh random order id is made for each payment; the game's own order id goes into the
		// user info instead.
		miBuyInfo.setCpOrderId(UUID.randomUUID().toString()); // 订单号
		// Example: server 3 and order "A9" give "3_A9", which links the SDK order back to the game
		// order.
		miBuyInfo.setCpUserInfo(mServerID + "_" + mOutOrderID);// 区服id_外部订单id
		miBuyInfo.setAmount(mAmount); // 金额

		Bundle mBundle = new Bundle();
		mBundle.putString("balance", this.mGameRoleDiamond);// 游戏内货币余额
		// A vip value of "2" is sent as "vip2".
		mBundle.putString("vip", "vip" + mGameRoleVip);  // vip的级别
		mBundle.putString("lv", mGameRoleLevel);   // 游戏角色的等级
		mBundle.putString("partyName", ""); // 游戏角色的帮派或公会名称
		mBundle.putString("roleName", mGameRoleName);// 游戏角色的名称
		mBundle.putString("roleId", mGameRoleID);// 游戏角色的id
		mBundle.putString("serverName", this.mServerName);// 游戏区服名称
		miBuyInfo.setExtraInfo(mBundle); // 设置extraInfo

		MiCommplatform.getInstance().miUniPay(this, miBuyInfo,
						      new OnPayProcessListener() {
							      @Override
							      public void finishPayProcess(int code) {
								      // Only success shows a toast; any other code is ignored.
								      switch (code) {
								      case 0:// 表示购买成功
									      T.showShort(GameActivity.this, "支付成功");
									      break;
								      default:
									      break;
								      }
							      }
						      });
	}


	@Override
	public void onPause() {
		super.onPause();
		// The engine exists only after enterGame, so lifecycle calls before login are skipped.
		if (gameEngine != null)
			gameEngine.game_engine_onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (gameEngine != null)
			gameEngine.game_engine_onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is always consumed and only asks whether to quit; the game never sees it.
			UiHelper.showQuestionDialog(GameActivity.this, "口袋妖怪联盟", " 是否退出游戏?",
					new UiHelper.OnClickYesListener() {
						@Override
						public void onClickYes() {
							exit();
						}
					}, new UiHelper.OnClickNoListener() {
						@Override
						public void onClickNo() {
						}
					});
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}

	//退出游戏
	private void exit(){
		// finish alone would leave the process alive; System.exit ends it at once.
		finish();
		System.exit(0);
	}

}
