/*
 * Robolectric tests of GameActivity that run it against a local GameServer and the stubbed
 * sign-in, billing and engine classes. launch starts a fresh server and activity for each case.
 * The version check and downloads run on worker threads, so waitFor polls in real time while
 * draining the main looper. enterGame returns the engine once its view is in game_rl. The tests
 * then act as the game script would and check views, dialogs, toasts and what reached the game.
 */
package com.calvinex.kdyglm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvinex.kdyglm.mi.R;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import gameserver.GameServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	/**
	 * newPackage's 3000 bytes are sized by the server as 3000 / 1024 = 2.93, formatted "2.9KB", so
	 * the offer dialog's message ends with this.
	 */
	private static final String ASK_DOWNLOAD = "(包体:2.9KB)";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final byte[] newPackage = new byte[3000];

	private GameServer server;

	private ActivityController<GameActivity> controller;

	/**
	 * Stops the server so that the next launch can bind its port again.
	 */
	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * newestVersionCode is compared with the app's versionCode, which the checks show as 1: a
	 * value of 1 offers no update and 2 offers one. Calling tearDown first lets one test launch
	 * twice.
	 */
	private GameActivity launch(int newestVersionCode, boolean zipUpdates) throws Exception {
		tearDown();
		Constant.UPDATE_FLAG = 1; // as in a new app process
		File file = tmp.newFile();
		Files.write(file.toPath(), newPackage);
		server = new GameServer(file, newestVersionCode, zipUpdates);
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		return controller.get();
	}

	/**
	 * Runs up to 200 rounds of 25 ms, about 5 s of wall time. Each round also runs main-looper
	 * tasks already due, so posts from worker threads take effect. The final assert fails the test
	 * on timeout.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle(0);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Advances the paused main looper's clock by millis and runs whatever falls due, which lets
	 * tests check delayed posts to the millisecond.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private <T extends View> T view(int id) {
		return controller.get().findViewById(id);
	}

	/**
	 * Version code 1 means no update is offered. The stub engine tags its view with itself, which
	 * is how the engine is found.
	 */
	private EgretGameEngine enterGame(boolean zipUpdates) throws Exception {
		launch(1, zipUpdates);
		ViewGroup gameRl = view(R.id.game_rl);
		waitFor(() -> gameRl.getChildCount() > 0);
		return (EgretGameEngine) gameRl.getChildAt(0).getTag();
	}

	private static AlertDialog waitForDialog(String message) throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(message));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void startInitsSdkRegistersActivityAndShowsMainView() throws Exception {
		enterGame(false);
		String pkg = controller.get().getPackageName();
		assertEquals(GameActivity.class.getName(), controller.get().getPackageManager().getLaunchIntentForPackage(pkg).getComponent().getClassName());
		assertEquals(Constant.APP_ID, MiCommplatform.getInstance().getAppInfo().getAppId());
		assertEquals(Constant.APP_KEY, MiCommplatform.getInstance().getAppInfo().getAppKey());
		Field list = GameApplication.class.getDeclaredField("list");
		list.setAccessible(true);
		assertEquals(Arrays.asList(controller.get()), list.get(GameApplication.getInstance()));
		assertEquals(View.GONE, view(R.id.download_rl).getVisibility());
	}

	@Test
	public void noNewerPackageSignsInAndEntersGame() throws Exception {
		EgretGameEngine engine = enterGame(false);
		assertEquals("1.0", server.getLastCheck().get("versionName"));
		assertEquals("1", server.getLastCheck().get("versionCode"));
		assertEquals("xiaomi", server.getLastCheck().get("plate"));
		assertEquals(new File(controller.get().getFilesDir(), "egret").getAbsolutePath(), engine.getOptions().get("egret.runtime.egretRoot"));
		assertEquals("local", engine.getOptions().get("egret.runtime.gameId"));
		assertEquals(Constant.GAME_ZIP_VERSION, engine.getOptions().get("egret.runtime.loaderUrl"));
		// A second launch with zipUpdates on: the server answers is_update 1, and loaderUrl
		// switches to the release update URL.
		assertEquals(Constant.RELEASE_UPDATE_URL, enterGame(true).getOptions().get("egret.runtime.loaderUrl"));
	}

	@Test
	public void noAnswerStillSignsIn() throws Exception {
		// No server is started here, so the version check gets no answer; the game view must still
		// appear.
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		waitFor(() -> ((ViewGroup) view(R.id.game_rl)).getChildCount() > 0);
	}

	@Test
	public void newerPackageIsOfferedDownloadedAndHandedToInstaller() throws Exception {
		GameActivity activity = launch(2, false);
		AlertDialog dialog = waitForDialog(ASK_DOWNLOAD);
		assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(newPackage, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		assertEquals(View.VISIBLE, view(R.id.download_rl).getVisibility());
		assertEquals(100, ((ProgressBar) view(R.id.download_pb)).getProgress());
	}

	@Test
	public void packageUrlThatIsNoUrlShowsDownloadFailed() throws Exception {
		GameActivity activity = launch(2, false);
		AlertDialog dialog = waitForDialog(ASK_DOWNLOAD);
		// The field is changed after the offer is shown, so clicking download meets an unparseable
		// URL; the test expects the failure dialog.
		Field url = GameActivity.class.getDeclaredField("download_url");
		url.setAccessible(true);
		url.set(activity, "not a url");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForDialog("下载失败!请尝试退出重新登录游戏");
	}

	@Test
	public void backKeyAsksAndNoStays() throws Exception {
		enterGame(false);
		GameActivity activity = controller.get();
		// A return of true means the back press was consumed, and a quit question is shown instead
		// of closing.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		waitForDialog(" 是否退出游戏?").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void failedSignInIsRetriedAndLoginMessageReachesGame() throws Exception {
		// The stub answers this code once and then resets to 0, so the activity's retry signs in
		// and enterGame still finds the game.
		MiCommplatform.getInstance().setNextLoginCode(-102);
		EgretGameEngine engine = enterGame(false);
		engine.zipUpdateSuccess();
		assertEquals(View.VISIBLE, view(R.id.splash_ll).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.init_rl).getVisibility());
		engine.callRuntimeInterface("loginInit", "");
		// The reply is "loginInitCallBack" followed by plate, uid and session, with the fields
		// split by "|".
		assertTrue(engine.getSentToGame().get(0).matches("loginInitCallBack xiaomi\\|" + MiCommplatform.LOCAL_UID + "\\|.+"));
		// The splash hides exactly 800 ms after loginInit: at 799 ms it still shows, and at 800 ms
		// it is gone.
		idle(799);
		assertEquals(View.VISIBLE, view(R.id.splash_ll).getVisibility());
		idle(1);
		assertEquals(View.GONE, view(R.id.splash_ll).getVisibility());
		assertEquals(View.GONE, view(R.id.init_rl).getVisibility());
	}

	@Test
	public void signInThatWaitsLeavesGameUnentered() throws Exception {
		// With this code the stub returns no account. After the version check and 500 ms more,
		// game_rl must still be empty.
		MiCommplatform.getInstance().setNextLoginCode(-18006);
		launch(1, false);
		waitFor(() -> server.getLastCheck() != null);
		Thread.sleep(500);
		idle(0);
		assertEquals(0, ((ViewGroup) view(R.id.game_rl)).getChildCount());
	}

	@Test
	public void gamePayHandsRoleAndOrderToBillingAndToastsOnlyWhenPaid() throws Exception {
		EgretGameEngine engine = enterGame(false);
		// The role data is separated by "&&", in this order: first field (3), server name, role
		// id, role name, level, vip (2, passed on as "vip2") and balance.
		engine.callRuntimeInterface("enterGame", "3&&S3&&r9&&Ann&&12&&2&&500");
		engine.callRuntimeInterface("gamePay", "o1&&gems&&6");
		MiBuyInfo unpaid = MiCommplatform.getInstance().getLastBuyInfo();
		// cpUserInfo joins the first role field and the order id with "_"; the amount 6 is the
		// third gamePay field.
		assertEquals("3_o1", unpaid.getCpUserInfo());
		assertEquals(6, unpaid.getAmount());
		Bundle extra = unpaid.getExtraInfo();
		String[] expected = {"balance", "500", "vip", "vip2", "lv", "12", "partyName", "", "roleName", "Ann", "roleId", "r9", "serverName", "S3"};
		for (int i = 0; i < expected.length; i += 2) {
			assertEquals(expected[i + 1], extra.getString(expected[i]));
		}
		assertNull(ShadowToast.getTextOfLatestToast());
		// The first pay was answered as unpaid and made no toast. This one is paid, and each call
		// gets a fresh cpOrderId.
		MiCommplatform.getInstance().setPaying(true);
		engine.callRuntimeInterface("gamePay", "o1&&gems&&6");
		assertNotEquals(unpaid.getCpOrderId(), MiCommplatform.getInstance().getLastBuyInfo().getCpOrderId());
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void zipUpdateShowsProgressAndErrors() throws Exception {
		EgretGameEngine engine = enterGame(false);
		// 42.5 is truncated, which gives 42 in both the text and the bar.
		engine.zipUpdateProgress(42.5f);
		assertEquals("正在更新..42%", ((TextView) view(R.id.loading_text)).getText().toString());
		assertEquals(42, ((ProgressBar) view(R.id.pb_progressbar)).getProgress());
		assertEquals(View.GONE, view(R.id.check_img).getVisibility());
		engine.zipUpdateError();
		waitForDialog("Error! 请尝试退出重新登录游戏").dismiss();
		// checkTokenFail from the game script brings up the same error dialog.
		engine.callRuntimeInterface("checkTokenFail", "");
		waitForDialog("Error! 请尝试退出重新登录游戏");
	}

	@Test
	public void reloadReachesGameTwoSecondsLaterAndPauseResumeReachEngine() throws Exception {
		EgretGameEngine engine = enterGame(false);
		// appReloadGame and gameLogout each send "egretReloadGame reload" 2000 ms later: nothing
		// has arrived at 1999 ms, and both arrive at 2000 ms.
		engine.callRuntimeInterface("appReloadGame", "");
		controller.get().gameLogout();
		idle(1999);
		assertEquals(0, engine.getSentToGame().size());
		idle(1);
		assertEquals(Arrays.asList("egretReloadGame reload", "egretReloadGame reload"), engine.getSentToGame());
		controller.pause();
		assertFalse(engine.isRunning());
		controller.resume();
		assertTrue(engine.isRunning());
	}
}
