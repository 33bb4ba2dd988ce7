/* Stand-in for the Egret native runtime's game-zip update listener, which can't be had here. */
package org.egret.egretframeworknative.engine;

public interface IGameZipUpdateListener {
	void onGameZipUpdateSuccess();

	void onGameZipUpdateError();

	void onGameZipUpdateProgress(float progress);
}
