/*
 * Writes and reads axle load spectra as comma-separated text with ';' comment headers. writeFiles
 * creates one file per axle group, and print emits 120 rows in it: class 4 to 13 in the outer loop
 * and month in the inner loop. Each row holds the site fields, a month label, the class, 'F' and
 * the increment values. read reverses this: a "; AXLE GROUP, name" header selects the group, then
 * rows are taken in the same fixed order.
 */
package org.selvovan.trafload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.StringTokenizer;

public class AxleGroupSpectraIO implements TrafficFactorsFilesWriter
{
	public static final char COMMENT = ';'; 

	/**
	 * An unknown name gives -1.
	 */
	private int getGroupId(String name)
	{
		if (name.equals("SingleAxle")) return 0;
		if (name.equals("TandemAxle")) return 1;
		if (name.equals("TridemAxle")) return 2;
		if (name.equals("QuadAxle")) return 3;
		return -1;
	}

	/**
	 * Any id other than 0, 1 or 2 maps to QuadAxle.
	 */
	private String getGroupName(int groupid)
	{
		if (groupid == 0) return "SingleAxle";
		if (groupid == 1) return "TandemAxle";
		if (groupid == 2) return "TridemAxle";
		return "QuadAxle";
	}

	/**
	 * E.g. group 1 and project P7 give TandemAxle.P7.txt inside dir.
	 */
	public File getFilename(File dir, String projectId, int groupid)
	{
		String filePrefix = getGroupName(groupid);
		StringBuilder result = new StringBuilder(filePrefix);
		result.append('.');
		result.append(projectId);
		result.append(".txt");
		
		return new File(dir,result.toString());
	}


	@Override
	public File[] writeFiles(File directoryName, String projectId, TrafficFactorsFile data) throws Exception
	{	
		// Existing files are overwritten; each stream is closed even if printing throws, but an
		// exception stops the remaining groups.
		File[] result=new File[4];

		for (int groupId = 0; groupId<4; groupId++)
		{
			// Create a print stream for site specific data for the group.
			result[groupId] = getFilename(directoryName, projectId, groupId);
			PrintStream fos = new PrintStream(new FileOutputStream(result[groupId]));

			try
			{
				print(fos,data,groupId);
			}
			finally
			{
				fos.close();
			}

		}

		return result;
	}
	/*----------------------------------------------------------------*/

	// TODO - what month order? What if data for all 12 months not present?

	private void print(PrintStream out, TrafficFactorsFile file, int groupId) throws Exception
	{
		// Tridem and quad rows carry only the first 31 increments and single and tandem rows carry
		// all 39, while the header always lists 39 load groups; read applies the same rule.
		int COUNT_INCS = AxleGroupBlockData.INCREMENTS; // Single or Tandem?
		// TODO - pass in incs instead?
		if (groupId>=2) COUNT_INCS = 31; // as in DarwinME spreadsheet

		// Locale.ROOT keeps '.' as the decimal separator so Double.parseDouble in read accepts the
		// values; four decimals means rounding, e.g. 0.123456 is written as 0.1235.
		DecimalFormat df = new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.ROOT));

		TrafloadUtils.printSeparator(out);
		TrafloadUtils.printComment(out, "MODULE, WIM");
		TrafloadUtils.printComment(out, "SITE SPECIFIC OUTPUT");
		TrafloadUtils.printComment(out, "AXLE GROUP, " + getGroupName(groupId));
		TrafloadUtils.printComment(out,"site_id,site_description,direction,season,vc_id,pavement_type,load_group_1,load_group_2,load_group_3,load_group_4,load_group_5,load_group_6,load_group_7,load_group_8,load_group_9,load_group_10,load_group_11,load_group_12,load_group_13,load_group_14,load_group_15,load_group_16,load_group_17,load_group_18,load_group_19,load_group_20,load_group_21,load_group_22,load_group_23,load_group_24,load_group_25,load_group_26,load_group_27,load_group_28,load_group_29,load_group_30,load_group_31,load_group_32,load_group_33,load_group_34,load_group_35,load_group_36,load_group_37,load_group_38,load_group_39");


		for (int vehclass = 4; vehclass < 14; vehclass++)
		{
			for (int month = 0; month < 12;  month++)
			{
				out.print(file.getSiteId());
				// The site name is quoted; read joins the comma-split pieces of a quoted name back
				// together, so a comma in the name does not shift later fields.
				out.print(",\"");
				out.print(file.getSiteName());
				out.print("\",");
				out.print(file.getDirection());
				out.print(',');
				// read skips this month label and the class field and relies on row order instead.
				out.print(TrafloadUtils.months[month]);
				out.print(',');
				out.print(vehclass);
				out.print(',');
				// Constant pavement type field, skipped by read.
				out.print('F');
				for (int increment = 0; increment < COUNT_INCS; increment++)
				{
					out.print(',');
					double value = file.getAxleLoadDistributionFactors().getGroup(groupId).get(month,vehclass,increment);
					out.print(df.format(value));
				}
				out.flush();
				out.println();
			}

		}

	}
	/*----------------------------------------------------------------*/

	public void readFile(File fileName, TrafficFactorsFile file) throws Exception
	{
		LineNumberReader fis = new LineNumberReader(new FileReader(fileName));
		try
		{
			read(fis, file);
		}
		finally
		{
			fis.close();
		}
	}

	private void read(LineNumberReader reader, TrafficFactorsFile file) throws Exception
	{
		// Leading comment lines are consumed here; an empty line makes charAt(0) throw.
		String nextLine = reader.readLine(); // read 1st line.
		int groupId = -1;
		while ((nextLine != null) && (nextLine.charAt(0) == COMMENT))
		{
			if (nextLine.startsWith("; AXLE GROUP, "))
			{
				// 14 is the length of the "; AXLE GROUP, " prefix, so only the group name is
				// matched.
				groupId = getGroupId(nextLine.substring(14));
			}

			nextLine = reader.readLine();
		}

		int COUNT_INCS = AxleGroupBlockData.INCREMENTS; // Single or Tandem?
		// TODO - use a method
		if (groupId>=2) COUNT_INCS = 31; // as in DarwinME spreadsheet

		// groupId stays -1 unless the header named a known group.
		AxleGroupBlockData factors = file.getAxleLoadDistributionFactors().getGroup(groupId);

		// Rows must arrive in exactly the order print writes them; the row's own month and class
		// values are not checked.
		for (int vehclass = 4; vehclass < 14; vehclass++)
		{
			for (int month = 0; month < 12;  month++)
			{
				StringTokenizer st = new StringTokenizer(nextLine,",");
				st.nextToken(); // Id
				TrafloadUtils.nextQuotedField(st); // site name
				st.nextToken(); // direction
				st.nextToken(); // month
				st.nextToken(); // vehclass
				st.nextToken(); // pavement type

				for (int increment = 0; increment < COUNT_INCS; increment++)
				{
					// Increments from COUNT_INCS up to 38 are left as they were.
					double value = Double.parseDouble(st.nextToken());
					factors.set(month,vehclass,increment,value);
				}

				nextLine = reader.readLine();
			}
		}
	}

}
