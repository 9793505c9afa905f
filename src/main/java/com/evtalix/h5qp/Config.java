/*
 * Keeps a JSON map from game name to download state. It is loaded from gamePath + configFilename
 * when constructed and written back to that file after each change. The constructor reads the game
 * list from the downloaded list directory when one is set and holds the file, otherwise from
 * gamePath. It adds each non-blank line not yet in the map with state 0, so a newly seen game
 * counts as not downloaded. getExcludeGames returns the games still at 0, and setConfig records a
 * new state and saves at once.
 */
package com.evtalix.h5qp;

import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.gtea.utils.ComFunc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 动态游戏的下载状态（0 未下载，1 已下载），保存在 gamePath + configFilename。
 * 游戏列表来自 section.txt（每行一个游戏），优先读取新下载的列表目录，否则读取 gamePath
 */
public class Config {
	private final BaseWebViewActivity mActivity;
	private final JSONObject config;
	private List<String> section;

	public Config(BaseWebViewActivity activity) {
		mActivity = activity;
		String saved = ComFunc.readFileData(activity.gamePath + activity.configFilename);
		config = saved == null ? new JSONObject() : JSONObject.parseObject(saved);

		String listPath = activity.checkThread.m_sFileListCPath;
		// A null listPath, or no section file there, falls through to the copy under gamePath; if
		// neither file exists, section stays null and nothing is saved.
		String text = listPath == null ? null : ComFunc.readFileData(listPath + activity.sectionFilename);
		if (text == null) text = ComFunc.readFileData(activity.gamePath + activity.sectionFilename);
		if (text != null) {
			section = new ArrayList<String>();
			for (String line : text.split("\r?\n")) {
				String game = line.trim();
				if (game.isEmpty()) continue;
				section.add(game);
				// States already present are kept, so a game marked 1 stays 1 when the list is
				// read again.
				if (!config.containsKey(game)) config.put(game, 0);
			}
			save();
		}
	}

	public String getConfig() {
		return config.toJSONString();
	}

	public JSONObject getConfigJSON() {
		return config;
	}

	public synchronized void setConfig(String game, int state) {
		config.put(game, state);
		save();
	}

	/** 未下载的游戏，大厅更新时不下载它们的文件 */
	public List<String> getExcludeGames() {
		List<String> games = new ArrayList<String>();
		for (String game : config.keySet()) {
			if (config.getIntValue(game) == 0) games.add(game);
		}
		return games;
	}

	/** section.txt 中的游戏，没有该文件时为null */
	public List<String> getSection() {
		return section;
	}

	private synchronized void save() {
		new File(mActivity.gamePath).mkdirs();
		try (FileOutputStream out = new FileOutputStream(mActivity.gamePath + mActivity.configFilename)) {
			out.write(config.toJSONString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
