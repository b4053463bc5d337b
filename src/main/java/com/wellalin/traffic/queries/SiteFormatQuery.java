/*
 * Builds the catalogue of station-file formats and hands out the reader or writer for one of them.
 * queryDefaultCodecDefinitions creates the built-in definitions, and queryCodecs adds the
 * customization factory's own readers and writers to them. queryCodecs then drops any definition
 * whose license flag the service's license does not grant. getCodec looks a format up by id in
 * that filtered list. The reader and writer getters each build the whole list again on every call
 * and then instantiate from the matching definition.
 */
package com.wellalin.traffic.queries;

import com.wellalin.traffic.CustomStationFileIO;
import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.CoordinateReader;
import com.wellalin.traffic.common.SiteReader;
import com.wellalin.traffic.common.SiteWriter;
import com.wellalin.traffic.common.StationCodecDefinition;

import java.util.ArrayList;
import java.util.List;

public class SiteFormatQuery
{
	/**
	 * Source of the license and the customization factory, read again on each queryCodecs call.
	 */
	private WimnetServiceImpl service;
	
	public final static String TYPE_TRANSMETRICXML = "wimnetxml";
	public final static String TYPE_TRANSMETRICDELIM = "wimnetcsv";

	public final static String TYPE_TMGCARD1 = "tmgscard";

	public final static String TYPE_TIRTL = "tirtl148";
	public final static String TYPE_PAU="pau";
	public SiteFormatQuery(WimnetServiceImpl service)
	{
		this.service = service;
	}
	public SiteReader getReaderObject(String format) throws Exception
	{
		// getCodec returns null when no codec id matches the format.
		return getCodec(format,true).newReader();
	}
	public CoordinateReader getCoordinateReader(String format) throws Exception
	{
		return (CoordinateReader)getCodec(format,true).newReaderObject();
	}
	public SiteWriter getWriterObject(String format,String[] userInputParams) throws Exception
	{
		// A null parameter array becomes three null entries, so writers can index the first three
		// slots without a null check on the array.
		if (userInputParams==null) userInputParams = new String[3];
		return getCodec(format,false).newWriter(userInputParams);
	}
	/**
	 * Keeps only readers whose reader object is a CoordinateReader, so one object is instantiated
	 * per reader definition just to test its type.
	 */
	public List<StationCodecDefinition> queryReadersWithCoordinates() throws Exception
	{
		List<StationCodecDefinition> readers = queryCodecs(true,false);
		ArrayList<StationCodecDefinition> result = new ArrayList<StationCodecDefinition>();
		for (StationCodecDefinition scd : readers)
		{
			if (scd.newReaderObject() instanceof CoordinateReader)
				result.add(scd);
		}
		return result;
	}
	public List<StationCodecDefinition> queryCodecs(boolean addReaders,boolean addWriters) throws Exception
	{
		TrafficServerLicense license = service.getLicense();
		// Built-in definitions come first, so getCodec prefers a built-in codec over a custom one
		// with the same id.
		List<StationCodecDefinition> list = queryDefaultCodecDefinitions(addReaders,addWriters);
		CustomStationFileIO stationFileIO = service.getApplicationCustomizationFactory().getStationFileIO();
		if (addReaders)
		{
			// Custom readers and writers skip addIf and are appended whatever they hold; only the
			// license filter below applies to them.
			StationCodecDefinition[] readers = stationFileIO.getReaders();
			for (StationCodecDefinition def : readers) list.add(def);
		}
		if (addWriters)
		{
			StationCodecDefinition[] writers = stationFileIO.getWriters();
			for (StationCodecDefinition def : writers) list.add(def);
		}
		ArrayList<StationCodecDefinition> result = new ArrayList<StationCodecDefinition>();
		// A definition can carry several flags, and it survives only if every flag it sets is
		// licensed: checkUSA needs FHWA, checkAus needs Aus and checkGIS needs GIS.
		for (StationCodecDefinition def : list)
		{
			boolean canAdd = true;
			if (def.checkUSA && !license.hasFHWA())
				canAdd = false;
			if (def.checkAus && !license.hasAus())
				canAdd = false;
			if (def.checkGIS && !license.hasGIS())
				canAdd = false;
			if (canAdd)
				result.add(def);
		}
		return result;
	}
	/**
	 * Each convert call takes, in order, reader class, writer class, the USA, Aus and GIS license
	 * flags, the equipment-vendor flag and a format document id. A null class means that direction
	 * is absent, so for example the PAU writer entry appears only when writers are requested.
	 */
	public List<StationCodecDefinition> queryDefaultCodecDefinitions(boolean addReaders,boolean addWriters) throws Exception
	{
		ArrayList<StationCodecDefinition> result = new ArrayList<StationCodecDefinition>();
		addIf(convert("com.wellalin.traffic.common.SiteXMLParser","com.wellalin.traffic.common.SiteXMLWriter",false,false,false,false,null),addReaders,addWriters,result);
		addIf(convert("com.wellalin.traffic.common.SiteCSVParser","com.wellalin.traffic.common.SiteDelimitedParser",false,false,false,false,null),addReaders,addWriters,result);
		addIf(convert(null,"com.wellalin.traffic.common.PAUStationInfoWriter",false,false,false,false,null),addReaders,addWriters,result);
		addIf(convert(null,"com.caldelin.wim.wellalin.GCFStationHeaderExport",false,false,false,false,null),addReaders,addWriters,result);
		addIf(convert(null,"com.caldelin.wim.wellalin.GCFMStationDataExport",false,false,false,false,null),addReaders,addWriters,result);
		addIf(convert(null,"com.wellalin.traffic.common.SiteDelimitedWriter_Old",false,false,false,false,null),addReaders,addWriters,result);
		// The same class is named as reader and writer here, so the entry qualifies whether
		// readers or writers are requested, and only under an FHWA license.
		addIf(convert("com.caldelin.wim.fhwa.TMGSiteFormatter","com.caldelin.wim.fhwa.TMGSiteFormatter",true,false,false,false,null),addReaders,addWriters,result);
		addIf(convert("com.caldelin.wim.fhwa.TMG2013MotorizedSiteFormatter","com.caldelin.wim.fhwa.TMG2013MotorizedSiteFormatter",true,false,false,false,null),addReaders,addWriters,result);
		addIf(convert(null,"com.caldelin.wim.fhwa.TMG2013NonMotorizedSiteFormatter",true,false,false,false,null),addReaders,addWriters,result);
		addIf(convert(null,"com.wellalin.traffic.thirdparty.trafload.TrafloadSiteIO",true,false,false,false,null),addReaders,addWriters,result);
		addIf(convert("com.caldelin.wim.ecm.CollectConfigFileReader",null,true,false,false,true,null),addReaders,addWriters,result);
		addIf(convert("com.caldelin.wim.scats.PcIntgrf",null,false,false,false,true,null),addReaders,addWriters,result);
		addIf(convert("com.caldelin.wim.metrocount.SiteFileReaderTSInterface","com.caldelin.wim.metrocount.SiteFileWriterTSInterface",false,false,false,true,null),addReaders,addWriters,result);
		addIf(convert("com.caldelin.wim.pat.ReStatListCC200",null,false,false,false,true,null),addReaders,addWriters,result);
		addIf(convert(null,"com.caldelin.wim.mikros.DownloadList",false,false,false,true,null),addReaders,addWriters,result);
		addIf(convert("com.caldelin.wim.tirtl.SystemTCFReader",null,false,false,false,true,null),addReaders,addWriters,result);
		addIf(convert("com.wellalin.traffic.thirdparty.google.KMLReader","com.wellalin.traffic.thirdparty.google.GoogleEarthKMLWriter",false,false,false,false,null),addReaders,addWriters,result);
		addIf(convert("com.wellalin.traffic.thirdparty.ms2.TCDS_ListStations",null,true,false,false,true,null),addReaders,addWriters,result);
		addIf(convert("com.wellalin.traffic.thirdparty.ms2.TMCExportCSVDecoder",null,true,false,false,true,null),addReaders,addWriters,result);
		addIf(convert("com.wellalin.traffic.actions.importwizard.UserDefinedStationReader",null,true,false,false,false,"topic:_codestationprops"),addReaders,addWriters,result);
		
		addIf(convert(null,"com.wellalin.traffic.thirdparty.esri.ShapeFileStationWriter",false,false,true,false,"alg:fmtstnshapefile"),addReaders,addWriters,result);
		addIf(convert(null,"com.wellalin.traffic.thirdparty.oracle.OracleSpatialInsertPointSQL",false,false,true,false,null),addReaders,addWriters,result);

		addIf(convert("com.caldelin.wim.inrix.TMC_IdentificationCSV",null,true,false,false,true,null),addReaders,addWriters,result);
		addIf(convert("com.wellalin.traffic.thirdparty.garmin.GPS76Format",null,false,false,false,true,null),addReaders,addWriters,result);
		addIf(convert(null,"com.wellalin.traffic.tagext.laf.StationHTMLWriter",false,false,false,true,null),addReaders,addWriters,result);
		addIf(convert(null,"com.wellalin.traffic.thirdparty.geoserver.GSStationExport",false,false,true,false,null),addReaders,addWriters,result);
		return result;
	}
	public StationCodecDefinition getCodec(String format,boolean readerOrWriter) throws Exception
	{
		// Asking for a reader lists readers only, and asking for a writer lists writers only, so
		// the same id can resolve to different definitions in the two directions.
		List<StationCodecDefinition> content = queryCodecs(readerOrWriter,!readerOrWriter);		
		for (StationCodecDefinition codec : content)
		{
			// Ids match without regard to case, and the first match in list order wins.
			if (codec.getId().equalsIgnoreCase(format))
				return codec;
		}
		return null;
	}
	/**
	 * A definition that has both reader and writer is added once, not twice, when both kinds are
	 * requested.
	 */
	private void addIf(StationCodecDefinition content,boolean addReaders,boolean addWriters,ArrayList<StationCodecDefinition> result) throws Exception
	{
		if (addReaders && content.hasReader())
		{
			result.add(content);
			return;
		}
		else if (addWriters && content.hasWriter())
		{
			result.add(content);
			return;
		}		
	}
	/**
	 * Only sets fields; the reader and writer classes named as strings are not loaded or checked
	 * here.
	 */
	private StationCodecDefinition convert(String readerClass,String writerClass,boolean checkUSA,boolean checkAus,boolean checkGIS,boolean isEquipmentVendorFormat,String docID) throws Exception
	{
		StationCodecDefinition result = new StationCodecDefinition();
		result.setReaderAndWriterClass(readerClass,writerClass);
		result.checkUSA = checkUSA;
		result.checkAus = checkAus;
		result.checkGIS = checkGIS;
		result.formatDocID = docID;
		result.isEquipmentVendorFormat = isEquipmentVendorFormat;
		return result;
	}
}
