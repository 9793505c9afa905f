/*
 * Base handler bound to the main looper, so messages sent from request and download threads are
 * handled on the UI thread.
 */
package com.evtalix.h5qp.gtea.net;

import android.os.Handler;
import android.os.Looper;

/**
 * 网络与下载回调，在主线程处理
 */
public class HttpHandler extends Handler {
	public HttpHandler() {
		super(Looper.getMainLooper());
	}
}
