/*
 * Saves and loads an AnnualTallyGrid as comma-separated text, and can also dump it as JSON. The
 * text layout is a header line holding the end year and start month. After it comes one line per
 * day: the 1-based day number, 24 hourly tallies, 24 status codes and 24 escaped comments, each
 * field followed by a comma. read parses what write produces and rebuilds the grid through place,
 * and the caller-supplied EOL ends every line written in either format.
 */
package com.wellalin.traffic.adt;

import com.wellalin.traffic.common.TimeUtils;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.StringTokenizer;

public class AnnualTallyGridIO {
	/**
	 * Line terminator appended after each written line; read relies on readLine, so it accepts \n,
	 * \r or \r\n whatever this value is.
	 */
	private String EOL;
	
	public AnnualTallyGridIO(String EOL){
		this.EOL=EOL;
	}
	
	/**
	 * Locale.ROOT keeps the decimal separator a dot, since a comma separator would split one tally
	 * into two fields; e.g. 1234.5 is written as 1234.50 with no grouping.
	 */
	private DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.ROOT));
	
	public void write(String filename, AnnualTallyGrid grid) throws Exception {
		FileOutputStream fos = new FileOutputStream(filename);
		try {
			write(fos, grid);
			fos.flush();
		} finally {
			fos.close();
		}
	}

	/**
	 * The PrintWriter is not closed here, so the caller's stream stays open; the three-argument
	 * write flushes it, and characters are encoded with the platform default charset.
	 */
	public void write(OutputStream out, AnnualTallyGrid grid) throws Exception {
		PrintWriter writer = new PrintWriter(out);
		write(writer, grid);
	}
	
	public void write(PrintWriter writer, AnnualTallyGrid grid) throws Exception {
		write(writer,grid,"numdbvehs");
	}
	
	public void write(PrintWriter writer, AnnualTallyGrid grid, String property) throws Exception {
		writer.print(grid.getEndYear()+","+grid.getStartMonth());
		writer.print(EOL);
		String[] hourlyComments = new String[24];
		for (int i=0;i<grid.getDaysInYear();i++){
			double[] hourlyTallies = grid.getTallies(i);
			short[] hourlyTallyStatus = grid.getTallyStatus(i);
			grid.getComments(i, hourlyComments);
			writer.print(i+1); writer.print(',');
			for (int d=0;d<24;d++){
				// NaN tallies are written as 0.00, so a missing value reads back as zero.
				writer.print(df.format(fix(hourlyTallies[d])));
				writer.print(',');
			}
			for (int d=0;d<24;d++){
				writer.print(hourlyTallyStatus[d]);
				writer.print(',');
			}
			for (int d=0;d<24;d++){
				// A comma in a comment is written as %2C (and a percent sign as %25), so the
				// comment stays one field on read.
				if (hourlyComments[d]!=null)
					writer.print(hourlyComments[d].replace("%","%25").replace(",","%2C"));
				writer.print(',');
			}
			writer.print(EOL);
		}
		writer.flush();
	}
	
	/**
	 * Each day's ISO 8601 date and its 24 counts are printed through toString, unrounded, unlike
	 * the two-decimal text format.
	 */
	public void writeJSON(PrintStream out,AnnualTallyGrid grid){
		println(out,"{");
		println(out,"  \"startyear\": "+grid.getStartYear()+",");
		println(out,"  \"startmonth\": "+grid.getStartMonth()+",");
		println(out,"  \"days\": "+grid.getDaysInYear()+",");
		println(out,"  \"hours\": "+grid.getHoursInYear()+",");
		print (out,"  \"hoursinmonth\": [");
		for (int m=0;m<12;m++){
			if (m>0) print(out,", ");
			print(out,grid.getHoursInMonth(m));
		}
		println(out,"],");
		println(out,"  \"days\": [");
		
		for (int dayOfYear=0;dayOfYear<grid.getDaysInYear();dayOfYear++){
			
			if (dayOfYear>0) println(out,", ");
			
			double[] tallies = grid.getTallies(dayOfYear);
			println(out,"    {");
			print (out,"      \"date\": \"");print (out,TimeUtils.ISO8601().format(grid.getTime(dayOfYear)));println(out,"\", ");
			print (out,"      \"counts\": [");
				for (int h=0;h<24;h++){
					if (h>0) print(out,", ");
					print(out,tallies[h]);
				}
				println(out,"]");
			print (out,"    }");
		}
		println(out,"  ]");
		println(out,"}");
	}
	
	private void println(PrintStream out,Object value){
		out.print(value);
		out.print(EOL);
	}
	private void print(PrintStream out,Object value){
		out.print(value);
	}
	
	private double fix(double value){
		if (Double.isNaN(value)) return 0;
		else return value;
	}

	public AnnualTallyGrid read(String filename) throws Exception {
		FileInputStream fos = new FileInputStream(filename);
		try {
			return read(fos);
		} finally {
			fos.close();
		}
	}	

	public AnnualTallyGrid read(InputStream in) throws Exception {
		// Decodes with the platform default charset, matching write's PrintWriter; closing the
		// reader in the finally block also closes the caller's stream.
		InputStreamReader isr = new InputStreamReader(in);
		BufferedReader lnr = new BufferedReader(isr);
		try {
			return read(lnr);
		} finally {
			lnr.close();
			isr.close();
		}
	}	

	/**
	 * Expects the layout written above; a missing month on the header line means month 0. A short
	 * file gives a null line and splitting it then fails.
	 */
	public AnnualTallyGrid read(BufferedReader lnr) throws Exception {
		int[] year_month = StringTool.splitInt(lnr.readLine(),",");
		int endYear=year_month[0];
		int startMonth = year_month.length>1 ? year_month[1] : 0;
		
		AnnualTallyGrid result = new AnnualTallyGrid(endYear,startMonth);
		// These arrays are reused across days: a tally or status that fails to parse keeps the
		// previous day's value for that hour, or 0 on the first day, while comments are reset
		// every hour.
		double[] tallies = new double[24];
		short[] status	= new short[24];
		String[] comment = new String[24];
		int day=0;
		for (int i=0;i<result.getDaysInYear();i++){
			String line = lnr.readLine();
			
			// The line is split keeping empty fields, so an empty comment or tally keeps its
			// position.
			String[] tokens = line.split(",", -1);
			int t = 0;
			t++; // Discarding first token (the day number).
			for (int hour=0;hour<24;hour++){
				try {
					tallies[hour]=Double.parseDouble(tokens[t++]);
				} catch (Exception e){	}
			}
			for (int hour=0;hour<24;hour++){
				try {
					status[hour]=Short.parseShort(tokens[t++]);
				} catch (Exception e){	}
			}
			for (int hour=0;hour<24;hour++){
				comment[hour]=null;
				try {
					// Decoding undoes write's escaping in reverse order, so a comment 50%,ok
					// stored as 50%25%2Cok comes back unchanged.
					comment[hour]=tokens[t++].replace("%2C",",").replace("%25","%");
				} catch (Exception e){	}
				// An empty field, which write produces for a null comment, reads back as null.
				if (comment[hour]!=null && comment[hour].length()==0)
					comment[hour]=null;
			}
			
			for (int hour=0;hour<24;hour++){
				result.place(day, hour, tallies[hour], true, status[hour], comment[hour]);
			}
			day++;
		}
		return result;
	}	
}
