/*
 * Reads successive UTF-8 strings from a byte array by advancing a cursor; a null array is treated
 * as empty.
 */
package com.evtalix.h5qp.gtea.utils;

import java.nio.charset.StandardCharsets;

/**
 * 按顺序读取字节数据
 */
public class ByteArray {
	private final byte[] data;
	private int position = 0;

	public ByteArray(byte[] data) {
		this.data = data == null ? new byte[0] : data;
	}

	public int length() {
		return data.length;
	}

	public String readUTF8Bytes(int len) {
		// A length past the end is cut to what remains: asking for 10 bytes with 8 left returns
		// those 8 and moves the cursor to the end.
		len = Math.min(len, data.length - position);
		String s = new String(data, position, len, StandardCharsets.UTF_8);
		position += len;
		return s;
	}
}
