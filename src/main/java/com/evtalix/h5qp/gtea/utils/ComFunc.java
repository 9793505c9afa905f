/*
 * File helpers for recursive moves, stream copies, reading a whole file as UTF-8 text, and delete
 * and exists checks. moveDirectory walks src depth first and moves each file with moveFile.
 * moveFile tries a rename and falls back to copying and then deleting.
 */
package com.evtalix.h5qp.gtea.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 文件操作工具
 */
public class ComFunc {
	/**
	 * 把src下所有文件按相对路径移动到dest（覆盖），src随后删除；src不存在时无可移动，返回true
	 */
	public static boolean moveDirectory(String src, String dest) {
		File from = new File(src);
		if (!from.exists()) return true;
		File[] children = from.listFiles();
		// listFiles returns null when src exists but is not a readable directory, which counts as
		// failure.
		if (children == null) return false;
		for (File child : children) {
			File to = new File(dest, child.getName());
			if (child.isDirectory()) {
				// The first failure stops the move, leaving the files already moved at dest and
				// the rest at src.
				if (!moveDirectory(child.getPath(), to.getPath())) return false;
			} else if (!moveFile(child, to)) {
				return false;
			}
		}
		// A directory is removed only when empty, and this result is not checked, so true can come
		// back with src still present.
		from.delete();
		return true;
	}

	private static boolean moveFile(File from, File to) {
		File parent = to.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return false;
		// An existing target is deleted first so the rename or copy overwrites it.
		if (to.exists() && !to.delete()) return false;
		// When the rename fails, the content is copied and the source deleted instead; the result
		// is that delete's.
		if (from.renameTo(to)) return true;
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			copyStream(in, out);
		} catch (IOException e) {
			return false;
		}
		return from.delete();
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
	}

	/** 读取文本文件，不存在时返回null */
	public static String readFileData(String path) {
		File file = new File(path);
		// A directory and a missing path both give null.
		if (!file.isFile()) return null;
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	public static boolean fileIsExists(String path) {
		return new File(path).exists();
	}
}
