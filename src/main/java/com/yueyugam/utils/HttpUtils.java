/*
 * Sends a UTF-8 body by POST on a new thread and hands the decoded response text to a callback.
 * doPost does the blocking I/O and closes the connection. doPostAsyn logs any IOException and then
 * reports an empty string instead.
 */
package com.yueyugam.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	/**
	 * Milliseconds, applied separately to connecting and to each read.
	 */
	private static final int TIMEOUT = 5000;

	public interface CallBack {
		void onRequestComplete(String result);
	}

	/** 后台线程POST请求，失败(无连接、错误状态)时回调空字符串 */
	public static void doPostAsyn(final String urlStr, final String param, final CallBack callBack) {
		// The callback runs on this worker thread, not the main thread, so any UI work inside it
		// must be posted to the main thread.
		new Thread() {
			@Override
			public void run() {
				String result = "";
				try {
					result = doPost(urlStr, param);
				} catch (IOException e) {
					L.e("doPost " + urlStr + ": " + e);
				}
				callBack.onRequestComplete(result);
			}
		}.start();
	}

	private static String doPost(String urlStr, String param) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(param.getBytes("UTF-8"));
			out.close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1; ) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			// Runs even when the write or a read throws, so the connection is always released.
			conn.disconnect();
		}
	}
}
