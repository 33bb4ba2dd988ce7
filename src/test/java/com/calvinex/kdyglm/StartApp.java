/*
 * Starts the app's launcher activity under Robolectric against a GameServer that serves
 * target/app.ap_ as the newest package. It lets the app run about three seconds and saves the
 * window, and any showing dialog, as PNG files under target. Nothing is asserted; the JUnit runner
 * only hosts the app.
 */
package com.calvinex.kdyglm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import gameserver.GameServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The start, not a test: the host's part. -Dnewer=true: the server offers the resource APK as newer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Sends Robolectric's log output, including the app's Log calls, to the console.
		ShadowLog.stream = System.out;
		GameServer server = new GameServer(new File("target/app.ap_"), Boolean.getBoolean("newer") ? 2 : 1, false);
		try {
			String pkg = RuntimeEnvironment.getApplication().getPackageName();
			Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
			// The class comes from the manifest's launcher entry, so no activity is named here.
			Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
			// Each of the 30 rounds sleeps 100 ms and advances the looper 100 ms, about 3 s of
			// each. This gives worker threads and delayed posts time to finish.
			for (int i = 0; i < 30; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			// Drawing yields real pixels because of the NATIVE graphics mode set above.
			writeScreen(activity.getWindow().getDecorView(), "target/screen.png");
			Dialog dialog = ShadowDialog.getLatestDialog();
			// A dialog has its own window, so it is drawn into a separate file.
			if (dialog != null && dialog.isShowing()) {
				writeScreen(dialog.getWindow().getDecorView(), "target/screen-dialog.png");
			}
		} finally {
			server.stop();
		}
	}

	private static void writeScreen(View view, String path) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
