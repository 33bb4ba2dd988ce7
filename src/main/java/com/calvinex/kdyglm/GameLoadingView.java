/*
 * Loading overlay that the Egret engine shows while the game zip is checked and updated. It gets
 * the activity's splash and init layouts and hides them on creation. The first update progress
 * swaps the check image for a progress bar and text, and later calls only move the bar. A
 * successful update shows both layouts again.
 */
package com.calvinex.kdyglm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvinex.kdyglm.mi.R;

public class GameLoadingView extends FrameLayout{
	private ProgressBar bar;

	private TextView tv;

	private ImageView checkImg;

	private FrameLayout fl;

	/**
	 * Records that the progress views were switched on, so that switch happens only on the first
	 * update callback.
	 */
	private Boolean inited;

	private LinearLayout splashLl;

	private RelativeLayout initRl;

	public GameLoadingView(Context context, LinearLayout splashLl, RelativeLayout initRl) {
		super(context);

		View view = LayoutInflater.from(context).inflate(R.layout.update_loading_view, null);
		addView(view);
		bar = this.findViewById(R.id.pb_progressbar);
		fl = this.findViewById(R.id.frameLayout1);
		checkImg = this.findViewById(R.id.check_img);
		tv = this.findViewById(R.id.loading_text);

		inited = false;
		this.splashLl = splashLl;
		this.initRl = initRl;

		splashLl.setVisibility(View.GONE);
		initRl.setVisibility(View.GONE);

	}

	/*
	 * 设置进度条
	 */
	public void onProgress(float percentage) {
		// The fraction is dropped, not rounded.
		bar.setProgress((int) percentage);
	}

	/**
	 *当开始更新游戏zip包时的回调
	 * @param percentage
	 */
	public void onGameZipUpdateProgress(float percentage) {
		// Only the first progress callback changes visibility.
		if (!inited) {
			inited = true;
			checkImg.setVisibility(View.GONE);
			bar.setVisibility(View.VISIBLE);
			fl.setVisibility(View.VISIBLE);
			tv.setVisibility(View.VISIBLE);
		}

		// Example: 42.7 sets the bar to 42 and the text to the update label followed by "42%".
		bar.setProgress((int) percentage);
		tv.setText("正在更新.." + (int) percentage + "%");
	}

	public void onGameZipUpdateError() {
	}

	/**
	 * 当游戏zip包更新成功时的回调
	 */
	public void onGameZipUpdateSuccess() {
		// Reverses the hiding done in the constructor.
		splashLl.setVisibility(View.VISIBLE);
		initRl.setVisibility(View.VISIBLE);
	}

}
