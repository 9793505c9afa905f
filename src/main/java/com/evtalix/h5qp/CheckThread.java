/*
 * Decides at startup whether the app or its game resources need updating, and reports each outcome
 * as a message to mActivity.baseHandler. getConfigPHP requests the server config. httpHandler
 * parses the reply into appConfig and then takes one of four paths: download fresh list files
 * through DoUpdateFileList, post a forced app update, compare the version file and verify every
 * listed file with checkAllGameFiles, or enter the game. When started as a thread, run calls
 * CheckFiles, which compares the server list that DoUpdateFileList saved under m_sFileListCPath
 * with the local list and the files on disk. getConfigUrl and getOaidCert fetch side data the same
 * way, and each of the three HTTP handlers re-sends its request on failure.
 */
package com.evtalix.h5qp;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.gtea.net.DownLoadQue;
import com.evtalix.h5qp.gtea.net.Http;
import com.evtalix.h5qp.gtea.net.HttpHandler;
import com.evtalix.h5qp.gtea.tools.SysTools;
import com.evtalix.h5qp.gtea.tools.TDF;
import com.evtalix.h5qp.gtea.utils.ByteArray;
import com.evtalix.h5qp.gtea.utils.ComFunc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CheckThread extends Thread implements Runnable {
	private TDF localTDF = new TDF();	//本地下载记录
	private TDF netTDF = new TDF();		//服务器上的记录

	/**
	 * Assigned only by DoUpdateFileList and read by CheckFiles, so DoUpdateFileList must run
	 * before the thread is started.
	 */
	public String m_sFileListCPath;	//网络缓存列表

	/**
	 * Counts failed config requests. It is incremented after the retry is issued, so the retry
	 * still sees the old value: the check against REQUEST_COUNT in getConfigPHP first passes on
	 * the seventh retry, which sees 6.
	 */
	private int getCount = 0;

	private static final int REQUEST_COUNT = 5;
	/**
	 * Not assigned in this class; when true, a successful config reply skips the app and version
	 * checks and goes straight to DoUpdateFileList.
	 */
	public boolean localGame = false;

	/**
	 * The paths, URLs and flags used here are read from this activity, and every result goes out
	 * through its baseHandler.
	 */
	private BaseWebViewActivity mActivity;

	public CheckThread(BaseWebViewActivity activity){
		mActivity = activity;
	}
	/**
	 * On a 2xx reply the body is written to mActivity.localConfig, replacing its old content; any
	 * other status, or a failed request (what 3), calls getConfigUrl again.
	 */
	HttpHandler getConfigUrlHttpHandler = new HttpHandler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			switch(msg.what) {
                case 2:		//请求完成
                    int code = bundle.getInt("code");
                    // Integer division accepts 200 to 299 only: 204 / 100 gives 2 and is accepted,
                    // while 304 / 100 gives 3 and is retried.
                    if (code / 100 == 2) {		//如果请求成功
                        byte[] myByte = bundle.getByteArray("response");
						final ByteArray ret = new ByteArray(myByte);

						String configJson = ret.readUTF8Bytes(ret.length());
						FileOutputStream osw = null;
						try {
							osw = new FileOutputStream(mActivity.localConfig);
							//将字符串以字节流的形式写入这个流，使用的是默认的编码格式
							//因为编写的是简单的字符串，所以我们直接调用了getBytes()方法。这个方法
							//的作用就是将字符串以byte[]的形式返回
							osw.write(configJson.getBytes());
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							try {
								if (osw != null)
								osw.close();
							} catch (IOException e) {
							e.printStackTrace();
						}
						}


					} else {
						getConfigUrl();
					}
                    break;
                case 3:		//请求失败
				    getConfigUrl();
                    break;
            }
		}
	};
	/**
	 * Sends nothing when getConfigUrl is null or empty, which is also the only way the handler's
	 * retries stop without a 2xx reply.
	 */
	public void getConfigUrl(){
		if(mActivity.getConfigUrl!= null && !mActivity.getConfigUrl.isEmpty()) {
			Http.get_async(mActivity.getConfigUrl, getConfigUrlHttpHandler);
		}
	}

	/**
	 * A 2xx body is stored as mActivity.oaidCert before IdentifierHelper is built and getDeviceIds
	 * is called; other replies retry through getOaidCert.
	 */
	HttpHandler getOaidCertHttpHandler = new HttpHandler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			switch(msg.what) {
				case 2:		//请求完成
					int code = bundle.getInt("code");
					if (code / 100 == 2) {		//如果请求成功
						byte[] myByte = bundle.getByteArray("response");
						final ByteArray ret = new ByteArray(myByte);

						String configJson = ret.readUTF8Bytes(ret.length());
						mActivity.oaidCert = configJson;
						IdentifierHelper identifierHelper = new IdentifierHelper(mActivity);
						identifierHelper.getDeviceIds(mActivity);

					} else {
						getOaidCert();
					}
					break;
				case 3:		//请求失败
					getOaidCert();
					break;
			}
		}
	};
	/**
	 * Like getConfigUrl, a null or empty oaidCertUrl sends nothing and so ends any retrying.
	 */
	public void getOaidCert(){
		if(mActivity.oaidCertUrl != null && !mActivity.oaidCertUrl.isEmpty()) {
			Http.get_async(mActivity.oaidCertUrl, getOaidCertHttpHandler);
		}
	}
	public String readUrlFromCfg(){
		FileInputStream fis =null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			//打开文件输入流
			fis = new FileInputStream(mActivity.localConfig);

			isr = new InputStreamReader(fis);//获取字符流
			//创建字符缓冲区，用于读取一行字符串
			br = new BufferedReader(isr);
			String buffer=null;

			//接收循环读取每行字符串
			while((buffer = br.readLine())!= null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally{		//关闭文件输入流
			if (fis != null){
				try {
					fis.close();
				}catch (IOException e){
					e.printStackTrace();
				}
			}
			if (isr != null){
				try {
					isr.close();
				}catch (IOException e){
					e.printStackTrace();
				}
			}
			if (br != null){
				try {
					br.close();
				}catch (IOException e){
					e.printStackTrace();
				}
			}
		}
		return "";
	}

	/**
	 * Posts a 0% progress text, then requests updateUrl with platform, appid, appver and channel
	 * appended as a query; the reply is handled by httpHandler.
	 */
	public void getConfigPHP(){
        //发送消息通知主线程更新进度提示文字
        Message msg = new Message();
        // UPDATE_INFO updates the progress text; it goes out before the request so get_config shows
        // at 0%.
        msg.what = BaseWebViewActivity.UPDATE_INFO;
        //使用Bundle来传递数据
        Bundle bundle = new Bundle();
        bundle.putInt("progress", 0);
        bundle.putString("text", mActivity.getResString("get_config")+"...");
        msg.setData(bundle);
        mActivity.baseHandler.sendMessage(msg);

		String url = mActivity.updateUrl;
		if ((getCount > REQUEST_COUNT)){
			JSONObject jsonObject = JSONObject.parseObject(readUrlFromCfg());
		}
		// The values are concatenated without URL encoding, and the '?' assumes updateUrl carries
		// no query of its own.
		url += "?platform=android&appid="+mActivity.appId+"&appver="+mActivity.appVersionName+"&channel="+mActivity.channel;

		Http.get_async(url, httpHandler);
	}
	/**
	 * Handles the config reply: parses it into appConfig, stops on errorFlag, calls setAppConfig,
	 * then picks a single path (file-list download, forced app update, version check, or entering
	 * the game).
	 */
	HttpHandler httpHandler = new HttpHandler() {
		// Sends what to baseHandler, attaching js under the key "js" only when it is non-null;
		// NEED_UPDATE_APP uses it to pass appUrl.
		private void PostMainMsg(int what, String js){
			Message msg = new Message();
			msg.what = what;
			if(js != null){
				Bundle bundle = new Bundle();
				bundle.putString("js", js);
				msg.setData(bundle);
			}
			mActivity.baseHandler.sendMessage(msg);
		}
		private void PostUpdateInfo(int progress, String text){
			//发送消息通知主线程更新进度提示文字
			Message msg = new Message();
			msg.what = BaseWebViewActivity.UPDATE_INFO;
			//使用Bundle来传递数据
			Bundle bundle = new Bundle();
			bundle.putInt("progress", progress);
			bundle.putString("text", text);
			msg.setData(bundle);
			mActivity.baseHandler.sendMessage(msg);
		}
		public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            switch(msg.what) {
                case 2:		//请求完成
					int code = bundle.getInt("code");
					if (code / 100 == 2) {		//如果请求成功
						byte[] myByte = bundle.getByteArray("response");
						final ByteArray ret = new ByteArray(myByte);

						String configJson = ret.readUTF8Bytes(ret.length());
						//将String转为JSONObject
						mActivity.appConfig = JSONObject.parseObject(configJson);

						if(mActivity.appConfig.containsKey("errorFlag")){	//如果是错误提示
							// The raw JSON text is shown as the progress message at 0%, and no
							// further step runs.
							PostUpdateInfo(0, configJson);
							return;	  //直接返回，只显示服务器错误信息
						}
						// Applied once the reply has no errorFlag, before any branch below, so
						// every later path runs after it.
						mActivity.setAppConfig();

                    	// Returns right after queuing the downloads; the forced-update flag is not
                    	// consulted on this path.
                    	if(localGame){
                        	DoUpdateFileList();
                        	return;
                    	}
                    	// When downloadApp is true, only NEED_UPDATE_APP with appUrl is posted; no
                    	// resource check follows.
                    	if (mActivity.appConfig.getBoolean("downloadApp")){	//如果强制更新
                        	String appUrl = mActivity.appConfig.getString("appUrl");
							PostMainMsg(BaseWebViewActivity.NEED_UPDATE_APP, appUrl);
						}else{
							// Without bLocal, or with bLocal but not bUpdateRes, progress is set
							// to 100% and waitingForEnterGame is called directly.
							if(mActivity.bLocal){
								if(mActivity.bUpdateRes){
									/*比较本地与服务器的版本号，相同则校验本地文件，
									 * 否则更新资源
									 */
									String netVer = mActivity.appConfig.getString("verfileVer");
									// Versions compare case-insensitively: an equal one re-checks
									// every local file, a missing or different one asks for a
									// resource update with VER_FILELIST_COMPLETE.
									String localVer = ComFunc.readFileData(mActivity.gamePath + mActivity.verFilename);
									mActivity.myLog("localVer:"+localVer+ ",netVer:"+netVer);
									if(localVer != null && localVer.equalsIgnoreCase(netVer)){
										// A new Config is built first because checkAllGameFiles
										// reads the excluded games from mActivity.config.
										mActivity.config = new Config(mActivity);
										if(checkAllGameFiles())
											PostMainMsg(BaseWebViewActivity.UPDATE_FINISH, null);
									}else{			//如果没有或者版本不一样
										PostMainMsg(BaseWebViewActivity.VER_FILELIST_COMPLETE, null);
									}


								}else{
									PostUpdateInfo(100, mActivity.getResString("entering_game")+"...");
									mActivity.waitingForEnterGame();	//进入游戏
								}
							}else{
								PostUpdateInfo(100, mActivity.getResString("entering_game")+"...");
								mActivity.waitingForEnterGame();	//进入游戏
							}
						}
                    } else {
                        // A non-2xx status shows cant_link and re-sends the config request, with
                        // no upper bound on retries.
                        PostUpdateInfo(0, mActivity.getResString("cant_link")+"...");
						getConfigPHP();
						getCount++ ;
                    }
                    break;
                case 3:		//请求失败
					// A transport failure is handled exactly like a non-2xx status.
					PostUpdateInfo(0, mActivity.getResString("cant_link")+"...");
					getConfigPHP();
					getCount ++ ;
                    break;
            }
		}
	};
	
	/**
	 * 下载更新文件列表
	 * 下载顺序：先下section -> ver -> list
	 */

	public void DoUpdateFileList(){
		// Downloads go to downloadPath plus main/filelist/, which CheckFiles later reads as the
		// server copy of the list.
		m_sFileListCPath = mActivity.downloadPath+"main/filelist/";

		// Registered in mActivity.downloadQues before any task is added or Start is called.
		DownLoadQue downLoadQue = new DownLoadQue(mActivity.downLoadHandler, "main/filelist", 3, true);
		mActivity.downloadQues.add(downLoadQue);
		if(mActivity.bDynamic){
			// The section file is queued only for bDynamic builds and always ahead of ver and
			// list. Appending System.currentTimeMillis() makes each URL differ between calls, so
			// an HTTP cache cannot serve an older copy.
			downLoadQue.AddTask(mActivity.resUrl+mActivity.sectionFilename+"?"+System.currentTimeMillis(), mActivity.sectionFilename, m_sFileListCPath+mActivity.sectionFilename, "", 0);
			
		}
		downLoadQue.AddTask(mActivity.resUrl+mActivity.verFilename+"?"+System.currentTimeMillis(), mActivity.verFilename, m_sFileListCPath+mActivity.verFilename, "", 0);
		downLoadQue.AddTask(mActivity.resUrl+mActivity.listFilename+"?"+System.currentTimeMillis(), mActivity.listFilename, m_sFileListCPath+mActivity.listFilename, "", 0);
		downLoadQue.Start();
	}
	/**
	 * 删除无用的下载文件
	 */
	public void deleteUselessFiles(){
		//删除下载列表中没用的文件
		ArrayList<String> trees = new ArrayList<String>();
		// Only paths recorded in the local list are kept. If the list is missing or fails to load,
		// trees stays empty and every file except the five update files is deleted.
		if(new File(mActivity.gamePath + mActivity.listFilename).exists()){
			if(localTDF.LoadFile(mActivity.gamePath + mActivity.listFilename)){
				for(int i = 0; i < localTDF.GetRecordCount(); i++){
					trees.add(localTDF.GetStr(i, "path"));
				}
			}
		}
		
		//遍历gamePath，剔除trees中的记录后，剩余的都是要删除的文件
		ArrayList<String> files = SysTools.getAllFiles(mActivity.gamePath , mActivity.gamePath);
		for(int i=0; i<files.size(); i++){
			String filePath = files.get(i);
			// filePath is joined to gamePath below, so it is relative to gamePath; these names are
			// exempt only where the relative path equals them exactly.
			if( filePath.equals(mActivity.configFilename) || filePath.equals(mActivity.listFilename) || filePath.equals(mActivity.verFilename) 
					|| filePath.equals(mActivity.sectionFilename) || filePath.equals(mActivity.copyFilename)){	//如果是资源更新文件名，则不删除
				continue;
			}
			String fullPath = mActivity.gamePath + filePath;
			if(!trees.contains(filePath))
				ComFunc.deleteFile(fullPath);
		}
		
	}
	/**
	 * Compares the downloaded server list with the local list and the files on disk, then posts
	 * NEED_UPDATE with the files to fetch, or UPDATE_FINISH when all are current.
	 */
	private void CheckFiles(){
		// Each value is a two-element list keyed by relative path: the key string at index 0 and
		// the Integer size at index 1.
		Map<String, ArrayList> localFileList = new HashMap<String, ArrayList>();
		Map<String, ArrayList> netFileList = new HashMap<String, ArrayList>();

		File list = new File(mActivity.gamePath+mActivity.listFilename);
		String path;
		//获取本地文件列表
		boolean listExit = list.exists();
		if(listExit){
			if(localTDF.LoadFile(mActivity.gamePath+mActivity.listFilename)){
				for(int i = 0; i < localTDF.GetRecordCount(); i++){
					ArrayList fileAttr = new ArrayList();
					fileAttr.add(localTDF.GetStr(i, "key"));
					fileAttr.add(localTDF.GetInt(i, "size"));
					path = localTDF.GetStr(i, "path");
					localFileList.put(path, fileAttr);
				}
			}
		}

		// A record with a non-empty section listed in excludes is dropped. An empty section marks
		// a lobby file, which is kept as long as its path stays inside gamePath.
		List excludes = mActivity.config.getExcludeGames();
		if(netTDF.LoadFile(m_sFileListCPath+mActivity.listFilename)){
			for(int i = 0; i < netTDF.GetRecordCount(); i++){
				String sectionName = netTDF.GetStr(i, "section");
				if(!sectionName.equals("")){	//如果不是大厅文件
					if(excludes.contains(sectionName))
						continue; //如果当前游戏文件被排除在外，则过滤
				}
				path = netTDF.GetStr(i, "path");
				if(!isInGamePath(path))
					continue;
				ArrayList fileAttr = new ArrayList();
				fileAttr.add(netTDF.GetStr(i, "key"));
				fileAttr.add(netTDF.GetInt(i, "size"));
				netFileList.put(path, fileAttr);
			}
		}
		ArrayList _updateList = new ArrayList();
		// With a local list, a file whose listed hash matches is skipped if it is on disk and its
		// MD5 matches or cannot be computed; if it is absent, checkDownloadFile decides. A listed
		// file with a different hash always updates, and an unlisted one goes to
		// checkDownloadFile. Without a local list, only the on-disk MD5 or checkDownloadFile
		// decides.
		for (Map.Entry<String, ArrayList> entry : netFileList.entrySet()) {
			String fileName = entry.getKey();		//相对路径名
			if(fileName.equals(".DS_Store"))
				continue;
			String hashName = (String) entry.getValue().get(0);
			Integer remoteSize = (Integer) entry.getValue().get(1);
			boolean needUpdate = true;
			if(listExit){
				if(localFileList.containsKey(fileName)){
					if(((String) localFileList.get(fileName).get(0)).equalsIgnoreCase(hashName)){
						File file = new File(mActivity.gamePath+fileName);
						if(file.exists()){
							String actHash= SysTools.getFileMD5(file);
							if(actHash == null || actHash.equalsIgnoreCase(hashName))	//如果完全下完就不用再下了
								needUpdate = false;
						}else{
							needUpdate = SysTools.checkDownloadFile(mActivity, fileName, hashName, "main/lobby/");
						}
					}

				}else{
					needUpdate = SysTools.checkDownloadFile(mActivity, fileName, hashName, "main/lobby/");
				}
			}else{
				File file = new File(mActivity.gamePath+fileName);
				if(file.exists()){
					String actHash= SysTools.getFileMD5(file);
					if(hashName.equalsIgnoreCase(actHash))	//如果完全下完就不用再下了
						needUpdate = false;
				}else{
					needUpdate = SysTools.checkDownloadFile(mActivity, fileName, hashName, "main/lobby/");
				}
			}

			// The list is flat, holding path, size and hash per file: two stale files give six
			// entries and the log shows updatenum:2.
			if(needUpdate){
				_updateList.add(fileName);
				_updateList.add(remoteSize.toString());
				_updateList.add(hashName);
			}
		}
		mActivity.myLog("updatenum:"+_updateList.size()/3);	//更新资源数目
		Message msg = new Message();
		// An empty list means every file is current, so UPDATE_FINISH is posted instead of
		// NEED_UPDATE.
		if(_updateList.size() > 0){
			msg.what = BaseWebViewActivity.NEED_UPDATE;
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("flist", _updateList);
			msg.setData(bundle);
		}else{	//已经是最新数据了，立即进入游戏
			msg.what = BaseWebViewActivity.UPDATE_FINISH;
		}
		mActivity.baseHandler.sendMessage(msg);
	}

	/**
	 * Both paths are resolved canonically, so ".." segments or links leading out of gamePath are
	 * rejected. The added separator also rejects a sibling: with gamePath "/g", a target "/g2/x"
	 * fails the startsWith test. An empty relPath resolves to gamePath itself and returns false,
	 * as do null and an IOException.
	 */
	private boolean isInGamePath(String relPath){
		if(relPath == null)
			return false;
		try {
			String base = new File(mActivity.gamePath).getCanonicalPath();
			String target = new File(mActivity.gamePath + relPath).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Checks each listed file by both MD5 and exact size. It returns true when all match;
	 * otherwise it schedules NEED_UPDATE and returns false.
	 */
	public boolean checkAllGameFiles(){
		//更新加载提示文字
		mActivity.setLoadingTxt(mActivity.getResString("check_complete")+"...");
		mActivity.myLog("startCheckAllGameFiles");
		Map<String, ArrayList> updateList = new HashMap<String, ArrayList>();

		List excludes = mActivity.config.getExcludeGames();
		// Uses its own TDF so localTDF and netTDF keep their contents. A list that fails to load
		// yields no entries and a true result.
		TDF tmpTDF = new TDF();
		if(tmpTDF.LoadFile(mActivity.gamePath+mActivity.listFilename)){
			for(int i = 0; i < tmpTDF.GetRecordCount(); i++){
				String sectionName = tmpTDF.GetStr(i, "section");
				if(!sectionName.equals("")){	//如果不是大厅文件
					if(excludes.contains(sectionName))
						continue; //如果当前游戏文件被排除在外，则过滤
				}
				String entryPath = tmpTDF.GetStr(i, "path");
				if(!isInGamePath(entryPath))
					continue;
				ArrayList fileAttr = new ArrayList();
				fileAttr.add(tmpTDF.GetStr(i, "key"));
				fileAttr.add(tmpTDF.GetInt(i, "size"));
				updateList.put(entryPath, fileAttr);
			}
		}

		String filePath;
		String tdfHash;
		String localHash;
		long localSize;
		Integer tdfSize;
		ArrayList<String> _updateList = new ArrayList<String>();
		for (Map.Entry<String, ArrayList> entry : updateList.entrySet()) {
			filePath = entry.getKey();		//相对路径名
			if(filePath.equals(".DS_Store"))
				continue;
			tdfHash = (String) entry.getValue().get(0);
			tdfSize = (Integer) entry.getValue().get(1);
			File file = new File(mActivity.gamePath+filePath);
			if(file.exists()){
				localHash = SysTools.getFileMD5(file);
				localSize = SysTools.getFileSize(file);
				// A file whose hash matches but whose byte count differs from the listed size is
				// still queued.
				if(!tdfHash.equalsIgnoreCase(localHash) || tdfSize.intValue() != localSize){
					mActivity.myLog(file.getPath()+" local:"+localHash+",tdf:"+tdfHash);
					mActivity.myLog(file.getPath()+" local:"+localSize+",tdf:"+tdfSize);
					_updateList.add(filePath);
					_updateList.add(tdfSize.toString());
					_updateList.add(tdfHash);
				}
			}else{
				mActivity.myLog(file.getPath()+" is not exists");
				_updateList.add(filePath);
				_updateList.add(tdfSize.toString());
				_updateList.add(tdfHash);
			}
		}
		if(_updateList.size() > 0){
			// NEED_UPDATE is posted after 2000 ms from a Timer thread, which then ends; false returns
			// at once, so the caller posts UPDATE_FINISH only when nothing is queued.
			Timer timer = new Timer();
			timer.schedule(new TimerTask(){
				public void run(){
					Message msg = new Message();
					msg.what = BaseWebViewActivity.NEED_UPDATE;
					Bundle bundle = new Bundle();
					bundle.putStringArrayList("flist", _updateList);
					msg.setData(bundle);
					mActivity.baseHandler.sendMessage(msg);
					timer.cancel();
				}
			}, 2000);
			return false;
		}

		return true;
	}

	@Override
	public void run() {
		Message msg;
		// Dynamic builds without a section post SECTION_NOT_FOUND and check nothing; with bUpdateRes
		// the lists are compared; otherwise WILL_ENTER_GAME enters without any check.
		if(mActivity.bDynamic && mActivity.config.getSection() == null){
			msg = new Message();
			msg.what = BaseWebViewActivity.SECTION_NOT_FOUND;
			mActivity.baseHandler.sendMessage(msg);
		}else if(mActivity.bUpdateRes){
			//检测本地文件
			CheckFiles();
		}else{	//不用检测直接进去
			msg = new Message();
			msg.what = BaseWebViewActivity.WILL_ENTER_GAME;
			mActivity.baseHandler.sendMessage(msg);
		}
	}
}
