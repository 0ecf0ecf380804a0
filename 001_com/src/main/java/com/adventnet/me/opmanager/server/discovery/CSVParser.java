/*
 * Parses the whole file once in the constructor, so the getters only hand back the two live
 * collections it filled; a file that fails to open or parse is logged, and the collections keep
 * whatever was read before the error.
 */
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import au.com.bytecode.opencsv.CSVReader;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an imported CSV file: its first line gives the column titles (upper case, trimmed), each
 * following non-empty line one row, as title to value, numbered from 1.
 */
public class CSVParser {

	private List<String> headerList = new ArrayList<String>();
	private Map<Integer, Map<String, String>> dataList = new LinkedHashMap<Integer, Map<String, String>>();

	public CSVParser(String fileName) {
		try (CSVReader reader = new CSVReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {
			String[] line = reader.readNext();
			if (line == null) {
				return;
			}
			for (String title : line) {
				headerList.add(title.trim().toUpperCase());
			}
			int rowNo = 0;
			while ((line = reader.readNext()) != null) {
				// A blank line comes back from the reader as one empty field; it is skipped
				// without taking a row number.
				if (line.length == 1 && line[0].trim().isEmpty()) {
					continue;
				}
				Map<String, String> row = new LinkedHashMap<String, String>();
				// Values are paired with titles by position: with three titles, the line "a,b"
				// gives a two-entry row, and any values past the last title are dropped.
				for (int i = 0; i < headerList.size() && i < line.length; i++) {
					row.put(headerList.get(i), line[i].trim());
				}
				dataList.put(++rowNo, row);
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "CSVParser:: cannot read " + fileName, ex);
		}
	}

	public List<String> getHeaderList() {
		return headerList;
	}

	public Map getDataList() {
		return dataList;
	}
}
