/*
 * Reads a growth factors text file line by line into a TrafficFactorsFile. Each non-empty, non-';'
 * line is first parsed as a full nine-field record into one reused GrowthFactorsFileRecord. Only
 * AADTFORECAST records then set a growth factor for their class. Lines that run out of tokens are
 * treated as NLANES or LANE settings instead.
 */
package org.selvovan.trafload;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class GrowthFactorsFileIO
{
	public void readFile(String fileName, TrafficFactorsFile file) throws Exception
	{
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

	public void writeFile()
	{
		// TODO
	}

	// TODO - all files are very similar?. Create base class?

	public void read(LineNumberReader reader, TrafficFactorsFile file) throws Exception
	{
		// The record is reused; interpretRecord overwrites its fields in order, and updateFile
		// runs only after every field has parsed.
		GrowthFactorsFileRecord record = new GrowthFactorsFileRecord();

		String nextLine = reader.readLine(); // read 1st line.
		while ((nextLine != null) )
		{
			// Empty lines and ';' comment lines are skipped.
			if (nextLine.length() > 0 && nextLine.charAt(0) != ';')
			{
				try
				{
					interpretRecord(nextLine, record);
					updateFile(record,file);
				}
				catch (NoSuchElementException ex)
				{ // Special record like NLANES,nn
					if (nextLine.startsWith("NLANES"))
					{
						// substring(7) skips "NLANES,", so "NLANES,3" sets 3 lanes.
						file.getProjectInformation().setNumberOfLanes(Integer.parseInt(nextLine.substring(7)));
					}
					else if (nextLine.startsWith("LANE"))
					{
						// substring(5) skips "LANE,"; "LANE,ALL" sets -1, and "LANE,2" sets 2; any
						// other short line is ignored.
						String lanename = nextLine.substring(5);
						if (lanename.equals("ALL")) file.getProjectInformation().setLane(-1);
						else file.getProjectInformation().setLane(Integer.parseInt(lanename));
					}
				}

			}

			nextLine = reader.readLine(); // next non-comment line.
		}
	}

	private void interpretRecord(String line, GrowthFactorsFileRecord rec) throws Exception
	{
		// Field order: block id, site id, quoted site name, class, direction, model type number,
		// model abbreviation, input type, rate parameter.
		StringTokenizer st = new StringTokenizer(line,",");

		rec.blockId = st.nextToken();
		rec.siteId = st.nextToken();
		rec.siteName = TrafloadUtils.nextQuotedField(st);
		rec.vehclass = Integer.parseInt(st.nextToken());
		rec.direction = Integer.parseInt(st.nextToken());
		rec.modeltypenumber = Integer.parseInt(st.nextToken());
		rec.modeltypeabbr = st.nextToken();
		rec.inputtype = Integer.parseInt(st.nextToken());
		rec.rateparameter = Double.parseDouble(st.nextToken());
	}

	private void updateFile(GrowthFactorsFileRecord record, TrafficFactorsFile file) throws Exception
	{
		// Only the class and rate parameter of an AADTFORECAST record are used; every other block
		// id is ignored.
		if (record.blockId.equals("AADTFORECAST"))
		{
			file.getTrafficGrowthFactors().setFactor(record.vehclass, record.rateparameter);
		}
	}


}
