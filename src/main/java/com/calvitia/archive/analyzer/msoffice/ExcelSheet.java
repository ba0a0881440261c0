package com.calvitia.archive.analyzer.msoffice;

import java.util.ArrayList;
import java.util.List;

/**
 * The cells of one worksheet, row by row, as read by ExcelSheetContentHandler.
 */
public class ExcelSheet {

	List<List<String[]>> rows = new ArrayList<List<String[]>>();

	void addRow() {
		rows.add(new ArrayList<String[]>());
	}

	/**
	 * @param type the cell's t attribute ("s" for a shared string index), or null
	 */
	void addCell(String type, String value) {
		if (rows.isEmpty()) {
			addRow();
		}
		rows.get(rows.size() - 1).add(new String[] { type, value });
	}

	/**
	 * Renders the sheet as text: cells separated by tabs, rows by line breaks.
	 * Shared string cells are left out if sharedStrings is null.
	 */
	public String toString(List<String> sharedStrings) {
		StringBuilder builder = new StringBuilder();
		for (List<String[]> row : rows) {
			if (builder.length() > 0) {
				builder.append("\r\n");
			}
			boolean first = true;
			for (String[] cell : row) {
				String value = cell[1];
				if ("s".equals(cell[0])) {
					int index = Integer.parseInt(value.trim());
					value = sharedStrings != null && index < sharedStrings.size() ? sharedStrings.get(index) : null;
				}
				if (value != null) {
					if (!first) {
						builder.append('\t');
					}
					first = false;
					builder.append(value);
				}
			}
		}
		return builder.toString();
	}
}
