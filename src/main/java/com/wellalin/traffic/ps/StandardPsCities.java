/*
 * Supplies city (urban area) data by merging two sources: station rows read from the home database
 * through numbered queries, and one text file per city in a configured folder. init must run
 * before any other call, since it sets the service and the folder that the file lookups use.
 * Database readers collapse blank or null city names into a single entry named "". File-only
 * cities are appended when the list does not already contain them. registerCity writes the same
 * fixed line layout that readCity parses back.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.UrbanArea;
import com.wellalin.traffic.common.UrbanAreaList;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandardPsCities
extends PsBase
implements PsCities
{

// FIELD
	private File cityFolder;

// CONSTRUCTOR
	public StandardPsCities()
	{
	}

// OVERRIDES
	@Override
	public void init(WimnetServiceImpl wimnetService) throws Exception
	{
		this.service = wimnetService;
		// cityFile and getRegisteredCities depend on this folder, so it must be set before any
		// file-based lookup.
		cityFolder = service.getConfiguration().getUrbanAreasFolder();
	}


// FILE-BASED STUFF

	private List<UrbanArea> getRegisteredCities()
	{
		List<UrbanArea> result = new ArrayList<UrbanArea>();
		// listFiles gives null when the folder is missing or is not a directory, so the configured
		// folder must exist.
		for (File file : cityFolder.listFiles())
		{
			if (file.isFile())
			{
				UrbanArea ua = new UrbanArea(file.getName());
				// A file whose first five lines fail to parse is skipped entirely. Failures in
				// later fields are swallowed inside readCity, so the city is still added with
				// partial data.
				try
				{
					readCity(file, ua);
					result.add(ua);
				}
				catch (Exception e)
				{ }
			}
		}
		return result;
	}

	private UrbanArea build(String name)
	{
		UrbanArea ua = new UrbanArea(name);
		// Without a matching file, readCity returns false and the area carries only its name. A
		// read that fails midway is ignored, so fields read before the failure stay set.
		try
		{
			readCity(name, ua);
		}
		catch (Exception e)
		{ }
		return ua;
	}

	private UrbanArea newNullCity(int numberOfNullAreaStations)
	{
		UrbanArea ua = new UrbanArea("");
		ua.countStations = numberOfNullAreaStations;
		return ua;
	}


// DATABASE-BASED STUFF


	/**
	 *  Method of the PsCities interface.
	 *
	 *  The returned UrbanAreaList object contains either UrbanArea object representing
	 *  existing city, or, if there are stations with null city attribute,
	 *  excactly one additional UrbanArea object will be added with city name set to
	 *  "" (null-city).
	 */
	@Override
	public UrbanAreaList getCities(PsCitySearchKey key, Object parameter)
	throws Exception
	{
		// A null key throws NullPointerException here. BY_STATIONGROUP also needs a non-null
		// parameter because of toString.
		switch (key)
		{
			case ALL:
			{
				UrbanAreaList result =  new UrbanAreaList();
				getCitiesFromStations(result);
				for (UrbanArea ua : getRegisteredCities())
				{
					// Cities already taken from stations keep their database-built entry, and
					// files add only cities that contains does not report as present.
					if (!result.contains(ua))
						result.add(ua);
				}
				return result;
			}

			case BY_HAVINGSTATIONS:
			{
				UrbanAreaList result =  new UrbanAreaList();
				getCitiesFromStations(result);
				return result;
			}
			
			case BY_STATIONGROUP:
			{
				return getCitiesInStationGroup(parameter.toString());
			}		

			case BY_HAVINGGEOLOCID:
			{
				UrbanAreaList result = new UrbanAreaList();
				for (UrbanArea ua : getRegisteredCities())
				{
					// Only file-registered cities are checked here; cities that appear only in
					// station rows are never returned for this key.
					if (ua.getGeoLocationID() > 0)
						result.add(ua);
				}
				return result;
			}
		}

		// Reached only for keys that none of the cases above handle.
		return new UrbanAreaList();
	}

	private void getCitiesFromStations(UrbanAreaList result)
	throws Exception
	{
		PooledConnection conn = getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// Column 1 is the city name. All blank-name rows collapse into one null city whose
			// station count stays 0.
			ps = conn.prepareStatement(QueryStringResource.getQuery(187));
			rs = ps.executeQuery();
			boolean addNullCity = false;
			while (rs.next())
			{
				String name = rs.getString(1);
				if ((name == null) || (name.length() == 0))
				{
					addNullCity = true;
				}
				else
				{
					UrbanArea ua = build(name);
					result.add(ua);
				}
			}

			if (addNullCity)
				result.add(newNullCity(0));
		}
		finally
		{
			super.release(conn, ps, rs);
		}
	}

	private UrbanAreaList getCitiesInStationGroup(String groupId)
	throws Exception
	{
		UrbanAreaList result =  new UrbanAreaList();
		PooledConnection conn = getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = conn.prepareStatement(QueryStringResource.getQuery(204));
			// The group id is bound as the statement's only parameter, and rows are handled as in
			// getCitiesFromStations.
			ps.setString(1, groupId);
			rs = ps.executeQuery();
			boolean addNullCity = false;
			while (rs.next())
			{
				String name = rs.getString(1);
				if ((name == null) || (name.length() == 0))
				{
					addNullCity = true;
				}
				else
				{
					UrbanArea ua = build(name);
					result.add(ua);
				}
			}

			if (addNullCity)
				result.add(newNullCity(0));
		}
		finally
		{
			super.release(conn, ps, rs);
		}
		
		return result;
	}

	private UrbanAreaList buildUrbanAreasFromDatabase(PooledConnection conn)
	throws Exception
	{
		UrbanAreaList result = new UrbanAreaList();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// Column 2 is a station count. Counts of blank-name rows are summed; for example, rows
			// (null, 3) and ("", 2) yield one "" city with 5. The null city is added only when the
			// sum is above zero.
			ps = conn.prepareStatement(QueryStringResource.getQuery(188));
			rs = ps.executeQuery();
			int numberOfNullAreaStations = 0;
			while (rs.next())
			{
				String name = rs.getString(1);
				if ((name == null) || (name.length() == 0))
				{
					numberOfNullAreaStations = numberOfNullAreaStations + rs.getInt(2);
				}
				else
				{
					UrbanArea ua = build(name);
					ua.countStations = rs.getInt(2);
					result.add(ua);
				}
			}

			if (numberOfNullAreaStations > 0)
				result.add(newNullCity(numberOfNullAreaStations));
		}
		finally
		{
			// The connection belongs to the caller, which reuses it for the centroid query and
			// releases it afterwards.
			super.release(null, ps, rs);
		}
		return result;
	}

	private Map<String, double[]> getUrbanAreaCentroids(PooledConnection conn)
	throws Exception
	{
		HashMap<String, double[]> result = new HashMap<String, double[]>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = conn.prepareStatement(QueryStringResource.getQuery(229));
			rs = ps.executeQuery();
			while (rs.next())
			{
				String name = rs.getString(1);
				if ((name != null) && (name.length() != 0))
				{
					// The UrbanArea is built only for name(), so the map key has the same form as
					// the names looked up in getCityStationCounts. Blank names are skipped, so the
					// null city never gets a centroid.
					UrbanArea ua = new UrbanArea(name);
					// Column 3 is stored before column 2; this pair is what setLatLng later
					// receives.
					result.put(ua.name(), new double[] {rs.getDouble(3), rs.getDouble(2)} );
				}
			}
		}
		finally
		{
			super.release(null, ps, rs);
		}
		return result;
	}

	/**
	 * Method of the PsCities interface.
	 * 
	 * The result contains both count of stations and the centroid of all
	 * stations in the urban area, roughly the center of the city.
	 *
	 * The returned UrbanAreaList object contains either UrbanArea object representing
	 * existing city or, if there are stations with city name equal to null,
	 * exactly one additional UrbanArea object is added with city name set to ""
	 * (null city).
	 */
	@Override
	public UrbanAreaList getCityStationCounts()
	throws Exception
	{
		UrbanAreaList result = null;
		PooledConnection conn = getHomeConnection(null);
		try
		{
			// Both reads share one connection, released once in the finally block.
			result = buildUrbanAreasFromDatabase(conn);
			Map<String, double[]> centroids = getUrbanAreaCentroids(conn);
			for (UrbanArea ua : result)
			{
				// Cities without a centroid row keep their default coordinate.
				double[] latLng = centroids.get(ua.name());
				if (latLng != null)
					ua.getCoordinate().setLatLng(latLng);
			}
		}
		finally
		{
			super.release(conn, null, null);
		}

		// File-only cities are appended after the connection is released and carry no database
		// station count.
		for (UrbanArea ua : getRegisteredCities())
		{
			if (!result.contains(ua))
				result.add(ua);
		}

		return result;
	}

	/**
	 * Updates the city attribute of stations, replacing <i>find</i>
	 * with <i>replace</i>.
	 *
	 * @return The number of updated stations
	 */
	@Override
	public int updateCityName(User user, String find, String replace)
	throws Exception
	{
		PooledConnection conn = getHomeConnection(user);
		PreparedStatement ps = null;
		try
		{
			// Parameter 1 is the new name and parameter 2 the one matched; the return value is the
			// number of affected rows.
			ps = conn.prepareStatement(QueryStringResource.getQuery(189));
			ps.setString(1, replace);
			ps.setString(2, find);
			return ps.executeUpdate();
		}
		finally
		{
			super.release(conn, ps, null);
		}
	}


	@Override
	public void getCountStationsByRFC(User user, MagicStationGroupingList result)
	throws Exception
	{
		PooledConnection conn = getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rsRFC = null;
		try
		{
			ps = conn.prepareStatement(QueryStringResource.getQuery(190));
			rsRFC = ps.executeQuery();
			while (rsRFC.next())
			{
				String cityName = rsRFC.getString(1);
				// Negative codes are clamped to index 0. A code past the end of count_of_rfc
				// throws ArrayIndexOutOfBoundsException.
				int rfc = notLessThanZero(rsRFC.getInt(2));
				result.getGrouping(cityName).count_of_rfc[rfc] = rsRFC.getInt(3);
				result.getGrouping(cityName).sgName = cityName;
			}
		}
		finally
		{
			super.release(conn, ps, rsRFC);
		}
	}



	@Override
	public void getCountStationsByDeviceTypes(User user, MagicStationGroupingList result)
	throws Exception
	{
		PooledConnection conn = getHomeConnection(null);
		PreparedStatement ps = null;
		ResultSet rsDev = null;
		try
		{
			ps = conn.prepareStatement(QueryStringResource.getQuery(191));
			rsDev = ps.executeQuery();
			while (rsDev.next())
			{
				String cityName = rsDev.getString(1);
				// The same clamping applies here, with count_of_monitype as the indexed array.
				int dev = notLessThanZero(rsDev.getInt(2));
				result.getGrouping(cityName).count_of_monitype[dev] = rsDev.getInt(3);
				result.getGrouping(cityName).sgName = cityName;
			}
		}
		finally
		{
			super.release(conn, ps, rsDev);
		}
	}


	@Override
	public UrbanArea getCity(String name)
	throws Exception
	{
		// Unlike build, read errors propagate to the caller. With no file, the area carries only
		// the given name.
		UrbanArea result = new UrbanArea(name);
		readCity(name, result);
		return result;
	}

	/**
	 *  Register a city in the file system...
	 */
	@Override
	public void registerCity(UrbanArea ua)
			throws Exception
	{
		String name = noNull(ua.name()).trim();
		// A null or blank name returns without writing anything.
		if (name.length() == 0) return;

		// A null result means the name would resolve outside the city folder, for example "../X"
		// or "A/B".
		File file = cityFile(name);
		if (file == null)
			throw new IllegalArgumentException("Invalid city name: " + name);
		// The file name is upper-cased, so names that differ only in case share one file, which is
		// created or truncated here.
		PrintWriter out = new PrintWriter(file);
		try
		{
			out.println(name);
			out.println(noNull(ua.getDescription()).trim());
			out.println(noNull(ua.code()).trim());
			out.println(ua.population());
			out.println(ua.populationYear());

			out.println(noNull(ua.mapcode).trim());
			out.println(noNull(ua.primaryregion).trim());
			out.println(ua.areaSqKm());
			out.println(ua.getGeoLocationID());

			// Nine blank reserved lines; readCity skips exactly nine, so both layouts must change
			// together.
			for (int i = 0; i < 9; ++i) out.println();

			// The eight network lengths follow a fixed flag order that readCity reads back
			// identically.
			out.println(ua.networkLength.get(true, true, true));
			out.println(ua.networkLength.get(true, true, false));

			out.println(ua.networkLength.get(true, false, true));
			out.println(ua.networkLength.get(true, false, false));

			out.println(ua.networkLength.get(false, true, true));
			out.println(ua.networkLength.get(false, true, false));

			out.println(ua.networkLength.get(false, false, true));
			out.println(ua.networkLength.get(false, false, false));
		}
		finally
		{
			out.flush();
			out.close();
		}

	}

	private boolean readCity(String name, UrbanArea result)
			throws Exception
	{
		if (name == null) return false;
		File file = cityFile(name);
		if ((file == null) || !file.exists()) return false;

		readCity(file, result);
		return true;
	}

	private void readCity(File file, UrbanArea result)
			throws Exception
	{
		BufferedReader br = new BufferedReader(new FileReader(file));
		try
		{
			// The first line overrides the name given to the constructor.
			result.setName(br.readLine());

			result.setDescription(br.readLine());
			result.setCode(br.readLine());
			// Parse failures for population and year propagate out of readCity, unlike failures in
			// the lines after them.
			result.attributes.population.value = Integer.parseInt(br.readLine());
			result.attributes.population.setDateFromYear(Integer.parseInt(br.readLine()));
			
			result.mapcode = br.readLine();
			result.primaryregion = br.readLine();

			// Any failure from here on stops reading silently, and the fields already set keep
			// their values.
			try
			{
				result.setAreaSqKm(Double.parseDouble(br.readLine()));
				try
				{
					// A bad ID line is skipped while reading goes on, because the line has already
					// been consumed.
					result.setID(Long.parseLong(br.readLine()));
				}
				catch (Exception ex)
				{
					// Silence
				}
				
				for (int i = 0; i < 9; ++i)
				{
					br.readLine();
				}

				result.networkLength.set(true, true, true, Double.parseDouble(br.readLine()));
				result.networkLength.set(true, true, false, Double.parseDouble(br.readLine()));

				result.networkLength.set(true, false, true, Double.parseDouble(br.readLine()));
				result.networkLength.set(true, false, false, Double.parseDouble(br.readLine()));

				result.networkLength.set(false, true, true, Double.parseDouble(br.readLine()));
				result.networkLength.set(false, true, false, Double.parseDouble(br.readLine()));

				result.networkLength.set(false, false, true, Double.parseDouble(br.readLine()));
				result.networkLength.set(false, false, false, Double.parseDouble(br.readLine()));
			}
			catch (Exception ex)
			{
				// Silence
			}
		}
		finally
		{
			br.close();
		}
	}

	
// OTHER METHODS...
	private File cityFile(String name) throws IOException
	{
		// Upper-casing matches how registerCity names files. The canonical parent must equal the
		// canonical folder; for "A/B" the parent is folder/A, so null is returned.
		File file = new File(cityFolder, name.toUpperCase());
		File parent = file.getCanonicalFile().getParentFile();
		if (!cityFolder.getCanonicalFile().equals(parent)) return null;
		return file;
	}

	private int notLessThanZero(int value)
	{
		// Maps negative values to 0, so counts are never stored at a negative index.
		return (value < 0) ? 0 : value;
	}

}
