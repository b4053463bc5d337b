package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Axle;
import com.wellalin.traffic.common.AxleGroup;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleList;
import com.wellalin.traffic.common.VehicleSummary;
import com.wellalin.traffic.common.WimnetTally;
import com.ixnovia.io.XMLWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

/**
 * Output sink which uses XML for output.
 */
public class VehicleXMLWriter extends VehicleConsumer
{
	/**
	 * Date format, starting at year (yyyymmdd etc)
	 */
	protected SimpleDateFormat m_DateFormat;

	/**
	 * Time format, starting at hour (hhmmss etc)
	 */
	protected SimpleDateFormat m_TimeFormat;

	/**
	 * Writes vehicles to a display target
	 */
	private XMLWriter m_Out = null;


	private String topLevelElement = null;

	/**
	 * Creates new output object
	 */
	public VehicleXMLWriter()
	{
		// Formats are set first because the writing methods use m_DateFormat and m_TimeFormat
		// without null checks.
		super(4, true);

		try
		{
			setDateTimeFormat("yyyy-MM-dd", "HH:mm:ss.SSS");
		}
		catch (Exception ex)
		{}
		setTopLevelElement("wellalin");
	}

	public void setDateTimeFormat(String dateFormat, String timeFormat) throws Exception
	{
		m_DateFormat = TimeUtils.simpleDateFormat(dateFormat);
		m_TimeFormat = TimeUtils.simpleDateFormat(timeFormat);
	}

	public VehicleXMLWriter(XMLWriter out, String rootElement)
	{
		// Runs the default constructor first so that the formats are set, then replaces its
		// default root element.
		this();
		m_Out = out;
		setTopLevelElement(rootElement);
	}

	public void setTopLevelElement(String value)
	{
		this.topLevelElement = value;
	}

	/**
	 * Writes a vehicle into a string.
	 *
	 * @param veh The vehicle to output
	 *
	 * @return the string version of the vehicle
	 *
	 * @throws Exception if the vehicle could not be written
	 */
	public String toString(Vehicle veh)
			throws Exception
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		try
		{
			PrintStream ps = new PrintStream(os);
			try
			{
				XMLWriter xml = new XMLWriter(ps);
				printVehicle(xml, veh);
				// The text is read before the finally block closes the streams.
				return os.toString();
			}
			finally
			{
				ps.close();
			}
		}
		finally
		{
			os.close();
		}
	}

	/**
	 * Opens the main output
	 *
	 * @throws Exception if the destination could not be created
	 */
	public void beforeOpen() throws Exception
	{
		try
		{
			// Caches the lane and direction of each logging position so tallies can be written
			// without a site lookup each time.
			locids = super.getSite().getLoggingPositions().toArray();
			lanes = new int[locids.length];
			dirs = new String[locids.length];

			for (int i = 0; i < locids.length; i++ )
			{
				LoggingPosition lp = super.getSite().getPositionById(locids[i]);
				lanes[i] = lp.getLaneAsInt();
				dirs[i] = lp.getDirectionTo();
			}
		}
		catch (Exception ex)
		{
			// If the site lookup fails, empty tables make checkLane return 0 and checkDir return
			// "".
			locids = new int[0];
			lanes = new int[0];
			dirs = new String[0];
		}

		// create at runtime for safety
		if (m_Out == null)
		{
			// A byte stream is preferred; otherwise the writer wraps the print writer.
			if (getOutputStream() != null)
				m_Out = new XMLWriter(getOutputStream());
			else
				m_Out = new XMLWriter(getPrintWriter());
		}

		writeBoundingTags(m_Out,true);
	}

	protected void writeBoundingTags(XMLWriter out, boolean openOrClose) throws Exception
	{
		// With a null root element no enclosing tag is written, and the output holds only the
		// vehicle and tally records.
		if(topLevelElement != null)
		{
			if(openOrClose)
				out.writeOpenTag(this.topLevelElement);
			else
				out.writeCloseTag(this.topLevelElement);
		}
		out.flush();
	}

	/**
	 * Closes the main output
	 *
	 * @throws Exception if the destination could not be closed
	 */
	public void beforeClose()
			throws Exception
	{
		writeBoundingTags(m_Out,false);
	}

	/**
	 * Writes an individual vehicle to main output.
	 *
	 * @param vehicle The vehicle to output
	 *
	 * @return true, so output file can be connected to other stages
	 */
	public boolean doFilter(Vehicle vehicle) throws Exception
	{
		printVehicle(m_Out, vehicle);
		return true;
	}

	public boolean doFilter(WimnetTally tally) throws Exception
	{
		printTally(m_Out, tally);
		return true;
	}

	/**
	 * Prints a <code>Vehicle</code> object to file
	 *
	 * @param file the destination file
	 * @param vehicle the vehicle to be output
	 *
	 * @exception IOException thrown when the file could not be written
	 */
	public void printVehicle(File file, Vehicle vehicle) throws IOException
	{
		FileOutputStream fos = new FileOutputStream(file);
		try
		{
			XMLWriter vmw = new XMLWriter(fos);
			printVehicle(vmw, vehicle);
		}
		finally
		{
			fos.close();
		}
	}

	/**
	 * Prints a <code>Vehicle</code> object to output
	 *
	 * @param vehicle the vehicle to be output
	 *
	 * @exception IOException thrown when the output could not be written
	 */
	public void printVehicle(Vehicle vehicle) throws IOException
	{
		printVehicle(m_Out, vehicle);
	}

	/**
	 * Prints a list of <code>Vehicle</code> objects to output
	 *
	 * @param list the vehicle list to be output
	 *
	 * @exception IOException thrown when the output could not be written
	 */
	public void printVehicles(VehicleList list) throws IOException
	{
		m_Out.writeOpenTag("vehiclelist", null,false);
		m_Out.println();

		for (int index = 0; index < list.size(); index++)
		{
			printVehicle(m_Out, list.getVehicle(index));
		}

		m_Out.writeCloseTag("vehiclelist");
		m_Out.flush();
	}

	/**
	 *  Write tally
	 */
	private void printTally(XMLWriter pw, WimnetTally tally) throws Exception
	{
		pw.writeOpenTag("tally");
		pw.writeTag("locid",null,Integer.toString(tally.getLocId()));
		pw.writeTag("lane",null, Integer.toString(checkLane(tally.getLocId())));
		pw.writeTag("channel",null, Integer.toString(tally.getChannel()));
		pw.writeTag("dir",null,checkDir(tally.getLocId()));
		pw.writeTag("id",null,Long.toString(tally.getId()));

		Date dt = new Date(tally.getTime());
		pw.writeTag("tdate",null,m_DateFormat.format(dt));
		pw.writeTag("thour",null,Integer.toString(tally.getHour()));

		pw.writeTag("vehid",null,Long.toString(tally.getVehId()));
		pw.writeTag("numvehs",null, Integer.toString(tally.getVehCount()));

		Iterator en = tally.getKeys();

		while (en.hasNext())
		{
			String name = (String)en.next();
			// Keys without a numeric value are written as 0.
			double value = tally.getProperty(name, (double)0);

			// numvehs is skipped here because it is already written from the vehicle count above.
			if (name.equals("numvehs"))
				continue;

			// Zero is written as "0" instead of "0.0".
			if(value == 0.0)
				pw.writeTag(name,null,"0");
			else
				pw.writeTag(name,null,Double.toString(value));
		}

		pw.writeCloseTag("tally");
		pw.flush();

	}

	/**
	 *  Write vehicle record
	 */
	protected void printVehicle(XMLWriter pw, Vehicle vehicle)
	{
		Properties prop = new Properties();
		prop.put("id", Long.toString(vehicle.getId()));
		prop.put("date", m_DateFormat.format(vehicle.getDate()));
		prop.put("time", m_TimeFormat.format(vehicle.getDate()));
		prop.put("speed", df.format(vehicle.getSpeed()));
		prop.put("esa", df.format(vehicle.getESA()));
		// Mass is multiplied by 1000; a gross mass of 42.5 is written as 42500.000.
		prop.put("mass", df.format(vehicle.grossMass()*1000.0));
		prop.put("class", Integer.toString(vehicle.getVehicleClass()));
		prop.put("positionid", Integer.toString(vehicle.getLocId()));
		prop.put("numaxles", Integer.toString(vehicle.numberOfAxles()));
		prop.put("numgroups", Integer.toString(vehicle.numberOfGroups()));
		// A VehicleSummary has no axle details, so hasaxleinfo is false for it.
		prop.put("hasaxleinfo", Boolean.toString(!(vehicle instanceof VehicleSummary)));
		prop.put("tag", Integer.toString(vehicle.getTransmetrictag()));
		prop.put("length", df.format(vehicle.getLength()));
		prop.put("lane", Integer.toString(vehicle.getLane()));
		prop.put("sts", Integer.toString(vehicle.getVendorstatus()));
		if (vehicle.getImg() > 0)
			prop.put("img", Integer.toString(vehicle.getImg()));

		pw.writeOpenTag("vehicle",prop,false);
		pw.println();

		for (int index = 0; index < vehicle.numberOfAxles(); index++)
		{
			// An axle that cannot be written is skipped so the rest of the vehicle is still
			// output.
			try
			{
				printAxle(pw, vehicle.getAxle(index));
			}
			catch (Exception ex)
			{}
		}

		for (int index = 0; index < vehicle.numberOfGroups(); index++)
		{
			try
			{
				printAxleGroup(pw, vehicle.getGroup(index));
			}
			catch (Exception ex)
			{}
		}
		pw.writeCloseTag("vehicle");
		pw.flush();
	}

	private DecimalFormat df = new DecimalFormat("0.000");

	/**
	 * Prints a <code>Axle</code> object
	 *
	 * @param pw the XML writer object
	 * @param aAxle the axle to be output
	 */
	private void printAxle(XMLWriter pw,Axle aAxle)
	{
		Properties prop = new Properties();
		prop.put("mass", df.format(aAxle.getMass() * 1000.0));
		prop.put("spacing", df.format(aAxle.getSpacing()));
		prop.put("balance", df.format(aAxle.getLoadDistribution()));
		prop.put("diam", df.format(aAxle.getWheelDiameter()));
		pw.writeOpenTag("axle",prop,true);
	}

	/**
	 * Prints a <code>AxleGroup</code> object
	 *
	 * @param pw the XML writer object
	 * @param aAxleGroup the axle group to be output
	 */
	private void printAxleGroup(XMLWriter pw, AxleGroup aAxleGroup)
	{
		Properties prop = new Properties();
		prop.setProperty("esa",df.format(aAxleGroup.getESA()));
		prop.setProperty("numaxles",Integer.toString(aAxleGroup.numberOfAxles()));
		prop.setProperty("agtype",Integer.toString(aAxleGroup.getAxleGroupType()));
		// Unlike axle and vehicle mass, the group mass is written without the 1000 multiplier.
		prop.setProperty("mass",df.format(aAxleGroup.getGroupMass()));
		pw.writeOpenTag("axlegroup",prop, true);
	}

	private int[] locids;
	private int[] lanes;
	private String[] dirs;

	private int currentLane = 0;
	private String currentDir = "";
	private int currentLocId = -1;

	protected int checkLane(int locid)
	{
		// Tallies often repeat the same position, so the last matching position is cached for both
		// lane and direction.
		if (locid == currentLocId)
			return currentLane;

		try
		{
			for (int i = 0; i < locids.length; i++ )
			{
				if (locids[i] == locid)
				{
					currentLocId = locid;
					currentLane = lanes[i];
					currentDir = dirs[i];

					return currentLane;
				}
			}
		}
		catch (Exception ex)
		{}

		// An unknown position, or an error in the lookup, gives lane 0.
		return 0;
	}

	protected String checkDir(int locid)
	{
		if (locid == currentLocId)
			return (currentDir != null ? currentDir : "");

		try
		{
			for (int i = 0; i < locids.length; i++ )
			{
				if (locids[i] == locid)
				{
					currentLocId = locid;
					currentLane = lanes[i];
					currentDir = dirs[i];

					return currentDir;
				}
			}
		}
		catch (Exception ex)
		{}

		return "";
	}
}
