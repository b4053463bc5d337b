/*
 * Report result backed by a key-value map and written as one comma-separated line per entry.
 * Commas inside keys and values are swapped to '^' on writing and swapped back on reading.
 * Subclasses can override convertRecord to turn each read value into another object, or to skip
 * the entry by returning null.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.report.CannotMergeResultException;
import com.wellalin.traffic.report.ReportResult;
import com.ixnovia.io.DelimitedRecordSet;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MapReportResult extends ReportResult {
	private Map<Object,Object> map;

	public MapReportResult() {
		map = new HashMap<Object,Object>();
	}

	public MapReportResult(Map m) {
		map = m;
	}

	/**
	 * A result of any other type makes the cast throw ClassCastException. This map's entries are
	 * put into the other result's own map, so that map changes, and on duplicate keys this
	 * result's values win.
	 */
	protected ReportResult doAdd(ReportResult result) throws CannotMergeResultException {
		MapReportResult mrr = (MapReportResult) result;
		Map<Object, Object> newMap = mrr.map;
		newMap.putAll(this.map);
		
		return new MapReportResult(newMap);
	}

	public void put(Object name, Object value) {
		map.put(name, value);
	}

	@Override
	public void readStream(InputStream in) throws Exception {
		DelimitedRecordSet reader = new DelimitedRecordSet();
		reader.setColumnheadings(false);
		reader.load(in);

		// Reading replaces the current contents rather than adding to them.
		map.clear();
		while (reader.next() > -1) {
			String siteid = decodeResult(reader.getString(0));
			String value = "";
			// A line with no second column leaves the value as an empty string.
			try {
				value = decodeResult(reader.getString(1)); // EOF on empty line
			} catch (Exception e) {
			};
			Object convertedrecord = convertRecord(siteid, value);

			if (convertedrecord != null) {
				put(siteid, convertedrecord);
			}

		}
	}

	protected Object convertRecord(String siteid, String record) throws Exception {
		return record;
	}

	@Override
	public void writeStream(OutputStream os, String EOL) throws Exception {
		PrintWriter pw = new PrintWriter(os);
		for (Iterator<Map.Entry<Object, Object>> it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Object, Object> me = it.next();
			pw.print(encodeResult(me.getKey()));
			pw.print(",");
			pw.print(encodeResult(me.getValue()));
			pw.print(EOL);
			pw.flush();
		}
		// Closing the PrintWriter also closes the underlying stream.
		pw.close();
	}

	private String decodeResult(String value) {
		return value.replace('^', ',');
	}

	private String encodeResult(Object o) {
		if (o == null)
			return "";
		// A null becomes an empty field, and "a,b" is written as "a^b".
		return o.toString().replace(',', '^');
	}

	public List getSortedKeys() {
		ArrayList result = new ArrayList();
		for (Iterator it = map.keySet().iterator(); it.hasNext();) {
			result.add(it.next());
		}
		// Keys must be mutually comparable, otherwise sorting throws ClassCastException.
		Collections.sort(result);
		return result;
	}

	public Iterator<Object> getKeys()  { return map.keySet().iterator(); }
	public Object get(String key)      { return map.get(key); }


	/**
	 * Returns the first value in the map.
	 */
	public Object getFirstResult() {
		// With an empty map, next() throws NoSuchElementException. Which value comes first depends
		// on the map's iteration order.
		return map.values().iterator().next();
	}
	
	
}
