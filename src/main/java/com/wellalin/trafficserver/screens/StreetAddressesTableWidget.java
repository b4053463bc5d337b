/*
 * Renders addresses as an HTML table through YetAnotherHTMLTablePrinter. The fixed columns are
 * source ID, number and building, plus one column per otherInfoKeys entry, filled from
 * itemInfoForOthersInStreet. Callers set options, otherInfoKeys, itemInfoForOthersInStreet and
 * toLink before print. A null key list drops those columns, and missing info leaves cells empty.
 * Rows matching the selected address get the trMatchAddress class.
 */
package com.wellalin.trafficserver.screens;

import com.wellalin.traffic.tagext.ConvertWriter;
import com.ixnovia.apputils.Nullifier;

import solvedex.traffic.network.GCPropertyAddress;
import solvedex.traffic.network.GCPropertyAddressList;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class StreetAddressesTableWidget {
	public final YetAnotherHTMLTablePrinter.HTMLTableWidgetOptions options = new YetAnotherHTMLTablePrinter.HTMLTableWidgetOptions();
	final PrintWriter out;
	public StreetAddressesTableWidget(Writer w) {
		// The writer is converted once, and every print call shares the resulting PrintWriter.
		out = ConvertWriter.toPW(w);
	}
	public Map<Long, Map<String, Map<String, Object>>> itemInfoForOthersInStreet;
	public List<String> otherInfoKeys;
	
	public void print(GCPropertyAddressList addresses, GCPropertyAddress selected) {
		final YetAnotherHTMLTablePrinter printer = new YetAnotherHTMLTablePrinter(this.options, out);
		printer.openTable();
		printer.openHead();
		List<Object> TH = new ArrayList<Object>();
		TH.add("Source ID");
		TH.add("Num");
		TH.add("Building");
		if (otherInfoKeys!=null) {
			TH.addAll(otherInfoKeys);			
		}
		printer.printTRTH(TH);
		printer.closeHead();
		printer.openBody();
		for (GCPropertyAddress a: addresses) {
			boolean matchStreetAddress = false;
			if (selected!=null) {
				// With no selected address, no row is highlighted.
				matchStreetAddress = selected.matchesStreetAddress(a);
			}
			Map<String, Map<String, Object>> info = null;
			if (itemInfoForOthersInStreet!=null) {
				info = itemInfoForOthersInStreet.get(a.getAsLong());
			}
			printer.openTR(matchStreetAddress ? "trMatchAddress" : null);
			// When toLink is null, the source ID is printed as escaped text instead of a link.
			String hlink = toLink != null ? toLink.apply(a) : escapeHtml(a.sourceID);
			printer.printTD(hlink );
			printer.printTD(escapeHtml(Nullifier.notNull(a.streetNumber.toString())));
			printer.printTD(escapeHtml(Nullifier.notNull(a.buildingInfo.toString())));
			if (otherInfoKeys!=null) {
				for (String key: otherInfoKeys) {
					Map<String, Object> data = null;
					if (info!=null) {
						data = info.get(key);
					}
					// Each entry becomes an escaped key=value followed by <br />, so {a=1} gives
					// "a=1<br />"; with no data, a null cell is printed.
					StringBuilder td = null;
					if (data!=null) {
						td = new StringBuilder();
						for (String s: data.keySet()) {
							td.append(escapeHtml(s));
							td.append('=');
							td.append(escapeHtml(String.valueOf(data.get(s))) + "<br />");
						}
					}
					printer.printTD(td);
				}
			}
			printer.closeTR();
		}
		printer.closeBody();
		printer.closeTable();
	}
	
	/**
	 * Replaces the five HTML-special characters with entities, so "a<b" becomes "a&lt;b". Null
	 * passes through as null.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public Function<GCPropertyAddress, String> toLink = new ToAddressLink();
	
	public static class ToAddressLink implements Function<GCPropertyAddress, String> {

		@Override
		public String apply(GCPropertyAddress a) {
			// Only the source ID is escaped; the numeric id goes straight into the onclick
			// argument.
			return "<a onclick=\"trafficserver.click.clickAndHighlightItem('address', '" + a.getAsLong() + "')\">" + escapeHtml(Nullifier.notNull(a.sourceID)) + "</a>";
		}
		
	}

}
