/*
 * Collects per-file metadata of a delivery, keyed by each file's original name, together with
 * delivery-wide fields such as chain, service and sender. Entries are built by addEntry from raw
 * values or from a File on disk. A later entry with the same original name replaces the earlier
 * one, and iteration follows the map's unspecified order.
 */
package solvedex.relayapi;

import solvedex.gcfuri.protocol.GCFUri;
import solvedex.gcfuri.protocol.GCFUriParser;
import solvedex.traffic.formats.CoordinateObject;
import solvedex.traffic.formats.GeoType;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.StationID;
import solvedex.traffic.formats.TimedObject;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

public class DeliveryMetaData implements Iterable<DeliveryMetaData.DeliveryMetaDataEntry>
{
	public static class DeliveryMetaDataEntry implements TimedObject, CoordinateObject
	{
		private DeliveryMetaDataEntry(String fileName)
		{
			this.originalFileName = fileName;
			// Quotes become underscores, so it's.mp4 becomes it_s.mp4; the original name stays the
			// map key.
			this.rectifiedFileName = fileName.replace('\'', '_').replace('"', '_');
		}
		private boolean exists;
		/**
		 * Stays -1 until a length is set, as addEntry(File) does.
		 */
		private long fileLength = -1;
		public long getFileLength()
		{
			return fileLength;
		}
		public void setFileLength(long value)
		{
			this.fileLength = value;
		}
		
		public RootType rootType = RootType.content;
		public final String rectifiedFileName;
		public final String originalFileName;
		public final LatLongCoordinate latlng = new LatLongCoordinate();
		@Override
		public LatLongCoordinate getCoordinate()
		{
			return latlng;
		}

		/**
		 * Year, 1-based month and day; a year of 0 means no date.
		 */
		public final int ymdJanEq1[] = new int[3];
		@Override
		public long getTime()
		{
			// No date gives 0. Otherwise the result is midnight of that day, with the month
			// converted to 0-based for the calendar.
			if (ymdJanEq1[0] == 0)
			{
				return 0;
			}
			GregorianCalendar time = RawFmtUtils.newGregorianCalendar(ymdJanEq1[0], ymdJanEq1[1] - 1, ymdJanEq1[2], 0);
			return time.getTimeInMillis();
		}
		public final StationID geo = new StationID();
		public String path;
		public GCFUri gcuri;
		
		public GeoType getGeoType()
		{
			// The type in the parsed URI takes precedence over the station's own type.
			if (gcuri != null && gcuri.object_type != null)
			{
				return gcuri.object_type;
			}
			return geo.geoType;
		}
		
		public void setUriPath(String path)
		{
			this.path = path;
			gcuri = null;
			if (this.path == null)
			{
				return;
			}
			try
			{
				// Tries the path-and-parameters form first, then a full URI. If both fail, gcuri
				// stays null but path is still kept.
				gcuri = GCFUriParser.parsePathAndParams(path, (String)null);
			}
			catch (Exception ex1)
			{
				try
				{
					gcuri = GCFUriParser.parse(path);
				}
				catch (Exception ex2)
				{
					;
				}
			}
		}
		
		public String toString()
		{
			return originalFileName + " " + geo.getValue();
		}
		
	}
	public final DeliveryRefID refID = new DeliveryRefID();
	public String chainID;
	public String serviceID;
	public String countryCode;
	public String senderOrgname;
	public String title;
	
	public int size()
	{
		return entries.size();
	}
	
	public void clearEntries()
	{
		entries.clear();
	}

	private final HashMap<String, DeliveryMetaDataEntry> entries = new HashMap<String, DeliveryMetaDataEntry>();
	
	public DeliveryMetaDataEntry addEntry(String fileName, String geoid, String geotype,
			double[] latlng, int[] ymdJanEq1, String gcuri)
	{
		if (fileName == null)
		{
			return null;
		}
		DeliveryMetaDataEntry e = new DeliveryMetaDataEntry(fileName);
		e.geo.set(geoid);
		try
		{
			// An unknown or null type name is ignored, leaving geoType as the StationID had it.
			e.geo.geoType = GeoType.valueOf(geotype);
		}
		catch (Exception ex)
		{
			;
		}
		if (latlng != null)
		{
			e.latlng.setLatLng(latlng);
		}
		if (ymdJanEq1 != null)		
		try
		{
			e.ymdJanEq1[0] = ymdJanEq1[0];
			e.ymdJanEq1[1] = ymdJanEq1[1];
			e.ymdJanEq1[2] = ymdJanEq1[2];
		}
		catch (Exception ex)
		{
			;
		}
		e.setUriPath(gcuri);
		addEntry(e);
		return e;
	}
	
	public DeliveryMetaDataEntry addEntry(File f)
	{
		// The entry is dated by the file's last-modified day.
		DeliveryMetaDataEntry result = addEntry(f.getName(), null, null, null, toDate(f.lastModified()), null);
		result.setFileLength(f.length());
		return result;
	}

	
	public boolean contains(String originalFileName)
	{
		return entries.containsKey(originalFileName);
	}
	
	public DeliveryMetaDataEntry getEntry(String originalFileName)
	{
		return entries.get(originalFileName);
	}
	
	private static int[] toDate(long date)
	{
		GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(date);
		// Calendar months are 0-based, so one is added to match the 1-based ymdJanEq1 layout.
		return new int[] { gc.get(Calendar.YEAR), gc.get(Calendar.MONTH) + 1, gc.get(Calendar.DAY_OF_MONTH) };
	}

	public void addEntry(DeliveryMetaDataEntry e)
	{
		entries.put(e.originalFileName, e);
	}
	
	@Override
	public Iterator<DeliveryMetaDataEntry> iterator()
	{
		return this.entries.values().iterator();
	}
	
	public String toString()
	{
		return refID.toString() + " " + size();
	}
}
