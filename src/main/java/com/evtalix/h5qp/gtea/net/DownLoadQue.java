/*
 * Downloads a list of files with a fixed pool of worker threads that share one task index under
 * the object's lock. AddTask must be called before Start. Each worker takes the next task, streams
 * it to its local path, reports progress per buffer and optionally checks its MD5. The finished
 * flag lets the end message (complete, failed or cancelled) go out once. Once it is set, workers
 * stop taking tasks and abandon their current stream.
 */
package com.evtalix.h5qp.gtea.net;

import android.os.Bundle;
import android.os.Message;

import com.evtalix.h5qp.gtea.tools.SysTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载队列：用threadCount个线程下载所有任务到各自的本地路径（checkKey 时按MD5校验），
 * 通过handler回调 what 1 进度（size 总字节，oksize 已完成字节）、2 全部完成、3 失败、4 取消，
 * 每条消息的 name 都是创建队列时传入的同一个字符串
 */
public class DownLoadQue {
	private static class Task {
		String url, path, localPath, key;
		int size;
	}

	private final HttpHandler handler;
	private final String name;
	private final int threadCount;
	private final boolean checkKey; // true：非空的key是文件的MD5，不符即下载失败
	private final List<Task> tasks = new ArrayList<Task>();
	/**
	 * next is the index of the first task not yet taken; running counts the workers that have not
	 * yet run out of tasks.
	 */
	private int next = 0, running = 0;
	private long totalSize = 0, okSize = 0;
	private boolean finished = false;

	public DownLoadQue(HttpHandler handler, String name, int threadCount, boolean checkKey) {
		this.handler = handler;
		this.name = name;
		// A count of 0 or less is raised to 1, so Start launches at least one worker when there
		// are tasks.
		this.threadCount = Math.max(1, threadCount);
		this.checkKey = checkKey;
	}

	public String getName() {
		return name;
	}

	public synchronized void AddTask(String url, String path, String localPath, String key, int size) {
		Task task = new Task();
		task.url = url;
		task.path = path;
		task.localPath = localPath;
		task.key = key;
		task.size = size;
		tasks.add(task);
		// totalSize sums the declared sizes, not the bytes received, so oksize can end above or
		// below size when a declared size is off.
		totalSize += size;
	}

	public synchronized void Start() {
		if (tasks.isEmpty()) {
			finish(2);
			return;
		}
		// No more threads than tasks: 2 tasks with threadCount 6 start only 2 workers.
		running = Math.min(threadCount, tasks.size());
		for (int i = 0; i < running; i++) {
			new Thread() {
				public void run() {
					work();
				}
			}.start();
		}
	}

	/** 取消队列，仍在下载时回调 what 4 */
	public void DelThis() {
		finish(4);
	}

	private void work() {
		Task task;
		while ((task = take()) != null) {
			if (!download(task)) {
				// The first failed file ends the whole queue with what 3; the other workers then
				// see finished and stop.
				finish(3);
				return;
			}
		}
		synchronized (this) {
			// Only the last worker to run out of tasks reports completion; if a failure or cancel
			// was already sent, finish ignores this.
			if (--running == 0) finish(2);
		}
	}

	private synchronized Task take() {
		return finished || next >= tasks.size() ? null : tasks.get(next++);
	}

	private boolean download(Task task) {
		File file = new File(task.localPath);
		File parent = file.getParentFile();
		if (parent != null) parent.mkdirs();
		try {
			HttpURLConnection conn = Http.open(task.url);
			// Any status outside 2xx, such as 404, fails the task before the local file is opened.
			if (conn.getResponseCode() / 100 != 2) {
				conn.disconnect();
				return false;
			}
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buf = new byte[16384];
				int n;
				while ((n = in.read(buf)) != -1) {
					// A cancel or another worker's failure is noticed between 16 KB chunks, and
					// the partly written file is left on disk.
					if (isFinished()) return false;
					out.write(buf, 0, n);
					progress(n);
				}
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			file.delete();
			return false;
		}
		// Files with an empty key skip the check. An unreadable file gives a null MD5, which never
		// equals the key, so it fails and is deleted.
		if (checkKey && !task.key.isEmpty() && !task.key.equalsIgnoreCase(SysTools.getFileMD5(file))) {
			file.delete();
			return false;
		}
		return true;
	}

	private synchronized boolean isFinished() {
		return finished;
	}

	private void progress(long bytes) {
		Bundle bundle = new Bundle();
		synchronized (this) {
			// Bytes that arrive after the end has been set are neither counted nor reported.
			if (finished) return;
			okSize += bytes;
			bundle.putLong("size", totalSize);
			bundle.putLong("oksize", okSize);
		}
		send(1, bundle);
	}

	/** 只回调一次结束（完成、失败或取消） */
	private void finish(int what) {
		synchronized (this) {
			if (finished) return;
			finished = true;
		}
		send(what, new Bundle());
	}

	private void send(int what, Bundle bundle) {
		// Every message carries the queue's name, so one handler can tell several queues apart.
		bundle.putString("name", name);
		Message msg = new Message();
		msg.what = what;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
}
