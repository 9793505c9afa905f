/*
 * Runs on a worker thread to copy a bundled asset tree into filePath/folder, then creates the
 * empty checkFile as a marker. It reports to baseHandler with COPY_ASSETS_FINISH carrying the
 * folder as name, or COPY_ASSETS_FAILED on any IOException. copy recurses: an asset path that
 * lists children becomes a directory, otherwise it is opened and copied as a file.
 */
package com.evtalix.h5qp;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Message;

import com.evtalix.h5qp.gtea.utils.ComFunc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 把随包的 assets/folder/ 拷贝到 filePath/folder/，完成后写入 checkFile，
 * 再通知 baseHandler：COPY_ASSETS_FINISH（name 为 folder）或 COPY_ASSETS_FAILED
 */
public class CopyAssets implements Runnable {
	private final BaseWebViewActivity mActivity;
	private final Context mContext;
	private final String folder;
	private final String filePath;

	public CopyAssets(BaseWebViewActivity activity, Context context, String folder, String filePath) {
		mActivity = activity;
		mContext = context;
		this.folder = folder;
		this.filePath = filePath;
	}

	@Override
	public void run() {
		Message message = new Message();
		try {
			copy(mContext.getAssets(), folder, new File(filePath, folder));
			// The marker is written only after the whole tree has copied; if any copy throws,
			// checkFile is not created.
			new FileOutputStream(mActivity.checkFile).close();
			Bundle data = new Bundle();
			data.putString("name", folder);
			message.setData(data);
			message.what = BaseWebViewActivity.COPY_ASSETS_FINISH;
		} catch (IOException e) {
			e.printStackTrace();
			message.what = BaseWebViewActivity.COPY_ASSETS_FAILED;
		}
		mActivity.baseHandler.sendMessage(message);
	}

	private static void copy(AssetManager assets, String asset, File dest) throws IOException {
		// A file lists no children, so an empty list is taken as a leaf; an empty asset directory
		// looks the same as a file here.
		String[] children = assets.list(asset);
		if (children != null && children.length > 0) {
			// A leftover file at dest makes isDirectory false and mkdirs fail, which aborts the
			// whole copy with an IOException.
			if (!dest.isDirectory() && !dest.mkdirs()) throw new IOException("mkdirs " + dest);
			for (String child : children) copy(assets, asset + "/" + child, new File(dest, child));
			return;
		}
		try (InputStream in = assets.open(asset); OutputStream out = new FileOutputStream(dest)) {
			ComFunc.copyStream(in, out);
		}
	}
}
