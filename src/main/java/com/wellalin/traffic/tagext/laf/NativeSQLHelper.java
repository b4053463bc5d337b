/*
 * Runs SQL statements against a named database connection and writes the results either as HTML
 * table rows or as delimited text. executeSQL and executeFile turn their input into an array of
 * statements. executeMultiSQL sends each statement through _executeSQL into result.html in the
 * user's report folder, then copies that file into the caller's writer. _executeSQL routes by
 * alias: to every id from getVBVDB, to the arcgis key, or to one connection through executeOnce,
 * which maps meta-query keywords to dialect SQL. HTML output is capped by MAX_RECORDS, read at
 * construction, while execAndSaveAsCSV writes a query file's results to a text file instead.
 */
package com.wellalin.traffic.tagext.laf;

import bias.app.BIAS;
import bias.jsp.WebMessageInfo;
import bias.security.User;

import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.ps.PsDBRegistry;
import com.ixnovia.apputils.CopyUtils;
import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.JdbcManager;
import com.ixnovia.apputils.jdbc.PooledConnection;
import com.ixnovia.apputils.jdbc.RDBMS_Idiosyncrasy;
import com.ixnovia.apputils.jdbc.SQLTable;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NativeSQLHelper {
	/**
	 * Alias that _executeSQL matches case-insensitively to run a statement on each id returned by
	 * getVBVDB; getDBs lists it together with its own description and jdbctype properties.
	 */
	private String KEY_VBV = "vbvdatabase"; 
	public final String KEY_ARCGIS="arcgis"; 
	
	/**
	 * Copied once from the program options in the constructor, so an existing helper keeps its
	 * limit; it bounds both each batch and the total rows shown per result set.
	 */
	public final int MAX_RECORDS; 
	/**
	 * Count of leading bytes of a text-like byte array that are shown, both in HTML cells and in
	 * CSV output.
	 */
	private int BLOB_DISPLAY_LEN=256; 
	private final User usr; 
	private final WimnetServiceImpl svc; 
	
	public NativeSQLHelper(WimnetServiceImpl service, User user){
		this.svc=service; 
		this.usr=user; 
		MAX_RECORDS=svc.getConfiguration().getProgramOptions().getSQLViewerMaxRecords(); 
		
	} 
	
	private void println(PrintWriter out, Object value) throws Exception { 
		out.println(value); 
	} 
	
	/**
	 * Creates a new dialect object for dbType and returns whatever meta SQL it holds under
	 * queryindex, passing param through unchanged.
	 */
	public String getSQL(JdbcManager.DBTYPE dbType, String queryindex, String param) throws Exception{ 
		RDBMS_Idiosyncrasy rdbms = dbType.createRDBMS(); 
		
		return rdbms.getMetaSQL(queryindex, param); 
	} 	
	
	/**
	 * Returns the number of body rows written; a null rs, as left by an update statement, writes
	 * nothing and returns 0. Because the batch limit and the total limit are both MAX_RECORDS, the
	 * first full batch ends the loop: with MAX_RECORDS 1000 and 2500 rows, 1000 rows print and the
	 * footer reads 1000.
	 */
	private int printResultSetAsRows(PrintWriter out, ResultSet rs, boolean printHeader, 
			boolean printFooter, WimnetProgressMeter.MeterCounter counter) throws Exception { 

		int records=0; 
		if (rs!=null){
			try {
				//1. write the header 	
				String[] fields = PsDBRegistry.toFieldNames(rs); 
				if (printHeader){ 
					out.println("<caption class=\"tdtitle\">Results</caption>"); 
					out.println("<thead>");
					HTMLTableRow header = new HTMLTableRow(fields.length); 
					printRow(out, header, fields, "tdsubtitle"); 
					out.println("</thead>");
				} 
				
				boolean resultsRemain=true; 
				while (resultsRemain){ 
					List<HTMLTableRow> rows = new ArrayList<HTMLTableRow>(); 
					resultsRemain=convertToHTMLRows(rs, rows, fields.length, MAX_RECORDS, counter); 
					HTMLRenderer.renderTableRows(out, rows); 
					records+=rows.size(); 
					if (records>=MAX_RECORDS) break; 
				} 
				
				if (printFooter){
					out.println("<tfoot>"); 
					println(out, "<tr class=\"tdsubtitle1\"><td style=\"border-top-width:1px\" colspan=\""+fields.length+"\">"+records+"</td></tr>");
					out.println("</tfoot>"); 
				} 
				
			} catch (Exception ex){ 
				throw ex; 
			} 
		} 
		return records; 
	} 
	
	/**
	 * Appends at most maxRows rows and returns true only when it stopped at that limit, meaning
	 * rows may remain; false means rs is exhausted. Each batch restarts the stripe pattern at
	 * tddataon, and a null value leaves its cell empty.
	 */
	private boolean convertToHTMLRows(ResultSet rs, List<HTMLTableRow> rows, int numberOfColumns, int maxRows, WimnetProgressMeter.MeterCounter counter) throws Exception{ 
		boolean toggle=true; 
		while (rs.next()){ 	
			counter.add(); 
			HTMLTableRow row = new HTMLTableRow(numberOfColumns); 
			row.setStyleClass(toggle?"tddataon":"tddataoff"); 

			for (int i=0; i<numberOfColumns; i++){ 
				row.getCell(i).getCellStyle().textStyle.noWrap(); 
				Object o = rs.getObject(i+1); 

				if (o!=null){
					if (o instanceof byte[]){
						byte[] b = (byte[]) o; 
						if (b.length>0){ 
							// Java bytes are signed, so this test only checks that the first byte
							// has its high bit clear; such arrays are decoded as text with the
							// platform charset, and any other array shows BLOB. An empty array
							// leaves the cell blank with no length title.
							if (b[0]>=0 && b[0]<=127){ 
								String sb = null; 
								// A 300-byte value shows only its first 256 bytes, while the cell
								// title still reports Length: 300.
								if (b.length<=BLOB_DISPLAY_LEN){ 
									sb = new String(b); 
								} else { 
									sb = new String(b, 0, BLOB_DISPLAY_LEN); 
								} 
								row.getCell(i).setValue(escapeHtml(sb)); 
							} else{ 
								row.getCell(i).setValue("BLOB"); 
							}

							row.getCell(i).setTitle("Length: "+Integer.toString(b.length)); 
						} 
					}
					else if (o instanceof String){ 
						row.getCell(i).setValue(escapeHtml((String) o)); 
					}
					else { 
						// Non-string values go to the cell unescaped, and HTMLRenderer decides how
						// they print.
						row.getCell(i).setValue(o); 
					}
				}
			}

			rows.add(row); 
			if (rows.size()==maxRows) return true; 
			toggle=!toggle; 
		}
		return false; 
	} 

	/**
	 * Overwrites the style and the first fields.length cells of the given row and renders it at
	 * once, which is why callers can reuse one row object for the header and for every data line.
	 */
	private void printRow(PrintWriter out, HTMLTableRow row, Object[] fields, String styleClass) throws Exception { 
		row.setStyleClass(styleClass); 
		for (int i=0; i<fields.length; i++){ 
			row.getCell(i).getCellStyle().textStyle.noWrap(); 
			Object value = fields[i]; 
			if (value instanceof String) value = escapeHtml((String) value); 
			row.getCell(i).setValue(value); 
		} 
		HTMLRenderer.render(out, row); 
	} 

	/**
	 * Replaces the five HTML-special characters with entities, so a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;; a null input returns null.
	 */
	private static String escapeHtml(String s){ 
		if (s==null) return null; 
		StringBuilder sb = new StringBuilder(s.length()); 
		for (int i=0; i<s.length(); i++){ 
			char c = s.charAt(i); 
			switch (c){ 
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
	
	/**
	 * Each keyword carries a trailing space, so a match requires the word to be followed by a
	 * space.
	 */
	private String[] dangerousSQL ={"alter ", "update ", 
		"insert ", "create ", "drop ", "delete "}; 
	
	/**
	 * Lowercases the text and counts a keyword only at the start or after a character that is not
	 * a letter, digit or underscore: "select 1; delete from t" is true, while "select last_update
	 * from t" is false because the underscore precedes "update ".
	 */
	private boolean isUpdate(String sql){ 
		sql=sql.toLowerCase(); 
		for (String s : dangerousSQL){ 
			int idx = sql.indexOf(s); 
			while (idx>=0){ 
				if (idx==0 || !(Character.isLetterOrDigit(sql.charAt(idx-1)) || sql.charAt(idx-1)=='_')) return true; 
				idx = sql.indexOf(s, idx+1); 
			} 
		} 
		return false; 
	} 
	
	private int executeOnce(String dbConn, 
			                String SQL, 
			                boolean printHeader, 
			                boolean printFooter, 
			                boolean killConnAfterRun, 
			                WimnetProgressMeter meter, 
			                PrintWriter out) throws Exception { 	
		// A null statement returns 0 before the meter or any connection is touched.
		if (SQL==null) return 0; 

		int result=0; 
		
		meter.setAddProgressUpdatesToHistory(false); 
		PooledConnection conn = null; 
		JdbcManager jdbc=null; 
		RDBMS_Idiosyncrasy rdbms=null; 
		// An explicit or internal NullPointerException from getJdbc falls through to loading the
		// same alias from the registry.
		try { 
			jdbc= DataSourceManager.getJdbc(dbConn); 
			if (jdbc==null) throw new NullPointerException();  
		} catch (NullPointerException npx) { 
			jdbc = svc.getPs().getPsDBRegistry().loadDB(dbConn); 
		} 
		rdbms = jdbc.getRDBMS(); 
		conn = jdbc.get(this); 

		PreparedStatement ps=null; ResultSet rs=null; 
		try {	
			// Requires an exact match of the keyword and prints a one-column list of table names;
			// the header and footer flags are ignored, and the count of names is returned.
			if (SQL.equals(RDBMS_Idiosyncrasy.META_QUERY.showtables.name())){ 	
				HTMLTableRow row = new HTMLTableRow(1); 
				printRow(out, row, new Object[]{"Name"}, "tdsubtitle"); 

				ArrayList<String> names = rdbms.getTableNames(conn);  
				for (int i=0; i<names.size(); i++){ 
					printRow(out, row, new Object[]{names.get(i)}, null);  
				} 

				result=names.size(); 
				return result; 
			} else if (SQL.startsWith(RDBMS_Idiosyncrasy.META_QUERY.showtable.name())){ 
				// The name is whatever follows the first comma, so "showtable, ORDERS" gives
				// ORDERS; with no comma, indexOf returns -1 and the whole string becomes the name.
				String tableName = SQL.substring(SQL.indexOf(',')+1).trim(); 

				// The dialect's column description wins; the dialect's meta SQL runs only when
				// printTable produced no rows.
				int newRows = printTable(conn, tableName, rdbms, out); 
				if (newRows>0){ 
					result = newRows; 
					return result; 
				} 

				String sql = rdbms.getMetaSQL_Exec(RDBMS_Idiosyncrasy.META_QUERY.showtable, tableName); 
				if (sql!=null){ 
					ps = conn.prepareStatement(sql); 
					rs = ps.executeQuery();  

					result=printResultSetAsRows(out, rs, printHeader, printFooter, 
							meter.createCounter(500)); 
				}  
				return result; 
			}  else if (SQL.startsWith(RDBMS_Idiosyncrasy.META_QUERY.showgenerators.name())){ 
				// If the dialect returns null for this or the next two keywords, nothing runs and
				// 0 is returned.
				SQL = rdbms.getMetaSQL_Exec(RDBMS_Idiosyncrasy.META_QUERY.showgenerators, null); 
			} else if (SQL.startsWith(RDBMS_Idiosyncrasy.META_QUERY.showindexes.name())){ 
				SQL = rdbms.getMetaSQL_Exec(RDBMS_Idiosyncrasy.META_QUERY.showindexes, null);  
			} else if (SQL.startsWith(RDBMS_Idiosyncrasy.META_QUERY.showkeys.name())){ 
				String tableName = SQL.substring(SQL.indexOf(',')+1).trim(); 
				SQL = rdbms.getMetaSQL_Exec(RDBMS_Idiosyncrasy.META_QUERY.showkeys, tableName);   
			}  

			if (SQL!=null){ 
				ps = conn.prepareStatement(SQL); 
				// Data-changing statements run through execute and leave rs null, so they add no
				// rows to the result.
				if (isUpdate(SQL)){ 
					meter.action("SQL", "Update"); 
					ps.execute(); 
				}
				else { 
					meter.action("SQL", "Query"); 
					rs = ps.executeQuery();  
				} 
				meter.action("SQL", "Printing results"); 
				result=printResultSetAsRows(out, rs, printHeader, printFooter, 
						meter.createCounter(500)); 
			}  

			return result; 
		} finally {
			// Killing the alias's connections after the release is requested by executeAllVBV for
			// each database it visits.
			DataSourceManager.release(conn, ps, rs); 
			if (killConnAfterRun) { 
				jdbc.killConnections(true, false, true); 
			} 
		} 
	} 
	
	/**
	 * Prints Name/Type/Length rows and returns the column count. It returns 0 when the dialect
	 * finds no table or the table has no columns, and the heading has already printed in the
	 * second case.
	 */
	private int printTable(PooledConnection conn, String tableName, RDBMS_Idiosyncrasy rdbms, PrintWriter out) throws Exception{ 
		int result=0; 
		SQLTable table = rdbms.getTable(conn, tableName);  
		if (table!=null){ 
			HTMLTableRow row = new HTMLTableRow(3); 
			printRow(out, row, new Object[]{"Name", "Type", "Length"}, "tdsubtitle");  
			
			// A single array is reused for every column because printRow copies its values into
			// the row and renders at once.
			Object[] data = new Object[3]; 
			Iterator<SQLTable.SQLTableColumn> it = table.getColumns(); 
			while (it.hasNext()){ 
				SQLTable.SQLTableColumn col = it.next(); 
				data[0] = col.getName(); 
				data[1] = col.getTypeName(rdbms, false); 
				data[2] = col.length; 
				printRow(out, row, data, null);  
				result++;  				
 			}
		}
		
		return result; 
	} 
	
	//todo 
	private int executeArcGIS(String SQL, 
                boolean printHeader, 
                boolean printFooter, 
                boolean killConnAfterRun, 
                WimnetProgressMeter meter, 
                PrintWriter jsp) throws Exception{ 
		
		return 0;  
	} 
	
	
	/*
	 * Line based query file: SQL, database alias, then optionally 
	 * delimiter, null value, max results, string quote, line prefix and line suffix. 
	 */
	 
	public static class QueryFile { 
		/**
		 * The constructor sets the defaults to a comma delimiter, a single-quote string character
		 * and a single-space null value; maxResults defaults to unbounded.
		 */
		public String dbAlias, SQL, delim; 
		public String stringChar; 
		public String preLine=null; 
		public String postLine=null; 
		public String nullValue; 
		public int maxResults=Integer.MAX_VALUE; 

		public QueryFile(){ 
			delim=","; 
			stringChar="'"; 
			nullValue=" "; 
		} 
 
		/**
		 * Reads lines in fixed order: SQL, alias, delimiter, null text, max results, string
		 * character, prefix, suffix, so the SQL must fit on one line. Any exception in the
		 * optional part is swallowed and keeps what was read so far; a three-line file keeps its
		 * delimiter and defaults the rest. A negative maximum means unlimited.
		 */
		public static QueryFile load(File f) throws Exception { 
			QueryFile result = new QueryFile(); 
			BufferedReader br = new BufferedReader(new FileReader(f)); 
			try { 
				result.SQL=br.readLine(); 
				result.dbAlias=br.readLine(); 
				
				//optional after here 
				try { 
					String delim=br.readLine(); 
					if (delim!=null) result.delim=delim; 
					String nullValue=br.readLine(); 
					if (nullValue!=null) result.nullValue=nullValue; 
					result.maxResults=Integer.parseInt(br.readLine().trim()); 
					if (result.maxResults<0) result.maxResults=Integer.MAX_VALUE; 

					String stringChar = br.readLine(); 
					if (stringChar!=null && stringChar.length()>0) 
						result.stringChar=stringChar; 
					result.preLine=br.readLine(); 
					result.postLine=br.readLine(); 
				} catch (Exception ex) { 
					
				} 
			} finally { 
				br.close(); 
			} 
			return result; 
		} 
	} 
	
	public int execAndSaveAsCSV(File queryFile, File output, WimnetProgressMeter.MeterCounter meter) throws Exception { 
		QueryFile qf = QueryFile.load(queryFile); 
		return execAndSaveAsCSV(qf, output, meter); 
	}
	
	
	/**
	 * Returns the number of data lines written.
	 */
	public int execAndSaveAsCSV(QueryFile qf, File output, WimnetProgressMeter.MeterCounter meter) throws Exception { 
		if (qf.SQL==null) return 0; 
		// Statements flagged by isUpdate are refused before any connection is borrowed.
		if (isUpdate(qf.SQL)){ 
			throw new Exception("You can only execute SELECT statements"); 
		} 

		int result=0; 
		PooledConnection conn = null; 
		JdbcManager jdbc=null; 
		try { 
			jdbc= DataSourceManager.getJdbc(qf.dbAlias); 
			if (jdbc==null) throw new NullPointerException();  
		} catch (NullPointerException npx) { 
			jdbc = svc.getPs().getPsDBRegistry().loadDB(qf.dbAlias); 
		} 
		conn = jdbc.get(this); 

		PreparedStatement ps=null; ResultSet rs=null; 
		try {	
			ps = conn.prepareStatement(qf.SQL); 
			rs = ps.executeQuery(); 

			String[] header = PsDBRegistry.toFieldNames(rs); 
			
			meter.getMeter().action("SQL", "Printing results"); 
			PrintWriter pw= new PrintWriter(output); 
			try { 

				//print header 
				for (String h : header){ 
					pw.print(h); pw.print(qf.delim); 
				} 
				pw.println(); 

				// rs.next is tested first, so an empty result writes only the header; the limit is
				// tested after each line, so at least one data line is written whenever a row
				// exists.
				do { 
					if (!rs.next()) break; 
					meter.add(); 
					if (qf.preLine!=null) 
						pw.print(qf.preLine); 

					for (int i=0; i<header.length; i++){ 
						Object o = rs.getObject(i+1); 

						if (o!=null){
							if (o instanceof byte[]){
								byte[] b = (byte[]) o; 
								if (b.length>0){ 
									// Uses the same text-or-BLOB rule as the HTML output, but only
									// '<' is replaced.
									if (b[0]>=0 && b[0]<=127){ 
										String sb = null; 
										if (b.length<=BLOB_DISPLAY_LEN){ 
											sb = new String(b); 
										} else { 
											sb = new String(b, 0, BLOB_DISPLAY_LEN); 
										} 
										pw.print(StringTool.replaceAll(sb, "<", "&lt;")); 
									} else{ 
										pw.print("BLOB"); 
									}
								} 
							}
							else if (o instanceof Long){  
								//print the long 
								pw.print(((Long)o).longValue()); 
							}
							else if (o instanceof Number){  
								//show as 0 if less than 0.0001. 
								//otherwise show full value. 
								Number n =(Number) o; 
								if (Math.abs(n.doubleValue()) < 0.0001){ 
									pw.print(0); 
								} 
								else { 
									pw.print(n); 
								} 
							}
							else if (o instanceof String) { 
								// String values are wrapped in stringChar on both sides.
								pw.print(qf.stringChar); 
								pw.print(o); 
								pw.print(qf.stringChar);  
							}
							else { 
								pw.print(o);
							}
						}
						else { 
							pw.print(qf.nullValue); 
						} 
						pw.print(qf.delim); 
					} 
					if (qf.postLine!=null) 
						pw.print(qf.postLine); 

					pw.println(); 
					// Flushing after every line leaves the rows written so far in the file if a
					// later row throws.
					pw.flush(); 

					result++; 
				} while (result<qf.maxResults); 
			} finally { 
				pw.close(); 
			} 
		} finally {
			DataSourceManager.release(conn, ps, rs); 
		} 

		return result; 
	}


	/**
	 * Runs the statement on each id in turn, with its own meter and a DB banner row. The header
	 * prints only for the first database and a footer for all but the last. An SQLException from
	 * one database becomes an error row and the loop continues; other exceptions propagate.
	 */
	private int executeAllVBV(String SQL, PrintWriter out) throws Exception{ 
		int result=0;  
		int[] vbvDbIds = svc.getPs().getPsDBRegistry().getVBVDB(); 

		WimnetProgressMeter meter = svc.newProgressMeter(this, usr);  
		try {
			meter.setAddProgressUpdatesToHistory(false);
  
			meter.setProgressTarget(vbvDbIds.length); 
			for (int i=0; i<vbvDbIds.length; i++){ 
				WimnetProgressMeter dbMeter= svc.newProgressMeter(this, usr);  		 
				try { 
					out.println("<tr class=\"tdsubtitle\"><td colspan=\"3\">DB: "+vbvDbIds[i]+"</td></tr>"); 
					result+=executeOnce(Integer.toString(vbvDbIds[i]),
							SQL, i==0, i!=vbvDbIds.length-1, true, dbMeter, out); 
				} catch (SQLException ex){ 
					out.println("<tr class=\"rederror\"><td colspan=\"3\">"+vbvDbIds[i]+": "+escapeHtml(ex.getMessage())+"</td></tr>"); 
				} finally { 
					dbMeter.completed(); 
				} 	

				meter.progress(i+1); 
			} 

		} finally { 
			meter.completed();  
		} 
		return result; 
	} 
	
	/**
	 * executeSQL splits on this character; the field is public and not final, so callers can
	 * change it.
	 */
	public char 
	SQL_DELIMITER=';'; 
	

	

	/**
	 * Null or empty input returns 0; splitting happens only when requested and when the delimiter
	 * occurs.
	 */
	public int executeSQL(String dbConn, String SQL, boolean splitSQL, Writer jsp) throws Exception{ 
		if (SQL==null || SQL.length()==0) return 0; 
		String[] statements=null; 
		if (splitSQL && SQL.indexOf(SQL_DELIMITER)>-1){ 
			statements=StringTool.split(SQL, SQL_DELIMITER); 		
		} else { 
			statements=new String[]{SQL}; 
		} 
		
		return executeMultiSQL(dbConn, statements, jsp);  
	} 
	
	/**
	 * Each string loaded from sqlFile becomes one statement, and the combined HTML is written to
	 * outputFile.
	 */
	public int executeFile(String dbConn, File sqlFile, File outputFile) throws Exception{ 
		List<String> SQL = CopyUtils.loadStrings(sqlFile); 
		
		String[] statements = new String[SQL.size()]; 
		SQL.toArray(statements); 
		
		PrintWriter jsp = new PrintWriter(outputFile); 
		try {
			return executeMultiSQL(dbConn, statements, jsp); 
		} finally { 
			jsp.close(); 
		} 
	} 



	private int executeMultiSQL(String dbConn, String[] statements, Writer jsp) throws Exception  {
		// Output first goes to result.html in the user's sqlhelp folder. That file is closed
		// before the copy below, so the whole content reaches jsp.
		File reportToFolder=svc.getConfiguration().makeUserReportFolder(usr, "sqlhelp", true).reportToFolder; 
		
		int result=0; 

		File htmlFile=new File(reportToFolder, "result.html"); 
		PrintWriter fos = new PrintWriter(htmlFile); 
		try {
			WimnetProgressMeter meter = svc.newProgressMeter(this, usr);  

			meter.setProgressTarget(statements.length); 
			// With more than five statements, progress updates are left out of the meter history.
			if (statements.length>5) 
				meter.setAddProgressUpdatesToHistory(false);
			
			try { 
				for (int i=0; i<statements.length; i++){
					if (statements[i]!=null){ 
						String statement = statements[i].trim();
						// Null statements, and those that are one character or shorter after
						// trimming, are skipped but still advance the progress.
						if (statement.length()>1){ 
							result+=_executeSQL(dbConn, statement, meter, fos); 
						} 
					} 
					meter.progress(i);  
				} 

			} finally { 
				meter.completed();  
			} 

			
		} finally { 
			fos.flush(); 
			fos.close(); 
		} 

		CopyUtils.copyAsText(htmlFile, jsp); 
		return result; 
	} 
	
	
	 
	/**
	 * A null alias defaults to realm. Each statement gets its own table element, and any exception
	 * is turned into a message box after the table closes, so a failing statement returns 0 and
	 * the remaining statements still run.
	 */
	private int _executeSQL(String dbConn, String SQL, WimnetProgressMeter meter,  PrintWriter out) throws Exception  {
		int result=0; 
		
		WebMessageInfo info=null; 
		if (dbConn==null) dbConn="realm"; 
		
		println(out, "<table class=\"tablelist\">"); 
		try {
			//multiple runs 
			if (dbConn.equalsIgnoreCase(KEY_VBV)){ 
				result=executeAllVBV(SQL, out); 
				
			}
			else if (dbConn.equalsIgnoreCase(KEY_ARCGIS)){ 
				result=executeArcGIS(SQL, true, false, false, meter, out);  
			} 
			else { 
				result=executeOnce(dbConn, SQL,  true, false, false, meter, out); 
			} 
			
		} catch (Exception ex){ 
			info=WimnetWebHelper.getExceptionHandler().interpret(ex, usr); 
		} 
		println(out, "</table>"); 
		
		if (info!=null){ 
			MessageBox box = new MessageBox(); 
			box.error(info, out); 
		} 
		out.flush(); 
		
		return result; 
	}
	
	/**
	 * Maps the alias to its description, skipping a null alias and docsearch. A missing
	 * description falls back to the alias, and for the oracle type the description becomes the
	 * type text, ": " and the alias. A repeated alias keeps the last value.
	 */
	private void addRejectInterpret(String dbalias, String description, String dbType, Map<String, String> result){
		if (dbalias==null) return; 
		if (description==null) description=dbalias;  
		
		if (dbalias.equals("docsearch")) return; 

		if (dbType!=null)
			if (JdbcManager.DBTYPE.oracle.toString().equals(dbType)){ 
				description=JdbcManager.DBTYPE.oracle.toString()+": "+dbalias; 
			} 

		result.put(dbalias, description); 
	}
	
	/**
	 * For a property such as database.name.sales, the text after the prefix and one separator
	 * gives the alias sales, whose description and type properties are then read. The vbvdatabase
	 * entry is added last, so it replaces any entry with that alias.
	 */
	public Map<String, String> getDBs() throws Exception{ 
		String DB_KEY="database.name"; 

		Map<String, String> result = new HashMap<String, String>(); 
		Iterator keys = BIAS.getConfiguration().propertyNames().iterator(); 
		while (keys.hasNext()){ 
			String name = keys.next().toString(); 

			if (name.startsWith(DB_KEY)){ 
				name=name.substring(DB_KEY.length()+1); 
				String description = BIAS.getConfiguration().getProperty("database."+name+".description"); 

				String dbType = BIAS.getConfiguration().getProperty("database."+name+".type"); 
				addRejectInterpret(name, description, dbType, result); 
			} 
		} 

		String s = KEY_VBV.toString(); 
		String property = BIAS.getConfiguration().getProperty(KEY_VBV+".description"); 
		addRejectInterpret(s, property, BIAS.getConfiguration().getProperty(KEY_VBV+".jdbctype"), result); 

	

		return result; 
	} 
	
	@Override
	public String toString(){ 
		return "SQLHelper"; 
	} 


}
