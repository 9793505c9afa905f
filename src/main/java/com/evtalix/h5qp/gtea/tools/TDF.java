/*
 * Loads a tab-separated text table into memory: the first line maps field names to column numbers,
 * and each later non-empty line becomes a record. GetStr and GetInt look a value up by record
 * index and field name.
 */
package com.evtalix.h5qp.gtea.tools;

import com.evtalix.h5qp.gtea.utils.ComFunc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文本表格：首行为以制表符分隔的字段名，其后每行一条记录
 * 例如文件列表的字段 path、key（MD5）、size、section（""为大厅文件，否则为所属游戏）
 */
public class TDF {
	private final Map<String, Integer> fields = new HashMap<String, Integer>();
	private final List<String[]> records = new ArrayList<String[]>();

	/**
	 * The previous contents are cleared first, so a missing or empty file leaves an empty table
	 * and returns false.
	 */
	public boolean LoadFile(String path) {
		fields.clear();
		records.clear();
		String text = ComFunc.readFileData(path);
		if (text == null || text.isEmpty()) return false;
		String[] lines = text.split("\r?\n");
		// Limit -1 keeps trailing empty columns, so a line ending in a tab still has its last
		// field.
		String[] names = lines[0].split("\t", -1);
		for (int i = 0; i < names.length; i++) fields.put(names[i].trim(), i);
		for (int i = 1; i < lines.length; i++) {
			if (!lines[i].isEmpty()) records.add(lines[i].split("\t", -1));
		}
		return true;
	}

	public int GetRecordCount() {
		return records.size();
	}

	public String GetStr(int index, String field) {
		Integer column = fields.get(field);
		String[] record = records.get(index);
		// An unknown field, or a record shorter than the header, reads as an empty string instead
		// of throwing.
		return column == null || column >= record.length ? "" : record[column];
	}

	public int GetInt(int index, String field) {
		try {
			return Integer.parseInt(GetStr(index, field).trim());
		} catch (NumberFormatException e) {
			// Blank or non-numeric values read as 0.
			return 0;
		}
	}
}
