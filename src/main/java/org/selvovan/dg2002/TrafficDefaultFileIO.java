/*
 * Saves a traffic factors file as sectioned text and loads such text back into an existing
 * TrafficFactorsFile, so that writing and then reading restores the same values. Writing prints
 * each section from the file's getters in a fixed order and ends by handing the raw stream to
 * AxleLoadFileIO for the ALF lines. Reading walks the lines once and remembers the last section
 * header. It sends each data line to the parser of that section, but gathers the ALF lines and
 * parses them only after the last line. The file and path entry points open and close a stream
 * around the stream methods.
 */
package org.selvovan.dg2002;

import org.selvovan.trafload.GeneralTrafficInputs;
import org.selvovan.trafload.HourlyTruckDistribution;
import org.selvovan.trafload.MonthlyAdjustmentFactors;
import org.selvovan.trafload.TrafficFactorsFile;
import org.selvovan.trafload.TrafficFactorsFileWriter;
import org.selvovan.trafload.TrafficGrowthFactors;
import org.selvovan.trafload.TrafloadUtils;
import org.selvovan.trafload.VehicleClassDistributionFactors;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

/**
 * Writes and reads the traffic defaults of a design guide (DG2002) project: the site, the
 * general traffic inputs, and for the truck classes 4 to 13 the monthly adjustment factors, the
 * class counts with their axle groups, the hourly truck distribution, the growth factors and the
 * axle load spectra (as the lines of an ALF file, see {@link AxleLoadFileIO}).
 * <p>
 * The file is text in sections, each headed by its name in brackets; lines that start with ';'
 * are comments:
 * 
 * <pre>
 * [SITE]          siteid, sitename, numberoflanes, lane, direction (one "name=value" a line)
 * [GENERAL]       the general traffic inputs (one "name=value" a line)
 * [MAF]           month, then the factors of classes 4 to 13
 * [VCD]           class, vehicles, sum of wheelbases (m), groups of 1, 2, 3 and 4 axles
 * [HDF]           hour (0 to 23), factor
 * [GROWTH]        "car=rate", "all=rate", then "class=rate" for classes 4 to 13
 * [ALF]           the 480 lines of an ALF file: by axle group, month and class
 * </pre>
 */
public class TrafficDefaultFileIO implements TrafficFactorsFileWriter {

	/**
	 * Classes 4 to 13 make ten classes, so a MAF line holds the month name plus ten factors, and
	 * the GROWTH section holds ten class lines after car and all.
	 */
	private static final int FIRST_CLASS = 4;
	private static final int LAST_CLASS = 13;

	/**
	 * Headers are compared with the input line upper-cased, so these must stay in upper case;
	 * "[maf]" in a file matches MAF.
	 */
	private static final String SITE = "[SITE]";
	private static final String GENERAL = "[GENERAL]";
	private static final String MAF = "[MAF]";
	private static final String VCD = "[VCD]";
	private static final String HDF = "[HDF]";
	private static final String GROWTH = "[GROWTH]";
	private static final String ALF = "[ALF]";

	@Override
	public void writeFile(File result, String projectID, TrafficFactorsFile trafficData) throws Exception {
		OutputStream os = new FileOutputStream(result);
		// The stream is closed here because write only flushes it; the finally block closes it
		// even when writing throws.
		try {
			write(os, trafficData);
		} finally {
			os.close();
		}
	}

	public void read(String fileName, TrafficFactorsFile file) throws Exception {
		InputStream in = new FileInputStream(fileName);
		try {
			read(in, file);
		} finally {
			in.close();
		}
	}

	/**
	 * Writes the traffic defaults; the stream is flushed, not closed.
	 */
	public void write(OutputStream os, TrafficFactorsFile file) throws Exception {
		// The writer is never closed, as that would close the caller's stream; its text reaches
		// the stream only through the flush before the ALF part.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
		out.println("; DG2002 TRAFFIC DEFAULTS");

		out.println(SITE);
		TrafficFactorsFile.ProjectInformation pi = file.getProjectInformation();
		// A null site id or name is written as an empty value, which readSite turns back into
		// null.
		out.println("siteid=" + notNull(pi.siteId));
		out.println("sitename=" + notNull(pi.siteName));
		out.println("numberoflanes=" + pi.numberoflanes);
		out.println("lane=" + pi.lane);
		out.println("direction=" + pi.direction);

		out.println(GENERAL);
		GeneralTrafficInputs gti = file.getGeneralTrafficInputs();
		// Each name must match a case in readGeneral exactly, capitals included, or reading the
		// file back throws IllegalArgumentException.
		out.println("NUMBER_OF_RECORDED_HOURS=" + gti.NUMBER_OF_RECORDED_HOURS);
		out.println("Initial2WayAADTT=" + gti.Initial2WayAADTT);
		out.println("PercentTruckDesignDirection=" + gti.PercentTruckDesignDirection);
		out.println("PercentTruckDesignLane=" + gti.PercentTruckDesignLane);
		out.println("Initial2WayCars=" + gti.Initial2WayCars);
		out.println("NumberOfLanesInDesignDirection=" + gti.NumberOfLanesInDesignDirection);
		out.println("OperationalSpeedMPH=" + gti.OperationalSpeedMPH);
		out.println("AverageAxleWidthFt=" + gti.AverageAxleWidthFt);
		out.println("DualTireSpacingIn=" + gti.DualTireSpacingIn);
		out.println("TirePressureSinglePSI=" + gti.TirePressureSinglePSI);
		out.println("TirePressureDualPSI=" + gti.TirePressureDualPSI);
		out.println("AxleSpacingTandemIn=" + gti.AxleSpacingTandemIn);
		out.println("AxleSpacingTridemIn=" + gti.AxleSpacingTridemIn);
		out.println("AxleSpacingQuadIn=" + gti.AxleSpacingQuadIn);
		out.println("MeanWheelLocationIn=" + gti.MeanWheelLocationIn);
		out.println("TrafficWanderStandardDeviationIn=" + gti.TrafficWanderStandardDeviationIn);
		out.println("DesignLaneWidthFt=" + gti.DesignLaneWidthFt);
		out.println("ShortWheelBaseFt=" + gti.Short.WheelBaseFt);
		out.println("ShortPercent=" + gti.Short.Percent);
		out.println("MediumWheelBaseFt=" + gti.Medium.WheelBaseFt);
		out.println("MediumPercent=" + gti.Medium.Percent);
		out.println("LongWheelBaseFt=" + gti.Long.WheelBaseFt);
		out.println("LongPercent=" + gti.Long.Percent);

		out.println(MAF);
		MonthlyAdjustmentFactors maf = file.getMonthlyAdjustmentFactors();
		for (int month = 0; month < 12; month++) {
			// The line starts with the month name, which read skips; read places the factors by
			// the line's position in the section instead.
			StringBuilder line = new StringBuilder(TrafloadUtils.months[month]);
			for (int vc = FIRST_CLASS; vc <= LAST_CLASS; vc++) {
				line.append(',').append(maf.getFactor(month, vc));
			}
			out.println(line);
		}

		out.println(VCD);
		VehicleClassDistributionFactors vcd = file.getVehicleClassDistribution();
		for (int vc = FIRST_CLASS; vc <= LAST_CLASS; vc++) {
			VehicleClassDistributionFactors.ClassInfo ci = vcd.getClassInfo(vc);
			StringBuilder line = new StringBuilder();
			line.append(vc).append(',').append(ci.countVeh_Vehicles).append(',').append(ci.sumWheelbase);
			// Every entry of groupCounts is written, so the line has three fields plus one per
			// group count.
			for (double groups : ci.groupCounts) {
				line.append(',').append(groups);
			}
			out.println(line);
		}

		out.println(HDF);
		HourlyTruckDistribution hdf = file.getHourlyTruckDistribution();
		for (int hour = 0; hour < 24; hour++) {
			out.println(hour + "," + hdf.getFactor(hour));
		}

		out.println(GROWTH);
		TrafficGrowthFactors growth = file.getTrafficGrowthFactors();
		out.println("car=" + growth.carGrowthRate);
		out.println("all=" + growth.allClassGrowthrate);
		for (int vc = FIRST_CLASS; vc <= LAST_CLASS; vc++) {
			out.println(vc + "=" + growth.getFactor(vc));
		}
		out.println(ALF);
		// This flush is needed because the ALF lines go straight to the raw stream; without it the
		// buffered text above would land after them.
		out.flush();
		new AxleLoadFileIO().writeALF(file.getAxleLoadDistributionFactors(), os, "\n");
	}

	/**
	 * Reads traffic defaults into the file; what the input does not hold is left as it was.
	 *
	 * @throws NumberFormatException if a value is not a number
	 * @throws IllegalArgumentException if a line is outside a section or names an unknown value
	 */
	public void read(InputStream in, TrafficFactorsFile file) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String section = null;
		// Counts the MAF lines read so far: the first line of the section sets month 0 and the
		// second month 1, whatever month name each line starts with.
		int mafMonth = 0;
		// ALF lines are collected and parsed once at the end because AxleLoadFileIO reads from a
		// stream. By then blank and comment lines are already dropped and each line is trimmed.
		StringBuilder alf = new StringBuilder();
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			line = line.trim();
			if (line.length() == 0 || line.charAt(0) == ';') {
				continue;
			}
			// Any line starting with '[' switches the section, even an unknown one such as
			// "[FOO]"; the data lines under it then reach the last branch and throw.
			if (line.charAt(0) == '[') {
				section = line.toUpperCase();
				continue;
			}
			if (SITE.equals(section)) {
				readSite(line, file.getProjectInformation());
			} else if (GENERAL.equals(section)) {
				readGeneral(line, file.getGeneralTrafficInputs());
			} else if (MAF.equals(section)) {
				// With the month name skipped, a line "May,1.1,0.9" sets classes 4 and 5 of the
				// current month; classes it lacks keep their value, and values after the tenth are
				// ignored.
				double[] values = numbers(line, 1);
				for (int vc = FIRST_CLASS; vc <= LAST_CLASS && vc - FIRST_CLASS < values.length; vc++) {
					file.getMonthlyAdjustmentFactors().setFactor(mafMonth, vc, values[vc - FIRST_CLASS]);
				}
				mafMonth++;
			} else if (VCD.equals(section)) {
				// Fields 0 to 2 are class, vehicles and wheelbase sum, so a line with fewer than
				// three numbers throws ArrayIndexOutOfBoundsException. Group counts are filled
				// from field 3 for as many as both the line and the array have.
				double[] values = numbers(line, 0);
				VehicleClassDistributionFactors.ClassInfo ci = file.getVehicleClassDistribution().getClassInfo((int) values[0]);
				ci.countVeh_Vehicles = values[1];
				ci.sumWheelbase = values[2];
				for (int g = 0; g < ci.groupCounts.length && g + 3 < values.length; g++) {
					ci.groupCounts[g] = values[g + 3];
				}
			} else if (HDF.equals(section)) {
				double[] values = numbers(line, 0);
				// The hour is read as a double and truncated, so "7.0,0.05" sets hour 7.
				file.getHourlyTruckDistribution().setFactor((int) values[0], values[1]);
			} else if (GROWTH.equals(section)) {
				readGrowth(line, file.getTrafficGrowthFactors());
			} else if (ALF.equals(section)) {
				alf.append(line).append('\n');
			} else {
				throw new IllegalArgumentException("Line outside a section: " + line);
			}
		}
		// Input with no ALF section, or an empty one, leaves the axle load distribution as it was.
		if (alf.length() > 0) {
			new AxleLoadFileIO().readALF(new ByteArrayInputStream(alf.toString().getBytes(StandardCharsets.UTF_8)),
					file.getAxleLoadDistributionFactors());
		}
	}

	private static void readSite(String line, TrafficFactorsFile.ProjectInformation pi) {
		String name = name(line);
		String value = value(line);
		if (name.equals("siteid")) {
			// An empty value stands for null, undoing notNull in write.
			pi.setSiteId(value.length() > 0 ? value : null);
		} else if (name.equals("sitename")) {
			pi.setSiteName(value.length() > 0 ? value : null);
		} else if (name.equals("numberoflanes")) {
			pi.setNumberOfLanes(Integer.parseInt(value));
		} else if (name.equals("lane")) {
			pi.setLane(Integer.parseInt(value));
		} else if (name.equals("direction")) {
			pi.setDirection(Integer.parseInt(value));
		} else {
			throw new IllegalArgumentException("Unknown site value: " + line);
		}
	}

	private static void readGeneral(String line, GeneralTrafficInputs gti) {
		String name = name(line);
		// The value is parsed before the name is checked, so a non-number throws
		// NumberFormatException even under an unknown name. Integer fields take the truncated
		// double, e.g. 55.9 gives 55.
		double v = Double.parseDouble(value(line));
		switch (name) {
		case "NUMBER_OF_RECORDED_HOURS": gti.NUMBER_OF_RECORDED_HOURS = (int) v; break;
		case "Initial2WayAADTT": gti.Initial2WayAADTT = (int) v; break;
		case "PercentTruckDesignDirection": gti.PercentTruckDesignDirection = v; break;
		case "PercentTruckDesignLane": gti.PercentTruckDesignLane = v; break;
		case "Initial2WayCars": gti.Initial2WayCars = v; break;
		case "NumberOfLanesInDesignDirection": gti.NumberOfLanesInDesignDirection = (int) v; break;
		case "OperationalSpeedMPH": gti.OperationalSpeedMPH = (int) v; break;
		case "AverageAxleWidthFt": gti.AverageAxleWidthFt = v; break;
		case "DualTireSpacingIn": gti.DualTireSpacingIn = v; break;
		case "TirePressureSinglePSI": gti.TirePressureSinglePSI = v; break;
		case "TirePressureDualPSI": gti.TirePressureDualPSI = v; break;
		case "AxleSpacingTandemIn": gti.AxleSpacingTandemIn = v; break;
		case "AxleSpacingTridemIn": gti.AxleSpacingTridemIn = v; break;
		case "AxleSpacingQuadIn": gti.AxleSpacingQuadIn = v; break;
		case "MeanWheelLocationIn": gti.MeanWheelLocationIn = v; break;
		case "TrafficWanderStandardDeviationIn": gti.TrafficWanderStandardDeviationIn = v; break;
		case "DesignLaneWidthFt": gti.DesignLaneWidthFt = v; break;
		case "ShortWheelBaseFt": gti.Short.WheelBaseFt = v; break;
		case "ShortPercent": gti.Short.Percent = v; break;
		case "MediumWheelBaseFt": gti.Medium.WheelBaseFt = v; break;
		case "MediumPercent": gti.Medium.Percent = v; break;
		case "LongWheelBaseFt": gti.Long.WheelBaseFt = v; break;
		case "LongPercent": gti.Long.Percent = v; break;
		default: throw new IllegalArgumentException("Unknown general traffic input: " + line);
		}
	}

	private static void readGrowth(String line, TrafficGrowthFactors growth) {
		String name = name(line);
		double v = Double.parseDouble(value(line));
		if (name.equals("car")) {
			growth.carGrowthRate = v;
		} else if (name.equals("all")) {
			growth.allClassGrowthrate = v;
		} else {
			// Any name other than car and all must be a class number; "truck=2" throws
			// NumberFormatException.
			growth.setFactor(Integer.parseInt(name), v);
		}
	}

	private static String name(String line) {
		int eq = line.indexOf('=');
		if (eq < 0) {
			throw new IllegalArgumentException("Not name=value: " + line);
		}
		return line.substring(0, eq).trim();
	}

	/**
	 * This relies on name having run first on the same line: with no '=', indexOf gives -1 and the
	 * whole line would become the value.
	 */
	private static String value(String line) {
		return line.substring(line.indexOf('=') + 1).trim();
	}

	/**
	 * @return the comma separated numbers of the line, after skipping the given number of items
	 */
	private static double[] numbers(String line, int skip) {
		// StringTokenizer drops empty fields, so "4,,10" yields two tokens and later fields shift
		// left. Skipping more tokens than the line has throws NoSuchElementException.
		StringTokenizer st = new StringTokenizer(line, ",");
		for (int i = 0; i < skip; i++) {
			st.nextToken();
		}
		// countTokens after the skip gives exactly the numbers left, e.g. "June,1,2" with skip 1
		// gives {1, 2}.
		double[] result = new double[st.countTokens()];
		for (int i = 0; i < result.length; i++) {
			result[i] = Double.parseDouble(st.nextToken().trim());
		}
		return result;
	}

	private static String notNull(String value) {
		return value != null ? value : "";
	}
}
