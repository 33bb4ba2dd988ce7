/*
 * Stand-in for the Egret native runtime (a game engine that can't be had here). It runs no game: it
 * keeps what the app sets and sends, shows a plain game view (tagged with this engine) with the
 * loading view over it, and lets a run or a test do the missing sides' part: callRuntimeInterface is
 * what the game's script does, zipUpdate* is what the engine's game-zip update does.
 */
package org.egret.egretframeworknative.engine;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretGameEngine {

	private static final String TAG = "EgretGameEngine";

	private HashMap<String, Object> options;

	private final Map<String, Object> runtimeInterfaces = new HashMap<String, Object>();

	private final List<String> sentToGame = new ArrayList<String>();

	private FrameLayout gameView;

	private View loadingView;

	private IGameZipUpdateListener zipUpdateListener;

	private boolean running;

	public void game_engine_set_options(HashMap<String, Object> options) {
		this.options = options;
	}

	public void game_engine_init(Context context) {
		gameView = new FrameLayout(context);
		gameView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		gameView.setTag(this);
		running = true;
	}

	public View game_engine_get_view() {
		return gameView;
	}

	public void game_engine_set_loading_view(View view) {
		loadingView = view;
		gameView.addView(view);
	}

	public void game_engine_set_game_zip_update_listener(IGameZipUpdateListener listener) {
		zipUpdateListener = listener;
	}

	public void setRuntimeInterface(String name, Object runtimeInterface) {
		runtimeInterfaces.put(name, runtimeInterface);
	}

	public void callEgretInterface(String name, String message) {
		Log.i(TAG, "to game: " + name + " " + message);
		sentToGame.add(name + " " + message);
	}

	public void game_engine_onPause() {
		running = false;
	}

	public void game_engine_onResume() {
		running = true;
	}

	/** What the game's script does: calls the app's interface by name. */
	public void callRuntimeInterface(String name, String message) throws Exception {
		Object target = runtimeInterfaces.get(name);
		java.lang.reflect.Method callback = target.getClass().getMethod("callback", String.class);
		callback.setAccessible(true);
		callback.invoke(target, message);
	}

	/** What the engine's game-zip update reports. */
	public void zipUpdateProgress(float progress) {
		zipUpdateListener.onGameZipUpdateProgress(progress);
	}

	public void zipUpdateError() {
		zipUpdateListener.onGameZipUpdateError();
	}

	public void zipUpdateSuccess() throws Exception {
		zipUpdateListener.onGameZipUpdateSuccess();
		loadingView.getClass().getMethod("onGameZipUpdateSuccess").invoke(loadingView);
	}

	public HashMap<String, Object> getOptions() {
		return options;
	}

	/** What the app sent to the game, "name message" each, oldest first. */
	public List<String> getSentToGame() {
		return sentToGame;
	}

	public boolean isRunning() {
		return running;
	}
}
