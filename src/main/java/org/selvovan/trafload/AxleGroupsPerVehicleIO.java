/*
 * Writes and reads the axle-groups-per-vehicle table. print emits one row per truck class 4 to 13,
 * with the site fields and the single, tandem, tridem and quad ratios taken from the vehicle class
 * distribution. read parses each non-comment row and hands its four ratios to that class's
 * addGroup.
 */
package org.selvovan.trafload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.StringTokenizer;

public class AxleGroupsPerVehicleIO implements TrafficFactorsFileWriter
{
	@Override
	public void writeFile(File result, String projectID, TrafficFactorsFile data) throws Exception
	{
		PrintStream fos = new PrintStream(new FileOutputStream(result));

		try
		{
			print(fos,data);
		}
		finally
		{
			fos.close();
		}
	}

	public void print(PrintStream out, TrafficFactorsFile file) throws Exception
	{
		// Two decimals with Locale.ROOT, so 2.456 is written as 2.46 with a '.' separator.
		DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));

		TrafloadUtils.printSeparator(out);
		TrafloadUtils.printComment(out, "MODULE, WIM");
		TrafloadUtils.printComment(out, "LOAD GROUP AGPV OUTPUT");
		TrafloadUtils.printComment(out, "id, description,direction, vc_id,single_ratio,tandem_ratio,tridem_ratio,quad_ratio");

		for (int vehclass = 4; vehclass < 14; vehclass++)
		{
				out.print(file.getSiteId());
				out.print(",\"");
				out.print(file.getSiteName());
				out.print("\",");
				out.print(file.getDirection());
				out.print(',');
				out.print(vehclass);
				// Only the first four entries of the fractions array are written.
				double[] gpPV = file.getVehicleClassDistribution().getClassInfo(vehclass).getGroupFractions();
				for (int groupid=0; groupid < 4; groupid++)
				{
					out.print(',');
					out.print(df.format(gpPV[groupid]));
				}
				out.println();
			out.flush();
		}

	}


	public void readFile(String fileName, VehicleClassDistributionFactors file) throws Exception
	{
		// InputStreamReader uses the platform default charset here.
		FileInputStream fis = new FileInputStream(fileName);
		try
		{
			InputStreamReader isr = new InputStreamReader(fis);
			read(new LineNumberReader(isr),file);
		}
		finally
		{
			fis.close();
		}
	}

	/**
	 * The class is taken from each row, so rows may come in any order; an empty line makes
	 * charAt(0) throw.
	 */
	public void read(LineNumberReader reader, VehicleClassDistributionFactors factors) throws Exception
	{
		String nextLine = reader.readLine(); // read 1st line.
		while ((nextLine != null) )
		{
			if (nextLine.charAt(0) != ';')
			{
				StringTokenizer st = new StringTokenizer(nextLine,",");
				st.nextToken(); // Id
				TrafloadUtils.nextQuotedField(st); // site name
				st.nextToken(); // direction
				int vehclass = Integer.parseInt(st.nextToken());
				for (int groupid = 0; groupid < 4; groupid++)
				{
					factors.getClassInfo(vehclass).addGroup(groupid,Double.parseDouble(st.nextToken()));
				}
			}

			nextLine = reader.readLine(); // next non-comment line.
		}
	}
}
