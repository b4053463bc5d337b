/*
 * Builds a downloadable comparison of two station groups. getFile reads the two group ids and
 * three include flags from the request, asks the site service for a per-station union analysis,
 * and hands the result to a printer chosen by the "_format" parameter. Each printer sorts the
 * analysis into only-A, only-B and both lists through StationGroupUnionSets. It then writes plain
 * text with CRLF line ends, an HTML table, or a PAU script that assigns the stations to a group.
 * getInfo and getFile resolve the format the same way, so the MIME type and extension match the
 * printer used.
 */
package com.wellalin.traffic.actions.download;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.filters.PAURawDataWriter;
import com.wellalin.traffic.ps.PsSite;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StationGroupComparisonDownload extends DownloadableItem {

	/**
	 * Each constant is one output format and supplies a MIME type, a file extension and a new
	 * printer.
	 */
	enum KEY {
		
		simple {
			@Override
			public StationGroupUnionAnalysisPrinter createPrinter() {
				return new StationGroupUnionAnalysisTextPrinter();
			}
			@Override
			public String extension() {
				return "txt";
			}
			@Override
			public MimeInfo getMime() {
				return  MimeInfo.MIME_TXT;
			}
		},
		pau {
			@Override
			public StationGroupUnionAnalysisPrinter createPrinter() {
				return new StationGroupUnionPAUAddGroupPrinter();
			}
			@Override
			public MimeInfo getMime() {
				return MimeInfo.MIME_PAU;
			}
		},
		html {
			@Override
			public StationGroupUnionAnalysisPrinter createPrinter() {
				return new StationGroupUnionHTMLPrinter();
			}
			@Override
			public MimeInfo getMime() {
				return MimeInfo.MIME_HTML;
			}
		};
		
		public abstract MimeInfo getMime();
		public abstract StationGroupUnionAnalysisPrinter createPrinter();
		/**
		 * The default extension is the constant's name, so pau gives "pau" and html gives "html".
		 * Only simple overrides it, to "txt".
		 */
		public String extension() { return name(); }
		
		/**
		 * A null name and any name valueOf rejects both yield simple instead of an exception.
		 * valueOf is case sensitive, so "HTML" also falls back to text.
		 */
		public static KEY fromName(String name) {
			if (name == null) {
				return simple;
			}
			try {
				return KEY.valueOf(name);
			}
			catch (Exception e) {
				return simple;
			}
		}
		
	}
	
	@Override
	protected DownloadableItemInfo getInfo() throws Exception {
		KEY format = KEY.fromName(super.getRequest().getParameter("_format"));
		return new DownloadableItemInfo(format.getMime(), "sg_compare", format.extension(), true, false, true);
	}

	@Override
	protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter wpm) throws Exception {
		
		PrintOptions options = new PrintOptions();
		// Each flag defaults to false. With none set, the station lists stay empty and every count
		// written is zero, but titles, headers and summaries still appear.
		options.includeLeft = super.getRequest().getParameter("op_group1", false);
		options.includeRight = super.getRequest().getParameter("op_group2", false);
		options.includeBoth = super.getRequest().getParameter("op_both", false);

		String groupA = super.getRequest().assertString("group1");
		String groupB = super.getRequest().assertString("group2");

		// Each entry is one station with hasLeft and hasRight flags, which the printers use to
		// place it.
		Collection<PsSite.StationGroupUnionAnalysis> anal = super.getService().getPs().getPsSite().analyzeUnion(groupA, groupB);
		
		// This is resolved again here rather than taken from downloadInfo, and fromName gives the
		// same constant as in getInfo.
		KEY format = KEY.fromName(super.getRequest().getParameter("_format"));
		StationGroupUnionAnalysisPrinter printer = format.createPrinter();
		
		File result = super.createTempFile(downloadInfo);
		// The writer is closed in finally so the temp file is released even when a printer throws;
		// the exception still leaves getFile.
		PrintWriter out = new PrintWriter(result);
		try {
			printer.printFile(anal, options, out);
		}
		finally { 
			out.close();
		}
		return result;
		
	}
	
	public static interface StationGroupUnionAnalysisPrinter {
		public void printFile(Collection<PsSite.StationGroupUnionAnalysis> analysis, PrintOptions options, PrintWriter pw) throws Exception;
	}
	
	/**
	 * Ends every line with "\r\n" instead of the platform separator, so the text download has CRLF
	 * line ends whatever the server.
	 */
	static class PrintWriterForWindows {
		final PrintWriter pw;
		public PrintWriterForWindows(PrintWriter pw) {
			this.pw = pw;
		}
		
		public void printTitle(String value) {
			// For example, "Summary" becomes "--- Summary ---".
			println("--- " + value + " ---");
		}
		
		public void println() {
			pw.print("\r\n");
		}
		
		public void flush() {
			pw.flush();
		}
		
		public void println(String value) {
			pw.print(value);
			println();
		}
	}

	/**
	 * Holds three column lists filled by assignTo. getRows and getRow read them as a ragged table
	 * whose shorter columns pad with null.
	 */
	public static class StationGroupUnionSets {
		public List<String> stationsInFirst = new ArrayList<String>();
		public List<String> stationsInSecond = new ArrayList<String>();
		public List<String> stationsInBoth = new ArrayList<String>();
		
		/**
		 * The row count is the longest of the three lists; sizes 3, 5 and 0 give 5 rows.
		 */
		public int getRows() {
			int result = 0;
			if (stationsInFirst.size() > result) {
				result = stationsInFirst.size();
			}
			if (stationsInSecond.size() > result) {
				result = stationsInSecond.size();
			}
			if (stationsInBoth.size() > result) {
				result = stationsInBoth.size();
			}
			return result;
			
		}
		/**
		 * Cells past the end of a list stay null. With sizes 3, 5 and 0, getRow(4) returns {null,
		 * id, null}.
		 */
		public String[] getRow(int index) {
			String[] result = new String[3];
			if (index < stationsInFirst.size()) {
				result[0] = stationsInFirst.get(index);
			}
			if (index < stationsInSecond.size()) {
				result[1] = stationsInSecond.get(index);
			}
			if (index < stationsInBoth.size()) {
				result[2] = stationsInBoth.get(index);
			}
			return result;
		}
		
		/**
		 * A station goes into at most one list, chosen by its two flags; a station with neither
		 * flag goes nowhere. Lists fill only for enabled options and keep the analysis order. A
		 * second call on the same instance appends again.
		 */
		public void assignTo(Collection<PsSite.StationGroupUnionAnalysis> analysis, PrintOptions options) {
			if (options.includeLeft) {
				for (PsSite.StationGroupUnionAnalysis s : analysis) {
					if (s.hasLeft() && !s.hasRight()) {
						stationsInFirst.add(s.getStationId());
					}
				}
			}
			
			if (options.includeRight) {
				for (PsSite.StationGroupUnionAnalysis s : analysis) {
					if (!s.hasLeft() && s.hasRight()) {
						stationsInSecond.add(s.getStationId());
					}
				}
			}
			
			if (options.includeBoth) {
				for (PsSite.StationGroupUnionAnalysis s : analysis) {
					if (s.hasLeft() && s.hasRight()) {
						stationsInBoth.add(s.getStationId());
					}
				}
			}
		}
		
		/**
		 * Counts only enabled lists, since disabled ones stay empty.
		 */
		public int size() {
			return stationsInFirst.size() + stationsInSecond.size() + stationsInBoth.size();
		}
	}
	
	public static class StationGroupUnionAnalysisTextPrinter 
		implements StationGroupUnionAnalysisPrinter {
		
		@Override
		public void printFile(Collection<PsSite.StationGroupUnionAnalysis> analysis, PrintOptions options, PrintWriter pw) throws Exception {
			PrintWriterForWindows out = new PrintWriterForWindows(pw);
			
			StationGroupUnionSets sets = new StationGroupUnionSets();
			sets.assignTo(analysis, options);
			
			// Sections appear in the fixed order A, B, both, each ending with a blank line.
			if (options.includeLeft) {
				out.printTitle("Stations only in Group A");
				for (String s : sets.stationsInFirst) {
					out.println(s);
				}
				out.println();
				out.flush();
			}
			
			if (options.includeRight) {
				out.printTitle("Stations only in Group B");
				for (String s : sets.stationsInSecond) {
					out.println(s);
				}
				out.println();
				out.flush();
			}
			
			if (options.includeBoth) {
				out.printTitle("Stations in both groups");
				for (String s : sets.stationsInBoth) {
					out.println(s);
				}
				out.println();
				out.flush();
			}
			
			// The summary is always written, and counts of disabled sections show as 0.
			out.printTitle("Summary");
			out.flush();
			
			out.println("Stations only in Group A: " + sets.stationsInFirst.size());
			out.println("Stations only in Group B: " + sets.stationsInSecond.size());
			out.println("Stations in both sets: "    + sets.stationsInBoth.size());
			out.println("Total Stations: "           + sets.size());
			out.flush();
		}

	}
	
	/**
	 * Writes a bare table fragment with no page wrapper. All three columns are present whatever
	 * the options; disabled columns are empty and their footer counts are 0. The footer is written
	 * before the body.
	 */
	public static class StationGroupUnionHTMLPrinter 
		implements StationGroupUnionAnalysisPrinter {
		
		@Override
		public void printFile(Collection<PsSite.StationGroupUnionAnalysis> analysis, PrintOptions options, PrintWriter out) throws Exception {
			StationGroupUnionSets sets = new StationGroupUnionSets();
			sets.assignTo(analysis, options);

			out.println("<table>");
			
			out.println("<thead>");
			out.println("<tr>");
			out.println("<th>Stations only in Group A</th>");
			out.println("<th>Stations only in Group B</th>");
			out.println("<th>Stations in both groups</th>");
			out.println("</tr>");
			out.println("</thead>");

			out.println("<tfoot>");
			out.println("<tr>");
			out.println("<td>" + sets.stationsInFirst.size() + "</td>");
			out.println("<td>" + sets.stationsInSecond.size() + "</td>");
			out.println("<td>" + sets.stationsInBoth.size() + "</td>");
			out.println("</tr>");
			out.println("</tfoot>");
			
			out.flush();

			out.println("<tbody>");
			// Each row is flushed as it is written, so large tables stream out gradually.
			for (int s=0;s<sets.getRows();s++) {
				out.println("<tr>");
				String[] row = sets.getRow(s);
				for (int i=0;i<row.length;i++) {
					out.print("<td>");
					// Null padding cells from getRow become empty td elements.
					if (row[i] != null) {
						out.print(row[i]);
					}
					out.print("</td>");
				}
				
				out.println("</tr>");
				out.flush();
			}
			out.println("</tbody>");
			out.println("</table>");
			
			out.flush();
		}

	}
	
	/**
	 * Writes a PAURawDataWriter script that assigns each listed station to one group, followed by
	 * summary counts as comments.
	 */
	public static class StationGroupUnionPAUAddGroupPrinter 
		implements StationGroupUnionAnalysisPrinter {
		
			@Override
			public void printFile(Collection<PsSite.StationGroupUnionAnalysis> analysis, PrintOptions options, PrintWriter pw) throws Exception {
				PAURawDataWriter pau = new PAURawDataWriter();
				pau.initAddress(pw, "Station group set comparison", "ENTER YOUR OWN ASSIGNED GROUP DESCRIPTION BELOW", null);
				
				// Every assignment below uses this placeholder. GROUP_DESC is set once just after,
				// under a header that asks the user to enter their own description.
				String groupDescription = "%GROUP_DESC%";
				pau.writeSetVariable("GROUP_DESC", "My^Group");
				pau.printBlankLine();
				
				StationGroupUnionSets sets = new StationGroupUnionSets();
				sets.assignTo(analysis, options);
				
				// Stations from all enabled sections go to the same group; the section comments
				// only separate them.
				if (options.includeLeft) {
					pau.printComment("Stations only in Group A");
					for (String s : sets.stationsInFirst) {
						pau.writeAssignStationToGroup(s, groupDescription);
					}
					pau.printBlankLine();
				}
				
				if (options.includeRight) {
					pau.printComment("Stations only in Group B" );
					for (String s : sets.stationsInSecond) {
						pau.writeAssignStationToGroup(s, groupDescription);
					}
					pau.printBlankLine();
				}
				
				if (options.includeBoth) {
					pau.printComment("Stations in both groups");
					for (String s : sets.stationsInBoth) {
						pau.writeAssignStationToGroup(s, groupDescription);
					}
					pau.printBlankLine();
				}
				
				// The extra blank line sets the summary apart from the last section.
				pau.printBlankLine();
				pau.printComment("SUMMARY");
				
				pau.printComment("Stations only in Group A: " + sets.stationsInFirst.size());
				pau.printComment("Stations only in Group B: " + sets.stationsInSecond.size());
				pau.printComment("Stations in both sets: "    + sets.stationsInBoth.size());
				pau.printComment("Total Stations: "           + sets.size());
			}

	}
	
	/**
	 * Non-static, so it can be created only with an enclosing download instance, as getFile does.
	 */
	public class PrintOptions {
		public boolean includeLeft, includeRight, includeBoth;
	}
	
}
