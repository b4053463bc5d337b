/*
 * Turns a class-mix result into a single comma-separated line and parses such a line back.
 * writeStream builds a ClassMixCSVResultRecord via convertTo from the parent's site, start time,
 * counts and histogram, then print writes its fields. readStream parses one line with
 * loadFromString into data, which getData returns. The write path never touches data. The field
 * order in print and loadFromString must stay identical.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleClassifier;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

/**
 * Class mix result written and read as a single comma separated line.
 */
public class ClassMixCSVResult extends ClassMixResult
{
	/**
	 * Set only by readStream. Until then it is an empty record whose classes array is null, so
	 * getNumberOfClasses would throw.
	 */
	private ClassMixCSVResultRecord data = new ClassMixCSVResultRecord();

	public ClassMixCSVResult()
	{
	}

	public ClassMixCSVResult(VehicleClassifier.ClassificationHierarchyLevel primaryorSecondaryClass, VehicleClassifier vc)
	{
		super(primaryorSecondaryClass, vc);
	}

	/**
	 * Divides vehicles by axles, so 100 vehicles and 250 axles give 0.4. Zero axles gives 0
	 * instead of dividing by zero.
	 */
	public double vehiclesPerAxle()
	{
		long axles = super.numberOfAxles();
		if(axles > 0) return super.numberOfVehicles() / (double) axles;
		return 0;
	}

	@Override
	public void writeStream(OutputStream out, String EOL) throws Exception
	{
		ClassMixCSVResultRecord result = convertTo();
		// The writer is flushed by print but not closed, so the caller's stream stays open.
		PrintWriter pw = new PrintWriter(out);
		try
		{
			print(result, pw);
		}
		finally
		{
			pw = null;
		}
	}
	
	private char DELIM = ',';
	/**
	 * Formats acf to four decimals, so 0.4 is written as "0.4000".
	 */
	private DecimalFormat df = new DecimalFormat("0.0000");

	/**
	 * Every class count is followed by a comma, so the line ends with a trailing delimiter, which
	 * StringTokenizer ignores on read.
	 */
	private void print(ClassMixCSVResultRecord record, PrintWriter pw) throws Exception
	{
		pw.print(record.year);
		pw.print(DELIM);
		pw.print(record.month);
		pw.print(DELIM);
		pw.print(record.transmetricid);
		pw.print(DELIM);
		pw.print(record.stationId);
		pw.print(DELIM);
		pw.print(record.lanes);
		pw.print(DELIM);
		pw.print(record.roadFC);
		pw.print(DELIM);
		pw.print(record.hours);
		pw.print(DELIM);
		pw.print(record.vehicles);
		pw.print(DELIM);
		pw.print(record.axles);
		pw.print(DELIM);
		pw.print(df.format(record.acf));
		pw.print(DELIM);
		// The class count and start class written here are the two values loadFromString reads to
		// size the classes array.
		pw.print(record.getNumberOfClasses());
		pw.print(DELIM);
		pw.print(record.startClass);
		pw.print(DELIM);
		for(int i = 0; i < record.classes.length; i++)
		{
			pw.print(record.classes[i]);
			pw.print(DELIM);
		}
		pw.flush();
	}

	private ClassMixCSVResultRecord loadFromString(String line) throws Exception
	{
		ClassMixCSVResultRecord result = new ClassMixCSVResultRecord();
		// stationId is read as a raw token, so a comma inside it would shift every later field.
		StringTokenizer st = new StringTokenizer(line, ",");
		result.year = Integer.parseInt(st.nextToken());
		result.month = Integer.parseInt(st.nextToken());
		result.transmetricid = Integer.parseInt(st.nextToken());
		result.stationId = st.nextToken();
		result.lanes = Integer.parseInt(st.nextToken());
		result.roadFC = Integer.parseInt(st.nextToken());
		result.hours = Integer.parseInt(st.nextToken());
		result.vehicles = Integer.parseInt(st.nextToken());
		result.axles = Integer.parseInt(st.nextToken());
		result.acf = Double.parseDouble(st.nextToken());
		// Java evaluates arguments left to right, so the count is read before the start class,
		// matching print.
		result.setupClasses(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
		for(int i=0; i < result.getNumberOfClasses(); i++)
		{
			result.classes[i] = Integer.parseInt(st.nextToken());
		}
		return result;
	}

	private ClassMixCSVResultRecord convertTo()
	{
		ClassMixCSVResultRecord result = new ClassMixCSVResultRecord();
		TrafficMonitoringStation spn = super.getSite();
		result.year = TimeUtils.getYear(super.getFromTime());
		// Month is always written as 0; only the year comes from the start time.
		result.month = 0;

		result.transmetricid = spn.getId();
		result.stationId = spn.getClientID();
		result.lanes = spn.size();

		result.roadFC = spn.getRoadClassAsInt(0);
		result.hours = super.getActualDataHours();

		// The long totals are cast to int for the record.
		result.vehicles = (int) super.numberOfVehicles();
		result.axles = (int) super.numberOfAxles();
		result.acf = vehiclesPerAxle();

		// The array is sized from the histogram, and classes[i] holds the count of histogram
		// category i. The start class is the histogram's minimum.
		result.setupClasses(getHistogram().size(), (int) getHistogram().getMin());
		for(int i = 0; i < getHistogram().size(); i++)
		{
			result.classes[i] = (int) getHistogram().getCategory(i).getNumber();
		}
		return result;
	}

	public ClassMixCSVResultRecord getData()
	{
		return data;
	}

	@Override
	public void readStream(InputStream in) throws Exception
	{
		// The readers are not closed, so the caller keeps ownership of the stream.
		Reader br = new InputStreamReader(in);
		BufferedReader reader = new BufferedReader(br);
		// Only one line is read. If the stream has no line, data keeps its previous value.
		String line = reader.readLine();
		if(line != null)
		{
			data = loadFromString(line);
		}
		reader = null;
		br = null;
	}

	/**
	 * This is an inner class, so each record belongs to an enclosing ClassMixCSVResult instance.
	 */
	public class ClassMixCSVResultRecord
	{
		public int year;
		public int month;
		public int transmetricid;
		public String stationId;
		public int lanes;
		public int roadFC;
		public int hours;
		public int vehicles;
		public int axles;
		public int[] classes;
		public double acf;
		private int startClass = 0;

		public void setupClasses(int number, int startClass)
		{
			classes = new int[number];
			this.startClass = startClass;
		}

		public int getNumberOfClasses()
		{
			return classes.length;
		}

		/**
		 * These methods index classes by array position, not class ID. Trucks and combos need at
		 * least 13 entries, or they throw ArrayIndexOutOfBoundsException.
		 */
		public double numberOfMotorcycles()
		{
			return classes[0];
		}

		public double numberOfTrucks()
		{
			int result = 0;
			// Positions 3 to 12 cover both the short (3 to 6) and combination (7 to 12) ranges.
			for(int vc = 3; vc < 13; vc++)
			{
				result += classes[vc];
			}
			return result;
		}

		public double numberOfShortVehicles()
		{
			int result = 0;
			for(int vc = 3; vc < 7; vc++)
			{
				result += classes[vc];
			}
			return result;
		}

		public double numberOfComboVehicles()
		{
			int result = 0;
			for(int vc = 7; vc < 13; vc++)
			{
				result += classes[vc];
			}
			return result;
		}
	}
}
