/*
 * HTTP helpers shared by the network code. open builds a connection with 15 s connect and read
 * timeouts and no caching, and readAll drains and closes a stream. get_async runs a GET on a new
 * thread and posts the result to the handler.
 */
package com.evtalix.h5qp.gtea.net;

import android.os.Bundle;
import android.os.Message;

import com.evtalix.h5qp.gtea.utils.ComFunc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 异步HTTP请求：完成时回调 what 2（code、response），失败时回调 what 3
 */
public class Http {
	public static final int TIMEOUT = 15000;

	public static void get_async(final String url, final HttpHandler handler) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					HttpURLConnection conn = open(url);
					int code = conn.getResponseCode();
					// Statuses of 400 and above read the error stream, so an error body still
					// arrives with its code; a null stream gives an empty body.
					InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
					Bundle bundle = new Bundle();
					bundle.putInt("code", code);
					bundle.putByteArray("response", in == null ? new byte[0] : readAll(in));
					conn.disconnect();
					msg.what = 2;
					msg.setData(bundle);
				} catch (IOException e) {
					// Only I/O failures reach what 3; an HTTP error status still arrives as what 2
					// with its code.
					msg.what = 3;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setUseCaches(false);
		return conn;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ComFunc.copyStream(in, out);
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
