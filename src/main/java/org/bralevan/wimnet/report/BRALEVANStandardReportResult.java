/*
 * Holds a yearly traffic report's per-direction statistics as public arrays and writes part of
 * them as comma-delimited text. The OutputStream writer wraps the stream in a PrintWriter and
 * hands it to the PrintWriter writer. That writer emits four lines of fields through the
 * printField overloads, whose array forms expand element by element into the scalar ones that
 * append the delimiter and flush. It writes only the request and date summary, night traffic and
 * speed statistics, not the volume, mass, ESAL or per-hour arrays.
 */
package org.bralevan.wimnet.report;

import com.wellalin.traffic.report.ReportResult;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

public class BRALEVANStandardReportResult extends ReportResult
{
	/**
	 * number of hours that data has been requested
	 */
	public int requestHours;
	/**
	 * actual number of hours of data
	 */
	public int actualHours;
	/**
	 * first and last date in the actual requested range
	 */
	public long[] firstLastDate = new long[2];

	public void readStream(InputStream s) throws Exception
	{
	}

	/**
	 * The PrintWriter encodes with the platform default charset and is neither flushed nor closed
	 * here, so output reaches s only through the flushes in println and printField.
	 */
	public void writeStream(OutputStream s, String LF) throws Exception
	{
		PrintWriter out = new PrintWriter(s);
		try
		{
			writeStream(out,LF);
		}
		finally
		{
			out=null;
		}
	}

	// the following totals are not computed and are always zero
	public int[] totalVehs() {
		int[] result = {0,0};
		return result;
	}

	public int[] adt() {
		int[] result = {0,0};
		return result;
	}

	public int[] adtt() {
		int[] result = {0,0};
		return result;
	}

	public double[] percentTrucks() {
		double[] result = {0,0};
		return result;
	}

	public double[][] truckSplit() {
		double[][] result = {{0,0,0},{0,0,0}};
		return result;
	}

	/**
	 * Each two-element array holds one value per direction, index 0 then index 1, the same NE,SW
	 * order documented for the arrays below.
	 */
	public double[] nightTraffic = new double[2];
	public double[] speedLimit = new double[2];
	public double[] avgSpeed = new double[2];
	public double[] avgSpeedLight = new double[2];
	public double[] avgSpeedHeavy = new double[2];
	public double[] avgSpeedNight = new double[2];
	public double[] speed15 = new double[2];
	public double[] speed85 = new double[2];
	public double[] percentSpeeding = new double[2];
	public double[] percentFlowsOver600 = new double[2];
	public int[] highestVolOnRoad = new int[2];
	public int[] highestVolNE = new int[2];
	public int[] highestVolSW = new int[2];
	public int[] highestVolInLane = new int[2];
	public int[] highestVolOnRoad15 = new int[2];
	public int[] highestVolNE15 = new int[2];
	public int[] highestVolSW15 = new int[2];
	public int[] highestVolOnRoad30 = new int[2];
	public int[] highestVolNE30 = new int[2];
	public int[] highestVolSW30 = new int[2];
	public double[] percentLess2Sec = new double[2];
	public int[] totalHeavyVehicle = new int[2];
	public double[] axlesPerTruck = new double[2];
	public double[] massPerTruck = new double[2];
	public double[] averageESAL = new double[2];
	public double[][] dailyESAL = new double[2][2];
	public double[][] dailyESALWorst = new double[2][2];
	/** [direction NE,SW][short, medium, long] */
	public double[][] axlesPerTruck_SML = new double[2][3];
	public double[][] massPerTruck_SML = new double[2][3];
	public double[][] esalPerTruck_SML = new double[2][3];
	/** [7 days] [24 hours] [2:direction NE,SW] */
	public double[][][] flowsPerHour = new double[7][24][2];
	public double[][][] hoursRecorded = new double[7][24][2];
	/** [12 months] [17 vehicle classes] [2:direction NE,SW] */
	public int[][][] monthlyVolumes = new int[12][17][2];
	public int[][] monthlyHoursRecording = new int[12][2];

	/** field delimeter */
	private String DELIM = ",";

	/** date format */
	private String TIME_FORMAT = "yyyy/MM/dd";

	/**
	 * Writes four lines, and every field is followed by the delimiter, so each line ends with a
	 * comma before EOL. For example, the first line carries requestHours, the two firstLastDate
	 * values and actualHours, so with default values it reads "0,0,0,0," followed by EOL.
	 */
	public void writeStream(PrintWriter pw,String EOL) throws Exception
	{
		printField(requestHours,pw);
		printField(firstLastDate,pw);
		printField(actualHours,pw);
		println(pw,EOL);

		printField(nightTraffic,pw);
		println(pw,EOL);

		printField(speedLimit,pw);
		printField(avgSpeed,pw);
		printField(avgSpeedLight,pw);
		printField(avgSpeedHeavy,pw);
		printField(avgSpeedNight,pw);
		println(pw,EOL);

		printField(speed15,pw);
		printField(speed85,pw);
		printField(percentSpeeding,pw);
		println(pw,EOL);
	}

	private void println(PrintWriter pw,String EOL)
	{
		pw.print(EOL);
		pw.flush();
	}

	private void printField(String value, PrintWriter out)
	{
		out.print(value);
		out.print(DELIM);
		out.flush();
	}

	private void printField(long[] value, PrintWriter out)
	{
		// Elements are written in index order, so a direction pair prints as index 0 then index 1.
		for (int i=0;i<value.length;i++)
		{
			printField(value[i],out);
		}
	}

	private void printField(double[] value, PrintWriter out)
	{
		for (int i=0;i<value.length;i++)
		{
			printField(value[i],out);
		}
	}

	private void printField(int[] value, PrintWriter out)
	{
		for (int i=0;i<value.length;i++)
		{
			printField(value[i],out);
		}
	}

	private void printField(long value, PrintWriter out)
	{
		if (Double.isInfinite(value))
			value=0;
		out.print(value);
		out.print(DELIM);
		out.flush();
	}

	private void printField(double value, PrintWriter out)
	{
		// An infinite value, such as an average divided by zero, is written as 0.0 so the field
		// stays numeric. NaN is not caught and prints as NaN.
		if (Double.isInfinite(value))
			value=0;
		out.print(value);
		out.print(DELIM);
		out.flush();
	}
}
