/*
 * Downloads an update package on a worker thread and then hands it to the system installer.
 * Progress, the failure toast and the installer start are all posted through a main-looper
 * Handler, because the views, the toast and startActivity must run on the main thread. The caller
 * supplies the URL and the two progress views; downloadApk starts everything and returns at once.
 */
package com.yueyugam.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateManager {

	private Context mContext;

	private String mDownloadUrl;

	private ProgressBar mProgressBar;

	private TextView mProgressText;

	/**
	 * Bound to the main looper whatever thread builds this object.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public UpdateManager(Context context, String downloadUrl, ProgressBar pb, TextView pt) {
		mContext = context;
		mDownloadUrl = downloadUrl;
		mProgressBar = pb;
		mProgressText = pt;
	}

	/** 后台下载安装包，完成后交给系统安装；地址无法解析时直接抛出异常 */
	public void downloadApk() throws MalformedURLException {
		final URL url = new URL(mDownloadUrl);
		File dir = mContext.getExternalFilesDir(null);
		// getExternalFilesDir gives null when external storage is unavailable, and then the
		// internal files dir is used. The fixed name means each download overwrites the last one.
		final File apkFile = new File(dir != null ? dir : mContext.getFilesDir(), "update.apk");
		new Thread() {
			@Override
			public void run() {
				try {
					download(url, apkFile);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							installApk(apkFile);
						}
					});
				} catch (IOException e) {
					L.e("downloadApk: " + e);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							T.showShort(mContext, "下载失败");
						}
					});
				}
			}
		}.start();
	}

	private void download(URL url, File apkFile) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// This is -1 when the server sends no length; the loop then shows 0% throughout and only
		// the closing call shows 100.
		long total = conn.getContentLength();
		try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apkFile)) {
			byte[] buf = new byte[8192];
			long count = 0;
			int shown = -1;
			for (int n; (n = in.read(buf)) != -1; ) {
				out.write(buf, 0, n);
				count += n;
				// count is long, so count * 100 cannot overflow for large files. For example,
				// total 20000 and count 8192 gives 819200 / 20000 = 40.
				int percent = total > 0 ? (int) (count * 100 / total) : 0;
				// Posting only when the whole percent changes limits the posts to about 101,
				// however many chunks arrive.
				if (percent != shown) {
					shown = percent;
					showProgress(percent);
				}
			}
			showProgress(100);
		} finally {
			conn.disconnect();
		}
	}

	private void showProgress(final int percent) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressBar.setProgress(percent);
				mProgressText.setText("正在下载.." + percent + "%");
			}
		});
	}

	private void installApk(File apkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// Needed because the context may not be an activity, and starting an activity from such a
		// context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
