/*
 * Builds and starts one download queue for a single game on its own thread. It reads the file list
 * from the downloaded list directory when the file exists there, otherwise from gamePath. It takes
 * every record whose section equals the game name and queues only those that
 * SysTools.checkDownloadFile still reports as needed. If no record belongs to the game,
 * GAME_FILE_NOT_FOUND goes to baseHandler and no queue is created; otherwise the queue is added to
 * downloadQues and started.
 */
package com.evtalix.h5qp;

import android.os.Message;

import com.evtalix.h5qp.gtea.net.DownLoadQue;
import com.evtalix.h5qp.gtea.tools.SysTools;
import com.evtalix.h5qp.gtea.tools.TDF;

import java.io.File;

/**
 * 下载一个动态游戏：文件列表中 section 为该游戏的文件，
 * 以队列 "game/" + 游戏名 下载到 downloadPath + "game/" + 游戏名 + "/"
 */
public class DownloadGame extends Thread {
	private final BaseWebViewActivity mActivity;
	private final String game;

	public DownloadGame(BaseWebViewActivity activity, String game) {
		mActivity = activity;
		this.game = game;
	}

	@Override
	public void run() {
		String listPath = mActivity.checkThread.m_sFileListCPath;
		if (listPath == null || !new File(listPath + mActivity.listFilename).exists()) {
			listPath = mActivity.gamePath;
		}
		TDF tdf = new TDF();
		String name = "game/" + game;
		String sub = name + "/";
		// Six worker threads with checkKey on, so each file must match its MD5 key unless that key
		// is empty.
		DownLoadQue downLoadQue = new DownLoadQue(mActivity.downLoadHandler, name, 6, true);
		boolean found = false;
		if (tdf.LoadFile(listPath + mActivity.listFilename)) {
			for (int i = 0; i < tdf.GetRecordCount(); i++) {
				if (!game.equals(tdf.GetStr(i, "section"))) continue;
				found = true;
				String path = tdf.GetStr(i, "path");
				String key = tdf.GetStr(i, "key");
				// 上次已下载到缓存目录的文件不再下载
				if (SysTools.checkDownloadFile(mActivity, path, key, sub)) {
					downLoadQue.AddTask(mActivity.resUrl + path, path, mActivity.downloadPath + sub + path, key, tdf.GetInt(i, "size"));
				}
			}
		}
		// found is set by any matching record, even one already cached, so a fully cached game
		// still starts an empty queue, which reports completion (what 2) at once.
		if (!found) {
			Message message = new Message();
			message.what = BaseWebViewActivity.GAME_FILE_NOT_FOUND;
			mActivity.baseHandler.sendMessage(message);
			return;
		}
		mActivity.downloadQues.add(downLoadQue);
		downLoadQue.Start();
	}
}
