/*
 * Exports traffic monitoring stations and other report data as ESRI shapefile sets, usually
 * zipped. As a SiteWriter it collects the stations passed to write and takes the output base name
 * from the group in writeHeader. In writeFooter it builds one point per station, with fixed
 * attribute columns plus one numeric column per distinct publication year/property, zips them in
 * the user's report folder and copies the zip to the stream. Static helpers build similar point
 * zips for short-term survey analyses, publication display tables and metadata lists. A nested
 * VehicleFilter collects published annual records until it is closed. All zip paths share
 * writeZip, which writes the parts beside the zip, zips them and then deletes the parts.
 */
package com.wellalin.traffic.thirdparty.esri;

import bias.security.User;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteWriter;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.MetaDataField;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.processor.ShortTermSurveyAnalysis;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.ResultNotPublishedException;
import com.wellalin.traffic.report.util.AnnualPublicationsReportResult;
import com.wellalin.traffic.tagext.laf.StandardPubDisplayTable;
import com.ixnovia.apputils.TreeCopy;
import com.ixnovia.io.Zipper;
import com.ixnovia.io.dbf.DBFField;
import com.ixnovia.io.shp.ESRIShapefileWriter;
import com.ixnovia.io.shp.ShapeFactory;
import com.ixnovia.io.shp.ShapefileRecord;
import com.ixnovia.io.shp.ShapefileRecordList;
import com.ixnovia.io.shp.shapes.Point;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ShapeFileStationWriter extends SiteWriter
{

	/**
	 * Stations gathered by write, one per call, and exported together in writeFooter; nothing here
	 * clears the list.
	 */
	private StationList stations = new StationList();
	/**
	 * Base name for the zip, set by writeHeader; writeFooter uses it, so writeHeader has to run
	 * first.
	 */
	private String nameWithoutExtension;
	/**
	 * Service base URL put in front of every station link; stays null when the web helper is not
	 * initialised at construction.
	 */
	private String stationUrl = null;

	/**
	 * Page named in each station's URL column; setParameters may replace it with one of the
	 * choices offered by getParameters.
	 */
	private String stationScreen = WimnetKeys._TCDB_JSP;

	public ShapeFileStationWriter()
	{
		if (WimnetWebHelper.hasInit())
			stationUrl = WimnetWebHelper.getWimnetService().getConfiguration().getServiceUrl();
	}

	@Override
	public final String getId()
	{
		return "esrishape";
	};

	@Override
	public final int getMessageID()
	{
		return 1107;
	}

	/**
	 * Writes the stations as loose shapefile parts straight into the folder, with no publication
	 * columns and no zip or stream; the comment column keeps the header "COMMENT".
	 */
	public static void writeStations(File folder, String fileSetName, StationList stations) throws Exception
	{
		ShapeFileStationWriter writer = new ShapeFileStationWriter();

		writer.writeToZip(folder, fileSetName, "COMMENT", stations, false, false, null); // no publications
	}

	@Override
	public MimeInfo getMimetype()
	{
		return MimeInfo.MIME_SHP;
	}

	@Override
	public boolean requiresLocations()
	{
		return false;
	}

	@Override
	public boolean requiresSummariesOrExtendedProperties()
	{
		return true;
	}

	@Override
	public void setParameters(String[] values) throws Exception
	{
		// Only the first value is used; an empty array or a null first entry keeps the current
		// link screen.
		if (values.length > 0)
			if (values[0] != null)
				stationScreen = values[0];
	}

	@Override
	public SiteWriter.StationWriterParameters getParameters(User user)
	{
		// Offers a single choice parameter at position 0, the same index setParameters reads, with
		// the current screen as its value.
		SiteWriter.StationWriterParameters result = new SiteWriter.StationWriterParameters(1);
		result.addEnum(0, "Link Screen", stationScreen, new String[]
		{ WimnetKeys.ARCGIS_CONNECTOR_JSP, WimnetKeys._TCDB_JSP });
		return result;
	}

	@Override
	public void writeHeader(PrintStream pw, SiteGroup group, User user) throws Exception
	{
		// Colons in the group description become underscores, so "A:B" gives the base name "A_B".
		this.nameWithoutExtension = group.getDescription().replace(':', '_');
	}

	@Override
	public void writeFooter(OutputStream pw, User user) throws Exception
	{
		// Without an initialised web helper there is no user report folder, so nothing is written
		// to the stream.
		if (!WimnetWebHelper.hasInit())
		{
			return;
		}

		File dir = WimnetWebHelper.getWimnetService().getConfiguration().makeUserReportFolder(user, "shp",false).reportToFolder;

		// Publication columns and zipping are both on here, and the finished zip is copied to the
		// output stream.
		writeToZip(dir, nameWithoutExtension, "COMMENT", stations, true, true, pw);

	}

	@Override
	public void write(PrintStream writer, TrafficMonitoringStation station, User user) throws Exception
	{
		stations.add(station);
	}

	/**
	 * Builds the column layout from the index and turns each station into a point with attributes.
	 * It then either zips the parts and copies the zip to out, or leaves loose parts in dir.
	 * Stations that fail conversion are dropped, so there can be fewer records than stations.
	 */
	private void writeToZip(File dir, String nameNoExt, String commentHeader, StationList _stations, boolean addPublicationsInStations, boolean addToZip,
			OutputStream out) throws Exception
	{
		// With publications off, the index holds only the fixed fields, so the loops below fill
		// the fields array with no gaps.
		StationPropertyToFieldIndex index = new StationPropertyToFieldIndex(_stations,addPublicationsInStations);
		DBFField[] fields = new DBFField[index.size()];

		for (SHPStationFixedFields f : SHPStationFixedFields.values())
		{
			String name = f.getFieldName();
			// Only the comment column takes its header from the caller rather than from the enum.
			if (f == SHPStationFixedFields.comment)
			{
				name = commentHeader;
			}
			// Enum constants with a positive length become string columns of that width; those
			// built without a length (ROADFC, DEVTYPE, BAND) become integer columns.
			fields[f.getID()] = ((f.isStringOrInteger()) ? DBFField.createStringField(name, f.getFieldLength()) : DBFField.createIntField(name));
		}
		if(addPublicationsInStations)
		{
			// Publication columns come after the fixed ones, in the order the index first met each
			// key; they are numeric and are named by the year/property key.
			for(int i = 0; i < index.numberOfVariableProperties(); i++)
			{
				fields[index.numberOfFixedProperties()+i] = DBFField.createDoubleField(index.getVariablePropertyId(i));
			}
		}

		ShapefileRecordList list = new ShapefileRecordList();

		for (int i = 0; i < _stations.size(); i++)
		{
			Point sfr = convert(_stations.get(i), index,addPublicationsInStations);

			if (sfr != null)
			{
				list.add(sfr);
			}
		}

		if (addToZip)
		{
			// The zip takes the bare base name with no extension added, and it sits in the same
			// folder as the temporary parts.
			File zipFileName = new File(dir, nameNoExt);
			writeZip(dir, zipFileName, fields, list);

			// A null stream is allowed; the zip then stays only in dir.
			if (out != null)
				TreeCopy.copyFile(zipFileName, out);
		}
		else
		{
			// Used when addToZip is false: the parts stay in dir and nothing is zipped or copied.
			ESRIShapefileWriter esriWriter = new ESRIShapefileWriter(dir.getAbsolutePath(), nameNoExt, fields);
			esriWriter.writeAll(list);
		}

	}

	/**
	 * Shared by every zip export. It writes the shapefile parts in the given folder under the
	 * zip's file name, packs the returned files into the zip, then removes them. The fields array
	 * and each record's attribute array must line up by position.
	 */
	private static void writeZip(File dirContainingTempFiles, File resultZip, DBFField[] fields, ShapefileRecordList list) throws Exception
	{
		ESRIShapefileWriter esriWriter = new ESRIShapefileWriter(dirContainingTempFiles.getAbsolutePath(), resultZip.getName(), fields);

		Collection<File> files = esriWriter.writeAll(list);

		Zipper.zipList(files, resultZip.getAbsolutePath());

		// the individual shapefile parts are only needed inside the zip
		for (File f : files)
			f.delete();
	}

	private String makeUrl(TrafficMonitoringStation station)
	{
		// Example: service URL U, screen S and client id 42 give "US?siteid=42".
		return stationUrl + stationScreen + "?siteid=" + station.getClientID();
	}

	/**
	 * Returns null instead of throwing when any step fails, for example a missing location;
	 * writeToZip drops null results.
	 */
	private Point convert(TrafficMonitoringStation station, StationPropertyToFieldIndex index, boolean addPublicationsInStations)
	{
		try
		{
			double[] latlon = station.getLatLng();

			Point result = new Point(latlon[1], latlon[0]);

			// One slot per column, in the same order as the fields array: fixed values go by enum
			// ordinal, publication values by the index.
			Object[] dbfData = new Object[index.size()];

			// String values are cut to their column width so they fit the DBF string fields.
			dbfData[(SHPStationFixedFields.stationId.getID())] = niceString(station.getClientID(),SHPStationFixedFields.stationId.getFieldLength()); // "ID";
			dbfData[(SHPStationFixedFields.primaryRegion.getID())] = niceString(station.getPrimaryRegionName(),SHPStationFixedFields.primaryRegion.getFieldLength());// "REGION";
			dbfData[(SHPStationFixedFields.city.getID())] = niceString(station.getCity(),SHPStationFixedFields.city.getFieldLength());// "CITY";
			dbfData[(SHPStationFixedFields.road.getID())] = niceString(station.getRoad(),SHPStationFixedFields.road.getFieldLength());// "ROAD";
			dbfData[(SHPStationFixedFields.roadFC.getID())] = station.getRoadClassAsInt();// "ROADFC";
			dbfData[(SHPStationFixedFields.description.getID())] = niceString(station.getDescription(),SHPStationFixedFields.description.getFieldLength());// "DESC";

			dbfData[(SHPStationFixedFields.routeId.getID())] = niceString(station.getPostedRouteNumber(),SHPStationFixedFields.routeId.getFieldLength());// "ROUTEID";
			dbfData[(SHPStationFixedFields.lrsId.getID())] = niceString(station.getLRSId(),SHPStationFixedFields.lrsId.getFieldLength());// "LRSID";
			dbfData[(SHPStationFixedFields.devType.getID())] = station.getMethodOfTrafficVolumeCounting();

			dbfData[(SHPStationFixedFields.band.getID())] = station.getValueBand();

			dbfData[(SHPStationFixedFields.comment.getID())] = niceString(station.getCommentForGroupEntry(),SHPStationFixedFields.comment.getFieldLength());
			dbfData[(SHPStationFixedFields.url.getID())] = niceString(makeUrl(station),SHPStationFixedFields.url.getFieldLength());
			// Each publication value lands in its own year/property column; a station without a
			// given key leaves that slot null.
			if(addPublicationsInStations)
			{
				for(AnnualPublicationStationRecord rec : station.getPublications())
				{
					addDBFPublicationData(dbfData,index,rec);
				}
			}
			result.setDBFData(dbfData);

			return result;
		}
		catch (Exception ex)
		{
			// stations that cannot be converted are skipped
		}

		return null;
	}

	/**
	 * Writes the record's overall value into the column registered for its key. A key the index
	 * never registered gives -1; the array error that follows is caught in convert, and the
	 * station is skipped.
	 */
	private void addDBFPublicationData(Object[] dbfData,StationPropertyToFieldIndex index, AnnualPublicationStationRecord apsr)
	{
		int i = index.getIndex(apsr);
		dbfData[i] = apsr.getOverallValue();
	}

	/**
	 * Null becomes an empty string; longer text keeps its first maxLength characters, so a
	 * 40-character route id in a 32-wide column keeps 32.
	 */
	private String niceString(String value, int maxLength)
	{
		if (value == null)
			return "";

		if (value.length() > maxLength)
		{
			return value.substring(0, maxLength);

		}

		return value;
	}

	/**
	 * Writes one point per analysis, with 24 attribute columns, into a zip at the given path.
	 */
	public static void printShortTermSurveyAnalysis(List<ShortTermSurveyAnalysis> data, File shpZipFile) throws Exception
	{
		ShortTermSurveyAnalysis rec;

		File originalZip = shpZipFile;

		// The extension is stripped only to find a parent folder for the temporary parts; the zip
		// itself goes to the path as given. For example "out/a.zip" gives "out/a", whose parent
		// "out" holds the parts.
		String strippedName = shpZipFile.getAbsolutePath();
		int lastIndex;

		if ((lastIndex = strippedName.lastIndexOf('.')) > -1)
		{
			strippedName = strippedName.substring(0, lastIndex);
			shpZipFile = new File(strippedName);
		}

		int i = 0;

		// The array size must equal the number of fields added below, and toDBFDataForShapeFile
		// fills its values in this same order.
		DBFField[] fields = new DBFField[24];
		fields[i++] = DBFField.createStringField("stationid", 32);
		fields[i++] = DBFField.createStringField("region", 32);
		fields[i++] = DBFField.createStringField("road", 32);

		fields[i++] = DBFField.createIntField("roadfc");
		fields[i++] = DBFField.createStringField("desc", 32);

		fields[i++] = DBFField.createStringField("roadref", 32);
		fields[i++] = DBFField.createIntField("devtype");

		fields[i++] = DBFField.createIntField("year");
		fields[i++] = DBFField.createIntField("month");
		fields[i++] = DBFField.createIntField("day");
		fields[i++] = DBFField.createIntField("files");

		fields[i++] = DBFField.createIntField("filesnotld");
		fields[i++] = DBFField.createIntField("hoursrec");
		fields[i++] = DBFField.createDoubleField("ADT");

		fields[i++] = DBFField.createDoubleField("AADT");
		fields[i++] = DBFField.createIntField("PrevYear");
		fields[i++] = DBFField.createDoubleField("PrevAADT");
		fields[i++] = DBFField.createDoubleField("AADTPctChg");

		fields[i++] = DBFField.createIntField("surveyid");
		fields[i++] = DBFField.createStringField("surveydev", 16);
		fields[i++] = DBFField.createIntField("surveystat");

		fields[i++] = DBFField.createStringField("status", 64);
		fields[i++] = DBFField.createStringField("surqcstat", 64);

		fields[i++] = DBFField.createStringField("filecomm", 64);

		ShapefileRecordList shapes = new ShapefileRecordList();

		for (int idx = 0; idx < data.size(); idx++)
		{
			rec = data.get(idx);

			// The position in the list serves as the record number.
			ShapefileRecord sfr = ShapeFactory.newPointShape(idx, rec.latlng.latitude, rec.latlng.getLongitude());

			Object[] dbfData = toDBFDataForShapeFile(fields.length, rec);
			sfr.setDBFData(dbfData);
			shapes.add(sfr);
		}

		ShapeFileStationWriter.writeZip(shpZipFile.getParentFile(), originalZip, fields, shapes);
	}

	/**
	 * Columns for station details that the analysis does not carry get placeholders: "-" for text
	 * and -1 for numbers.
	 */
	private static Object[] toDBFDataForShapeFile(int fields, ShortTermSurveyAnalysis rec)
	{
		int i = 0;
		Object[] result = new Object[fields];

		result[i++] = rec.getStationId();
		result[i++] = "-";
		result[i++] = "-";

		result[i++] = -1;
		result[i++] = "-";

		result[i++] = "-";
		result[i++] = -1;

		result[i++] = rec.getCurrentYear(); // shortTermSurveyYear
		result[i++] = rec.getCurrentMonth(); // Month
		result[i++] = rec.getCurrentDay(); // Day

		result[i++] = rec.countLoadedFiles(); // loadFilesCnt
		result[i++] = rec.countNotLoadedFiles();
		result[i++] = rec.getHours();
		result[i++] = rec.getADT();

		// AADT QC
		if (rec.previousAADT != null)
		{
			// Runs only when a previous AADT exists; otherwise all four columns are zero, the
			// current AADT included.
			result[i++] = rec.getAADT();
			result[i++] = rec.previousAADT.AADTYear;
			result[i++] = rec.previousAADT.AADT;
			// The factor is scaled to a percentage, so 0.05 becomes 5.0.
			result[i++] = rec.growthFactorVolume() * 100d;
		}
		else
		{
			result[i++] = 0d;
			result[i++] = 0;
			result[i++] = 0d;
			result[i++] = 0d;
		}

		// With no survey, the survey columns fall back to 0, "-" and 0.
		if (rec.hasSurvey())
		{
			result[i++] = rec.getSurvey().getSurveyId();
			result[i++] = rec.getSurvey().field.getDeviceId(0);
			result[i++] = rec.getSurvey().getOfficeStatus().getStatusId();
		}
		else
		{
			result[i++] = 0;
			result[i++] = "-";
			result[i++] = 0; // status
		}

		result[i++] = ""; // status
		result[i++] = (rec.qcResult != null) ? rec.qcResult.encodeResult() : 0;
		// Comments are cut to the 64-character width of the filecomm column.
		result[i++] = notNull(rec.getComments().toString(), 64);

		return result;
	}

	/**
	 * Columns are the station reference strings, each sized by its own column, then the data
	 * values as 32-wide strings, then an integer Year. Returns the zip, named from the report name
	 * plus "shp.zip", so report name R yields "Rshp.zip" in reportToFolder.
	 */
	public static File printStandardPubDisplayTableShapeFile(StandardPubDisplayTable tableDisplay, AnnualPublicationsReportResult result, File reportToFolder, User user)
			throws Exception
	{

		int numStationRefCols = tableDisplay.numberOfStationReferenceColumns();
		int numReportDataFields = tableDisplay.numberOfDataColumns();
		String[] stationReferenceHeaders = new String[numStationRefCols];
		int[] sizeOfStationReferenceHeaders = new int[numStationRefCols];

		for (int col = 0; col < numStationRefCols; col++)
		{
			StandardPubDisplayTable.StationReferenceCol c = tableDisplay.getStationReferenceColumn(col, user);
			stationReferenceHeaders[col] = c.header;
			sizeOfStationReferenceHeaders[col] = c.sizeOfField;
		}

		String[] reportDataFieldHeaders = new String[numReportDataFields + 1];
		for (int col = 0; col < numReportDataFields; col++)
		{
			reportDataFieldHeaders[col] = tableDisplay.getDataFieldHeader(col, user);
		}

		// The extra slot is the Year column at the end.
		DBFField[] fields = new DBFField[numStationRefCols + numReportDataFields + 1];

		for (int col = 0; col < numStationRefCols; col++)
		{
			// DBF field names are limited to ten characters, so spaces become underscores and
			// headers are shortened.
			fields[col] = DBFField.createStringField(truncateToTen(stationReferenceHeaders[col]), sizeOfStationReferenceHeaders[col]);
		}

		int maxSizeOfReportDataField = 32;
		for (int col = 0; col < numReportDataFields; col++)
		{
			fields[col + numStationRefCols] = DBFField.createStringField(truncateToTen(reportDataFieldHeaders[col]), maxSizeOfReportDataField);
		}
		fields[numReportDataFields + numStationRefCols] = DBFField.createIntField("Year");

		File shapeFile = new File(reportToFolder, result.getReportName() + "shp");

		UnitFormatter uf = UnitFormatter.create(user);

		ShapefileRecordList list = new ShapefileRecordList();

		PublishedAnnualRecord annualRec;
		Iterator<PublishedAnnualRecord> it = result.getResult().iterator();

		ShapefileRecord shpRec = null;
		Object obj[] = null;

		int resultCounter = 0;
		while (it.hasNext())
		{
			annualRec = it.next();

			TrafficMonitoringStation spn = null;
			try
			{
				// A null site is thrown as an exception so that it reaches the same fallback as a
				// failing getSite. There the site is looked up by client id from the service and
				// stored on the record with setSite.
				spn = annualRec.getSite();
				if (spn == null)
					throw new NullPointerException();
			}
			catch (Exception ex)
			{
				spn = WimnetWebHelper.getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, annualRec.getClientID(), false);
				annualRec.setSite(spn);
			}

			// resultCounter numbers the records in iteration order.
			shpRec = ShapeFactory.newPointShape(resultCounter, spn.getLatLng()[0], spn.getLatLng()[1]);

			obj = new Object[fields.length];

			for (int idx = 0; idx < numStationRefCols; idx++)
			{
				obj[idx] = notNull(tableDisplay.getStationReferenceValue(idx, uf, spn), sizeOfStationReferenceHeaders[idx]);
			}
			for (int idx = 0; idx < numReportDataFields; idx++)
			{
				obj[numStationRefCols + idx] = notNull(tableDisplay.getDataFieldValue(annualRec, idx, user, uf), maxSizeOfReportDataField);
			}

			// The year goes in the last column.
			obj[numStationRefCols + numReportDataFields] = annualRec.getYear();

			shpRec.setDBFData(obj);
			list.add(shpRec);

			resultCounter++;
		}

		File shpFileZip = new File(shapeFile.getAbsoluteFile() + ".zip");

		ShapeFileStationWriter.writeZip(shpFileZip.getParentFile(), shpFileZip, fields, list);
		return shpFileZip;
	}

	private static String truncateToTen(String value)
	{
		return truncateTo(value, 10);
	}

	/**
	 * Spaces become underscores before shortening; a null value throws.
	 */
	private static String truncateTo(String value, int max)
	{
		value = value.replace(' ', '_');
		return ((value.length() > max) ? value.substring(0, max - 1) : value);
	}

	private static Object notNull(Object value, int maxLength)
	{
		// Null becomes a single space. Strings are shortened only when maxLength is positive, and
		// other types pass unchanged, so numbers and dates keep their type.
		Object o = value == null ? " " : value;

		if (o instanceof String)
		{
			String s = (String) o;

			if ((maxLength > 0) && ((s.length() > maxLength)))
			{
				return s.substring(0, maxLength - 1);
			}

			return s;
		}

		return o;
	}

	/**
	 * Picks each column's DBF type from the first record's value at that position. Date, Integer,
	 * Double and Boolean map to their own types; anything else, or a missing field, becomes a
	 * 64-wide string. maxFieldSizes gets 64 for every column, and notNull later uses it to cut
	 * strings; both arrays must be as long as headerLabel.
	 */
	private static void buildMetaDataListHeader(String[] headerLabel, DBFField[] dbfHeaders, int[] maxFieldSizes, MetaDataFieldList firstRec) throws Exception
	{

		for (int idx = 0; idx < headerLabel.length; idx++)
		{
			maxFieldSizes[idx] = 64; // should be large enough for the strings we are using

			String fieldName = truncateToTen(headerLabel[idx]);

			MetaDataField field = firstRec.getField(idx); // field should appear in every record of the list
			if (field != null)
			{
				if (field.value instanceof Date)
				{
					dbfHeaders[idx] = DBFField.createDateField(fieldName);
				}
				else if (field.value instanceof Integer)
				{
					dbfHeaders[idx] = DBFField.createIntField(fieldName);
				}
				else if (field.value instanceof Double)
				{
					dbfHeaders[idx] = DBFField.createDoubleField(fieldName);
				}
				else if (field.value instanceof Boolean)
				{
					dbfHeaders[idx] = DBFField.createBooleanField(fieldName);
				}
				else
				{
					dbfHeaders[idx] = DBFField.createStringField(fieldName, maxFieldSizes[idx]);
				}
			}
			else
			{
				dbfHeaders[idx] = DBFField.createStringField(fieldName, maxFieldSizes[idx]);
			}
		}
	}

	public static void writeMetaDataList(String[] headerLabel, ArrayList<MetaDataFieldList> list, File shpFileZip) throws Exception
	{
		// An empty list writes no zip at all.
		if (list.size() > 0)
		{
			MetaDataFieldList firstRec = list.get(0);
			DBFField[] dbfHeaders = new DBFField[headerLabel.length];
			int[] maxFieldSizes = new int[headerLabel.length];

			buildMetaDataListHeader(headerLabel, dbfHeaders, maxFieldSizes, firstRec);

			ShapefileRecordList shapeRecords = new ShapefileRecordList();

			for (int idx = 0; idx < list.size(); idx++)
			{
				MetaDataFieldList mdfl = list.get(idx);

				// Entries without GPS are skipped, but the record number is still the list
				// position, so the numbers can have gaps.
				if (mdfl.hasGPS())
				{
					ShapefileRecord rec = ShapeFactory.newPointShape(idx, mdfl.latLong.latitude, mdfl.latLong.longitude);

					Object[] dbfData = new Object[dbfHeaders.length];

					for (int dbfIdx = 0; dbfIdx < dbfData.length; dbfIdx++)
					{
						// Missing fields become a single space through notNull.
						Object value = (mdfl.getField(dbfIdx) != null) ? mdfl.getField(dbfIdx).value : null;
						dbfData[dbfIdx] = notNull(value, maxFieldSizes[dbfIdx]);
					}

					rec.setDBFData(dbfData);

					shapeRecords.add(rec);
				}
			}

			writeZip(shpFileZip.getParentFile(), shpFileZip, dbfHeaders, shapeRecords);
		}
	}

	public static VehicleFilter getPublishedAnnualRecordFilter(WimnetServiceImpl svc, StationFieldEnum[] stationRouteLRS, String yearFieldName, String[] fieldNames,
			String groupName, OutputStream zipOut) throws Exception
	{
		// The temporary zip gets a unique numeric name in the service temp folder. Records reach
		// it through the returned filter, and the zip is copied to zipOut when the filter closes.
		File shpsTempZip = new File(svc.getConfiguration().getTempDir(), Long.toString(svc.uniqueId()));

		PublishedAnnualRecordShapeFilter r = new PublishedAnnualRecordShapeFilter(stationRouteLRS, yearFieldName, fieldNames, groupName, zipOut, shpsTempZip);

		return r;
	}

	/**
	 * Collects each PublishedAnnualRecord passed to it as a point with station, year and numeric
	 * result columns, and writes them only in doClose.
	 */
	public static class PublishedAnnualRecordShapeFilter extends VehicleFilter
	{

		private ShapefileRecordList shapes = new ShapefileRecordList();
		private DBFField[] fields;

		private int shpidx = 0;
		private StationFieldEnum[] stationRouteLRS;
		private String[] otherFieldNames;
		private OutputStream out;
		private File shpsZip;

		public PublishedAnnualRecordShapeFilter(StationFieldEnum[] stationRouteLRS, String yearFieldName, String[] otherFieldNames, String groupName, OutputStream zipOut,
				File shpsTempZip) throws Exception
		{
			this.stationRouteLRS = stationRouteLRS;
			this.otherFieldNames = otherFieldNames;

			// Column order: one 32-wide string per station field, named by the lowercased enum
			// name, then the integer year, then one double per result name.
			fields = new DBFField[stationRouteLRS.length + 1 + otherFieldNames.length];
			int i = 0;
			for (StationFieldEnum f : stationRouteLRS)
			{
				fields[i++] = DBFField.createStringField(f.name().toLowerCase(), 32);
			}
			fields[i++] = DBFField.createIntField(yearFieldName);
			for (String f : otherFieldNames)
			{
				fields[i++] = DBFField.createDoubleField(f);
			}

			this.out = zipOut;
			this.shpsZip = shpsTempZip;
		}

		@Override
		public boolean doFilterOther(Object obj) throws Exception
		{
			// Returns false for any other object, leaving it unhandled here.
			if (obj instanceof PublishedAnnualRecord)
			{
				PublishedAnnualRecord rec = (PublishedAnnualRecord) obj;

				double[] latLong = rec.getSite().getLatLng();

				// shpidx serves as both the record id and the record number, then is incremented,
				// so records are numbered 0, 1, 2 in arrival order.
				ShapefileRecord sfr = ShapeFactory.newPointShape(shpidx, latLong[0], latLong[1]);
				sfr.setNumber(shpidx++);

				Object[] dbfData = new Object[fields.length];

				int i = 0;
				for (StationFieldEnum f : stationRouteLRS)
				{
					dbfData[i++] = f.getValue(rec.getStation());
				}

				dbfData[i++] = rec.getYear();

				for (int j = 0; j < otherFieldNames.length; j++)
				{
					try
					{
						dbfData[i] = rec.getAnnualResult(otherFieldNames[j]);
					}
					catch (ResultNotPublishedException e)
					{
						// unpublished results leave the field empty
					}
					// The index moves on whether or not the result was published, which keeps
					// later values in their own columns; an unpublished result leaves null.
					i++;
				}

				sfr.setDBFData(dbfData);

				shapes.add(sfr);
				return true;
			}
			else
				return false;
		}

		/**
		 * Must run after the last record: it writes the zip to the temporary path, then copies it
		 * to the stream.
		 */
		@Override
		public void doClose() throws Exception
		{
			ShapeFileStationWriter.writeZip(shpsZip.getParentFile(), shpsZip, fields, shapes);
			TreeCopy.copyFile(shpsZip, out);
		}

	}

	/**
	 * Fixed attribute columns of the station export. Each constant's ordinal is its column index,
	 * so reordering or inserting constants moves every later column and the publication columns
	 * after them. Constants built without a length get 0 and become integer columns.
	 */
	public enum SHPStationFixedFields
	{
		stationId("ID", 128), 
		primaryRegion("REGION",  128), 
		city("CITY",  128), 
		road("ROAD",  128), 
		roadFC("ROADFC"),
		description("DESC", 128),
		routeId("ROUTEID", 32),
		lrsId("LRSID", 32),
		devType("DEVTYPE"),
		band("BAND"),
		comment("COMMENT", 128),
		url("URL", 128);
		
		private String fieldName;
		private int fieldLength;
		
		private SHPStationFixedFields(String name, int len)
		{
			fieldName = name;
			fieldLength = len;
		}	
		private SHPStationFixedFields(String name)
		{
			fieldName = name;
		}
		public String getFieldName()
		{
			return fieldName;
		}
		public int getFieldLength()
		{
			return fieldLength;
		}
		/**
		 * Currently 12, which is also the first column index used for publication values.
		 */
		public static int numberOfFixedFields()
		{
			return SHPStationFixedFields.values().length;
		}

		public int getID()
		{
			return this.ordinal();
		}
		public boolean isStringOrInteger()
		{
			return this.fieldLength > 0;
		}
	}
	/**
	 * Maps each distinct year/property pair in the stations' publications to a column after the
	 * fixed ones. Example: with 12 fixed fields, if the first station has keys K1 and K2 and the
	 * second has K1 and K3, then K1 gets column 12, K2 gets 13 and K3 gets 14.
	 */
	private class StationPropertyToFieldIndex
	{
		public int numberOfVariableProperties()
		{
			return pubsIndex.size();
		}
		
		/**
		 * pubsIndex gives the column for a key; pubsIds lists the keys in first-seen order, so
		 * position i holds the key for column 12 + i.
		 */
		private HashMap<String,Integer> pubsIndex = new HashMap<String,Integer>();
		private ArrayList<String> pubsIds = new ArrayList<String>();
		
		
		public StationPropertyToFieldIndex(StationList stations, boolean addPublicationsInStations)
		{
			if(addPublicationsInStations)
			{
				for(int sid = 0; sid < stations.size(); sid++)
				{
					TrafficMonitoringStation station = stations.get(sid);
					for(AnnualPublicationStationRecord apsr : station.getPublications())
					{
						String year_property = toKey(apsr);
						
						if(pubsIndex.get(year_property)==null)
						{
							pubsIndex.put(year_property, SHPStationFixedFields.numberOfFixedFields() + pubsIndex.size());
							pubsIds.add(year_property);
						}
					}
				}
			}
					
		}
		public String getVariablePropertyId(int index)
		{
			return pubsIds.get(index);
		}

		public int size()
		{
			return SHPStationFixedFields.numberOfFixedFields() + pubsIndex.size();
		}
		public int numberOfFixedProperties()
		{
			return SHPStationFixedFields.numberOfFixedFields();
		}	
		public int getIndex(AnnualPublicationStationRecord apsr)
		{
			String year_property = toKey(apsr);
			
			Integer result = pubsIndex.get(year_property);
			
			if(result==null)
				return -1;
			return result.intValue();
		}
		/**
		 * The key is the year and property joined by an underscore, so the same property in two
		 * years gets two columns.
		 */
		private String toKey(AnnualPublicationStationRecord apsr)
		{
			return apsr.getYear() + "_" + apsr.getProperty();
		}
	
	}

}
