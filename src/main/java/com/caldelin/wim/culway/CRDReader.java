/*
 * Decodes single-lane Culway CRD text files into vehicles, hourly tallies, strain dumps, DDL
 * records, comments and errors. The main doProduce resets per-file state, loads calibration,
 * checks the two-line comment header and then calls next once per line until input runs out. next
 * dispatches on the first character of each line, and convertVehicleRec times each vehicle against
 * the current tally. Records go to a CRDRecordForwarder, which either forwards them into the
 * decoder pipeline or collects them in a CRDDataFile. The static read and load methods are a
 * separate, lighter parse into CRDFileData that keeps only vehicle and tally lines.
 */
package com.caldelin.wim.culway;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.common.ImageObjectInfo;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleIOException;
import com.wellalin.traffic.common.VehicleList;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.MetaDataKeyFieldEnum;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import solvedex.traffic.formats.TimedObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.solrinix.cal44.CRPCALUtils;
import org.solrinix.cal44.CRPFile;

public class CRDReader extends TrafficFileDecoder
{
	/**
	 * Registers the decoder's key, device, QC class, tally property keys and default station and
	 * location QC parameters with the shared decoder info.
	 */
	public CRDReader()
	{
		super();
		
		getInfo().dataTypes.setWIMStandardProperties(true);
		
		getInfo().key="crd";

		getInfo().description="SL Culway CRD";
		getInfo().setVendor(EquipmentVendor.ARRB);
		getInfo().device="Single lane Culway";
		getInfo().setFormatAsText(false);
		
		
		getInfo().qcclassname_tally=CRDQACheck.class.getName();
		
		getInfo().setChannel(1,1);
		
		getInfo().canExtractTabularMetaData=true;
		
		// The field initializer of multiComStationFieldOption has already run after super(), so
		// the switch default here is "1".
		getInfo().addDecoderSwitch(newMultiComSwitch(multiComStationFieldOption));
		
		getInfo().addKnownContentDoc("crp");

			
		getInfo().tallyProps.add("sl");
		getInfo().tallyProps.add("a2d");
		
		getInfo().tallyProps.add("s1s2");
		getInfo().tallyProps.add("s2s1");
		getInfo().tallyProps.add("g40ac");
		getInfo().tallyProps.add("l2ac");
		
		getInfo().tallyProps.add("st");
		
		getInfo().tallyProps.add("ps");
		for(int i=0;i<4;i++)
			getInfo().tallyProps.add("qz"+i);

		getInfo().tallyProps.add("ct");
		getInfo().tallyProps.add("as");
		getInfo().tallyProps.add("sf");
		getInfo().tallyProps.add("lv");
		
		getInfo().tallyProps.add("ddls");
		getInfo().tallyProps.add("cvwf");
		getInfo().tallyProps.add("cvcf");
		
		
		// These defaults match the fallbacks that doProduce(String) passes to getLoggerProperty
		// for the same keys.
		getInfo().stationQCParams.setProperty("ddlrecovercars","false");
		getInfo().stationQCParams.setProperty("ddlrecovercvs","false");
    	getInfo().stationQCParams.setProperty("ddlmincvaxlemass","2.0");
			
		

		getInfo().stationQCParams.setProperty("a2dlimit","100");
		getInfo().stationQCParams.setProperty("minstraindumpvar","20");
	
		getInfo().stationQCParams.setProperty("maxstorageerrors","0");
		getInfo().stationQCParams.setProperty("maxnonbase64errors","5");
		
		getInfo().stationQCParams.setProperty("failmissingheader","false");
		
		getInfo().stationQCParams.setProperty("fracdetfaults","0.1");
		
    	getInfo().stationQCParams.setProperty("minvehiclemass",Double.toString(0d));
    	getInfo().stationQCParams.setProperty("diagerrlimit","0.05");
		
    	getInfo().stationQCParams.setProperty("usecrp","false");
    	
    	getInfo().stationQCParams.setProperty("gvm_tol","0.1");
    	getInfo().stationQCParams.setProperty("tare_tol","0.2");
    	getInfo().stationQCParams.setProperty("gvm_cor","1.0");
    	
    	getInfo().locationQCParams.setProperty("steer","1");
    	getInfo().locationQCParams.setProperty("sens","0.01");
    	getInfo().locationQCParams.setProperty("det","10");
    	getInfo().locationQCParams.setProperty("nlp","1");
    	getInfo().locationQCParams.setProperty("inf","2");
    	
	}
	/**
	 * Builds the enumerated 'M' switch; its options are the digit combinations that select which
	 * field(s) hold the station ID.
	 */
	static public DecoderConfigurationSwitch newMultiComSwitch(String defaultValue) 
	{
		String[] options= {"0","1","2","01","12","012"};
		DecoderConfigurationSwitch mcFn=DecoderConfigurationSwitch.createAsEnumerated('M',options,defaultValue);
		mcFn.heading="MultiCom station ID field";
		mcFn.description="Which field(s) contain the station ID";
		mcFn.algorithm=null;
		return mcFn;		
	}
	private String multiComStationFieldOption="1";
	@Override
	protected void configSet(DecoderConfigurationData data) throws Exception
	{
		// Keeps the current value when the configuration has no 'M' switch.
		multiComStationFieldOption=data.getEnumeratedSwitch('M',multiComStationFieldOption);
	}

	@Override
	public void doProduce(String address) throws Exception
	{
		LoggingPosition m_LoggingPosition=null;
		try
		{
			// Uses only the site's first logging position; its id, speed and logger properties
			// feed the parse.
			m_LoggingPosition = getSite().getPosition(0);
		}
		catch (Exception ex)
		{
			throwCannotGetLocation(new File(address),ex);
		}
		
		
		// Records go to the decoder pipeline through RecordForwarderImpl, which drops comments and
		// rescue-less vehicles.
		RecordForwarderImpl forwarder=new RecordForwarderImpl(this);
		NextLineProducer_LineNumberReader reader=new NextLineProducer_LineNumberReader(address);
		try
		{
			doProduce(reader,address
					,m_LoggingPosition.getId()
					,getSite().getLoggerProperty("ddlrecovercars",false)
					,getSite().getLoggerProperty("ddlrecovercvs",false)
					,getSite().getLoggerProperty("ddlmincvaxlemass",2d)
					,getSite().getLoggerProperty("usecrp",false)
					,m_LoggingPosition.getSpeed()
					,m_LoggingPosition.getLoggerProperties()
					,forwarder
					);
		}
		finally 
		{
			reader.close();
		}
	}
	
	/**
	 * Runs the same parse as doProduce but collects every record in memory; the calibration
	 * factors are flattened into a string map first because the parse takes a map.
	 */
	public CRDDataFile load(File crdfile, int _locid, boolean _rescue_DDL_Cars, boolean _rescue_DDL_CVs, double rescue_DDL_CVMinAxleMass
			,boolean usecrp
			,double speedlimit_forddl
			,CulwayCalibrationFactors calFactors) throws Exception
	{
		HashMap<String,String> cal=new HashMap<>();
		calFactors.addInto(cal);
		
		CRDDataFile result=new CRDDataFile();
		NextLineProducer_LineNumberReader reader=new NextLineProducer_LineNumberReader(crdfile.getAbsolutePath());
		try
		{
			doProduce(reader,crdfile.getAbsolutePath(),_locid, _rescue_DDL_Cars, _rescue_DDL_CVs, rescue_DDL_CVMinAxleMass, usecrp, speedlimit_forddl, cal, result);
			return result;
		}
		finally 
		{
			reader.close();
		}
	}
	
	public void doProduce(String filename, int _locid, boolean _rescue_DDL_Cars, boolean _rescue_DDL_CVs, double rescue_DDL_CVMinAxleMass
			,boolean usecrp
			,double speedlimit_forddl
			,Map<String,String> cal
			,CRDRecordForwarder forwarder
			) throws Exception
	{
		NextLineProducer_LineNumberReader reader=new NextLineProducer_LineNumberReader(filename);
		try
		{
			doProduce(reader,filename,_locid, _rescue_DDL_Cars, _rescue_DDL_CVs, rescue_DDL_CVMinAxleMass, usecrp, speedlimit_forddl, cal, forwarder);
		}
		finally 
		{
			reader.close();
		}
	}

	public void doProduce(NextLineProducer reader, String srcFile
			,int _locid, boolean _rescue_DDL_Cars, boolean _rescue_DDL_CVs, double rescue_DDL_CVMinAxleMass
			,boolean usecrp
			,double speedlimit_forddl
			,Map<String,String> cal
			,CRDRecordForwarder forwarder
			) throws Exception
	{
		// Every per-file field is reset here, so one reader instance can parse several files in
		// turn.
		rescue_DDL_Cars=_rescue_DDL_Cars;
		rescue_DDL_CVs=_rescue_DDL_CVs;
		locid=_locid;
		versionFormat=4;
		V3_TOTAL_LOGGED=0;
		V3_TOTAL_COUNTED=0;
		m_Tally=null;
		m_LastVehicle=null;
		pendingLine=null;
		ddlCount=0;
		cvClassErrors=0;
		cvWeightErrors=0;
		carErrors=0;
		storageErrors=0;
		ddlRescueCount=0;
		// Given factors are merged into the processor's calibration before any CRP factors, so CRP
		// values win for keys present in both.
		getCalibration().putAll(cal);
		
		TrafficMonitoringStation station=getSite();
		if (usecrp && station!=null)
		{
			CRPCALUtils utils=new CRPCALUtils();
			// With usecrp set, at least one CRP file must exist for the station; the first file's
			// date chooses the starting effective file and nextCRPFileTime marks when checkLoadCRP
			// must switch.
			crpFiles=utils.getCRPFiles(station.getId());
			if (crpFiles.size()==0)
			{
				ThrowWimnetException.noEffectiveCRPFile(srcFile!=null?srcFile:"", 0);
			}
			currentCRPFile=utils.getEffectiveFile(crpFiles.get(0).getDate().getTime(),station.getId(),crpFiles);
			getCalibration().putAll(currentCRPFile.getCalfactors());
			nextCRPFileTime=utils.getNextTime(currentCRPFile.getEffective(),crpFiles);
		}
		// The check runs on the merged result, after any CRP factors are in.
		getCalibration().assertReasonable();
		
		// The interpreter is built after the calibration is final because it receives the factors
		// object.
		ddlInterpreter=new DDLInterpreter(rescue_DDL_CVMinAxleMass,speedlimit_forddl,getCalibration());
		
		char lineType=EOL_MARKER;
		// get to the first line of interest
		while(reader.ready() && lineType==EOL_MARKER)
		{
			lineType=next(reader,usecrp,forwarder);
		}
		boolean okHeader=lineType=='"';
		// The header counts as present only if that line and the line after it are both comments.
		if (reader.ready())
		{
			char nextChar=next(reader,usecrp,forwarder);
			okHeader&=nextChar=='"';
		}
		if (!okHeader)
		{
			// A missing header is fatal only when the station enables failmissingheader; without a
			// station it is always ignored.
			boolean FAILMISSINGHEADER=false;
			if (station!=null)
			{
				FAILMISSINGHEADER=station.getLoggerProperty("failmissingheader",FAILMISSINGHEADER);	
				if (FAILMISSINGHEADER)
				{
					ThrowWimnetException.recordNotFound("Header",null);
				}
			}
			
		}
		// pendingLine is checked too because a strain dump can read one line past its end, leaving
		// it pending after the reader is exhausted.
		while(reader.ready() || pendingLine!=null)
		{
			lineType=next(reader,usecrp,forwarder);
		}
	}
	
	private boolean rescue_DDL_CVs;
	private boolean rescue_DDL_Cars;
	private int locid;
	private int versionFormat = 4;
	private int V3_TOTAL_LOGGED = 0;
	private int V3_TOTAL_COUNTED = 0;
	private String FLastLine;
	private String pendingLine = null;
	private VehiclePlusRaw m_LastVehicle = null;
	private CulwayRawTallyRec m_Tally = null;
	
	public String getLastLine()
	{
		return FLastLine;
	}
	private CRDProcessor crdproc=new CRDProcessor();
	
	
	/**
	 * Pairs a parsed raw record with the Vehicle built from it; a rescued DDL vehicle has no raw
	 * record, so raw is null.
	 */
	public static class VehiclePlusRaw implements TimedObject
	{
		final CRDVehicleRec raw;
		Vehicle vehicle;
		private VehiclePlusRaw(CRDVehicleRec _raw)
		{
			this.raw=_raw;
		}
		public VehiclePlusRaw(Vehicle rescueVehicle)
		{
			raw=null;
			this.vehicle=rescueVehicle;
		}
		@Override
		public long getTime()
		{
			// Prefers the processed vehicle's time, falling back to the raw record when processing
			// has not set a vehicle yet.
			if (vehicle!=null)
				return vehicle.getTime();
			return raw.getTime();
		}
	}

	public static interface CRDRecordForwarder
	{
		void forwardVeh(VehiclePlusRaw veh) throws Exception;
		void forwardTally(CulwayRawTallyRec tly) throws Exception;
		void forwardStrainDump(SLCStrainDumpRec strainDump) throws Exception;
		void forwardDDL(CulwayDDLRec ddl) throws Exception;
		void forwardError(Throwable ex) throws Exception;
		void forwardComment(CRDCommentRec rec);
	}
	/**
	 * Collects every forwarded record in its list in arrival order.
	 */
	public static class CRDDataFile implements CRDRecordForwarder
	{
		public final List<VehiclePlusRaw> vehicles=new ArrayList<>();
		public final List<CulwayRawTallyRec> tallies=new ArrayList<>();
		public final List<SLCStrainDumpRec> strainDumps=new ArrayList<>();
		public final List<CulwayDDLRec> ddls=new ArrayList<>();
		public final List<CRDCommentRec> comments=new ArrayList<>();
		public final List<Throwable> errors=new ArrayList<>();
		
		public String getStationIDFromComments()
		{
			return null;
		}

		public long getTime()
		{
			// Uses the first vehicle's time, then the first tally's time, and 0 for a file with
			// neither.
			if (vehicles.size()>0)
				return vehicles.get(0).getTime();
			if (tallies.size()>0)
				return tallies.get(0).getTime();
			return 0;
		}

		@Override
		public void forwardVeh(VehiclePlusRaw veh) throws Exception
		{
			vehicles.add(veh);
		}

		@Override
		public void forwardTally(CulwayRawTallyRec tly)	throws Exception
		{
			tallies.add(tly);
		}

		@Override
		public void forwardStrainDump(SLCStrainDumpRec strainDump) throws Exception
		{
			strainDumps.add(strainDump);
		}

		@Override
		public void forwardDDL(CulwayDDLRec ddl) throws Exception
		{
			ddls.add(ddl);
		}

		@Override
		public void forwardError(Throwable ex) throws Exception
		{
			errors.add(ex);
		}
		
		
		@Override
		public void forwardComment(CRDCommentRec rec)
		{
			comments.add(rec);			
		}
		public void setVehicleChannel(int channelID)
		{
			// Vehicles whose processing produced no Vehicle are skipped here and in
			// getVehicleList.
			for(VehiclePlusRaw v:vehicles)
			{
				if (v.vehicle!=null)
					v.vehicle.setChannel(channelID);
			}
		}
		public VehicleList getVehicleList()
		{
			VehicleList result=new VehicleList();
			for(VehiclePlusRaw v:vehicles)
			{
				if (v.vehicle!=null)
					result.add(v.vehicle);
			}
			return result;
		}
	}
	static class RecordForwarderImpl implements CRDRecordForwarder
	{
		private final CRDReader parent;
		private RecordForwarderImpl(CRDReader p)
		{
			this.parent=p;
		}

		@Override
		public void forwardVeh(VehiclePlusRaw veh) throws Exception
		{
			// Only vehicles with a built Vehicle reach the pipeline; strain dumps and DDL records
			// go through forwardOther.
			if (veh.vehicle!=null)
				parent.forward(veh.vehicle);
		}

		@Override
		public void forwardTally(CulwayRawTallyRec tly) throws Exception
		{
			parent.forward(tly);
		}

		@Override
		public void forwardStrainDump(SLCStrainDumpRec strainDump) throws Exception
		{
			parent.forwardOther(strainDump);
		}

		@Override
		public void forwardDDL(CulwayDDLRec ddl) throws Exception
		{
			parent.forwardOther(ddl);
			
		}

		@Override
		public void forwardError(Throwable ex) throws Exception
		{
			parent.forward(ex);
		}

		@Override
		public void forwardComment(CRDCommentRec rec)
		{
			// comments are not forwarded
		}
	}
	interface NextLineProducer extends AutoCloseable
	{
		boolean ready() throws IOException;

		String readLine() throws Exception;
	}

	public static class NextLineProducer_LineNumberReader implements NextLineProducer
	{
		LineNumberReader reader;
		private NextLineProducer_LineNumberReader(String filename) throws FileNotFoundException
		{
			this.reader=new LineNumberReader(new FileReader(filename));
		}

		@Override
		public boolean ready() throws IOException
		{
			return reader.ready();
		}

		@Override
		public String readLine() throws Exception
		{
			return reader.readLine();
		}

		@Override
		public void close() throws IOException
		{
			reader.close();
			
		}
		
	}
	
	/**
	 * Serves lines from a list; unlike the file-backed producer, which returns null at end of
	 * input, readLine here throws IndexOutOfBoundsException past the end.
	 */
	public static class NextLineProducer_List implements NextLineProducer
	{
		private final List<String> lines;
		int pos=0;
		public NextLineProducer_List(List<String> l)
		{
			this.lines=l;
		}

		@Override
		public String readLine() throws Exception
		{
			String result=lines.get(pos);
			pos++;
			return result;
		}

		@Override
		public boolean ready() throws IOException
		{
			return pos<lines.size();
		}

		@Override
		public void close() throws Exception
		{
		}
		
	}


	private char EOL_MARKER='\n';
	/**
	  * Reads the next line and forwards any record it contains.
	  * 
	  * Might set the last vehicle and the current tally. 
	  * 
	   * @return the type character of the line read, or EOL_MARKER
	*/ 
	private char next(NextLineProducer reader, boolean usesCRPFiles, CRDRecordForwarder forwarder) throws Exception
	{
		// A line saved by a strain dump is consumed before anything new is read.
		FLastLine = pendingLine != null ? pendingLine : reader.readLine();
		pendingLine = null;
		if (FLastLine != null)
		{
			try
			{
				if (FLastLine.length() > 0)
				{
					switch (FLastLine.charAt(0))
					{
						case '*':
							// Storage and buffer error lines bump the counter that the next '{'
							// tally receives, then go through the error catch below.
							if (FLastLine.indexOf("** STORAGE") >-1)
							{
								storageErrors++;
								throw new LoggerStorageError(FLastLine);
							}
							if (FLastLine.indexOf("** BUFFER") > -1)
							{
								storageErrors++;
								throw new LoggerStorageError(FLastLine);
							}
							return '*';
						case '$':
							// A vehicle line needs a tally because vehicle times are offsets from
							// the tally time.
							if (m_Tally == null)
								throw new Exception("A tally does not precede this vehicle record: " + FLastLine);
							m_LastVehicle = convertVehicleRec(FLastLine,usesCRPFiles);
							forwarder.forwardVeh(m_LastVehicle);
							return '$';
						case '.':
							// A '.' tally marks the file as version 3, which changes how later '$'
							// lines are parsed and how '%' lines are handled.
							versionFormat=3;
							try
							{
								m_Tally = new CulwayRawTallyRecV3(FLastLine,0,0);
								m_Tally.setLocId(locid);
							}
							catch (Exception ex)
							{
								// When parsing fails, m_Tally still holds the previous tally;
								// addOneHour and clearTallies are called on it before the failure
								// is rethrown as a BadTallyRecordException.
								m_Tally.addOneHour();
								m_Tally.clearTallies();
								if (ex instanceof BadTallyRecordException)
								{
									throw ex;
								}
								else
									throw new BadTallyRecordException(FLastLine);
							}
							forwarder.forwardTally(m_Tally);
							return '{';
						case '{':
							try
							{
								m_Tally = new CulwayRawTallyRec(FLastLine);
								m_Tally.setVehClassCount(1, m_Tally.getClass1());
								m_Tally.setVehClassCount(13, m_Tally.getClass13());
								m_Tally.setLocId(locid);
							}
							catch (Exception ex)
							{
								m_Tally.addOneHour();
								m_Tally.clearTallies();
								if (ex instanceof BadTallyRecordException)
								{
									throw ex;
								}
								else
									throw new BadTallyRecordException(FLastLine);
							}
							// DDL and storage counters gathered since the previous tally are
							// attached to this tally and then restarted.
							m_Tally.setDDLInfo(ddlCount, cvClassErrors, cvWeightErrors, carErrors, storageErrors);
							ddlCount = 0;
							cvClassErrors = 0;
							cvWeightErrors = 0;
							carErrors = 0;
							storageErrors = 0;
							forwarder.forwardTally(m_Tally);
							return '{';
						case '"':
							CRDCommentRec res = new CRDCommentRec(FLastLine);
							forwarder.forwardComment(res);
							if (res.isVersionLine())
							{
								// A version line opens an empty tally one hour before the logger
								// time; since vehicle times add an hour back, a vehicle with
								// LoggerTime x before the first real tally lands at logger time
								// plus x.
								m_Tally = new CulwayRawTallyRec();
								m_Tally.setTime(new Date(res.getLoggerTime().getTime()-TimeUtils.MSEC_IN_HOUR));
							}
							return '"';
						case '%':
							if (versionFormat==4)
							{
								// readDDL consumes the DDL's extra lines from the reader, so the
								// next call starts after the message line.
								CulwayDDLRec ddl = readDDL(reader);
								ddlInterpreter.set(ddl);
								
								addDDLToCurrentTally(ddl,ddlInterpreter);
								if (ddl.noError)
								{
									// An error-free DDL carries an ordinary vehicle record in its
									// message line.
									m_LastVehicle = convertVehicleRec(ddl.message,usesCRPFiles);
									debugDDLForGlenn("DDL_OK",m_LastVehicle.vehicle.getTime(),m_LastVehicle.vehicle.numberOfAxles()+", "+m_LastVehicle.vehicle.getMass()+", "+m_LastVehicle.vehicle.getSpeed()+", "+m_LastVehicle.vehicle.wheelBase()+",");
									
									forwarder.forwardVeh(m_LastVehicle);
								}
								else
								{
									if (ddlInterpreter.isCommercial())
									{
										if (rescue_DDL_CVs)
										{
											// Rescued vehicles get the location id and add to
											// ddlRescueCount; the two rescue flags are checked
											// separately for commercial and other vehicles.
											m_LastVehicle = new VehiclePlusRaw(ddlInterpreter.rescueVehicle(2.6,1));

											m_LastVehicle.vehicle.setLocId(locid);
											
											ddlRescueCount++;
											forwarder.forwardVeh(m_LastVehicle);

											debugDDLForGlenn("DDL_CV",m_LastVehicle.vehicle.getTime(),m_LastVehicle.vehicle.numberOfAxles()+", "+m_LastVehicle.vehicle.getMass()+", "+m_LastVehicle.vehicle.getSpeed()+", "+m_LastVehicle.vehicle.wheelBase()+","+ddl.message);
										}
										else
										{
											debugDDLForGlenn("DDL_CV",ddl.time,ddl.message);
										}
									}
									else
									{
										if (ddlInterpreter.isUnknownAndNotCommercial())
										{
											// This rescue vehicle is neither forwarded nor
											// counted, but it becomes m_LastVehicle, so a
											// following strain dump attaches to it.
											m_LastVehicle = new VehiclePlusRaw(ddlInterpreter.rescueVehicle(2.6,1));

											debugDDLForGlenn("DDL_UNKNOWN",m_LastVehicle.vehicle.getTime(),m_LastVehicle.vehicle.numberOfAxles()+", "+m_LastVehicle.vehicle.getMass()+", "+m_LastVehicle.vehicle.getSpeed()+", "+m_LastVehicle.vehicle.wheelBase()+","+ddl.message);
										}
										else if (rescue_DDL_Cars)
										{
											m_LastVehicle = new VehiclePlusRaw(ddlInterpreter.rescueVehicle(2.6,1));

											m_LastVehicle.vehicle.setLocId(locid);
											ddlRescueCount++;
											forwarder.forwardVeh(m_LastVehicle);
											debugDDLForGlenn("DDL_CAR",m_LastVehicle.vehicle.getTime(),m_LastVehicle.vehicle.numberOfAxles()+", "+m_LastVehicle.vehicle.getMass()+", "+m_LastVehicle.vehicle.getSpeed()+", "+m_LastVehicle.vehicle.wheelBase()+","+ddl.message);
										}
										else
										{
											debugDDLForGlenn("DDL_CAR",ddl.time,ddl.message);
										}
									}
								}
								forwarder.forwardDDL(ddl);
								return '%';
							}
							else
							{
								// Version 3: counted and logged totals, followed by a tally line
								int posA = 6;
								// The counted total runs from index 6 to the next space after
								// index 7 and the logged total is the rest of the line. If those
								// read 1200 and 1150 and the previous totals were 1000 and 980,
								// the tally gets 200 counted and 170 logged.
								int posB = FLastLine.indexOf(' ', posA+1);
								int NEW_V3_TOTAL_COUNTED = Integer.parseInt(FLastLine.substring(posA, posB));
								int NEW_V3_TOTAL_LOGGED = Integer.parseInt(FLastLine.substring(posB + 1));
								// The tally that goes with these totals is the following line.
								FLastLine =reader.readLine();
								if (FLastLine == null)
								{
									return EOL_MARKER;
								}
	
								try
								{
									m_Tally = new CulwayRawTallyRecV3(FLastLine, NEW_V3_TOTAL_COUNTED - V3_TOTAL_COUNTED, NEW_V3_TOTAL_LOGGED - V3_TOTAL_LOGGED);
	
									m_Tally.setVehClassCount(1, m_Tally.getClass1());
									
									m_Tally.setLocId(locid);
								}
								catch (Exception ex)
								{
									m_Tally.addOneHour();
									m_Tally.clearTallies();
									if (ex instanceof BadTallyRecordException)
									{
										throw ex;
									}
									else
										throw new BadTallyRecordException(FLastLine);
								}
								forwarder.forwardTally(m_Tally);
	
	
								// Totals are kept only after a successful tally, so a failed
								// tally's difference carries into the next one.
								V3_TOTAL_COUNTED = NEW_V3_TOTAL_COUNTED;
								V3_TOTAL_LOGGED = NEW_V3_TOTAL_LOGGED;
	
								return '%';
							}
						case '!':
							// strain dump of the previous vehicle
							
							SLCStrainDumpRec currentstraindump =new SLCStrainDumpRec(m_LastVehicle.vehicle);
							// All consecutive '!' lines are gathered into one dump, and unreadable
							// lines are skipped. The line after the dump is kept and handled by
							// the next call. The break lets the method return EOL_MARKER.
							while (FLastLine != null && FLastLine.length() > 0 && FLastLine.charAt(0)=='!')
							{
								try
								{
									currentstraindump.addRec(FLastLine);
								}
								catch(Exception ex)
								{
								}
	
								FLastLine = reader.readLine();
							}
							pendingLine = FLastLine;
							forwarder.forwardStrainDump(currentstraindump);
							break;
							
					}
				}
			}
			catch (SQLException ex)
			{
				throw ex;
			}
			catch (VehicleIOException iex)
			{
				// Vehicle read errors are forwarded and the line is reported as EOL_MARKER.
				forwarder.forwardError(iex);
			}
			catch (WimnetException wex)
			{
				throw wex;
			}
			catch (Exception ex)
			{
				// Other failures are forwarded, a failure while forwarding is dropped, and the
				// line's first character is returned so the caller sees its type.
				try
				{
					forwarder.forwardError(ex);
				}
				catch (Exception ex1)
				{
					
				}
				return FLastLine.charAt(0);
			}
				
		}
		return EOL_MARKER;
	}

	private CulwayDDLRec readDDL(NextLineProducer reader) throws Exception
	{
		// header line, optional S1 and S2 time lines, optional line 4,
		// quiescent line, one strain line per S2, then the message line
		CulwayDDLRec rec=new CulwayDDLRec();
		rec.addHeaderLine(FLastLine);
		if (rec.S1>0)
			rec.addS1Times(reader.readLine());
		if (rec.S2>0)
			rec.addS2Times(reader.readLine());
		String nextLine = reader.readLine();
		// The optional fourth line is recognised only by a leading comma.
		if (nextLine.charAt(0)==',')
		{
			rec.addLine4(nextLine);
			rec.addQuiescent(reader.readLine());
		}
		else
			rec.addQuiescent(nextLine);
		// S1 and S2 come from the header line and decide how many further lines this record takes.
		for (int i=0;i<rec.S2;i++)
		{
			rec.addStrainLine(reader.readLine(),i);
		}
		nextLine = reader.readLine();
		rec.addMessage(nextLine);
		return rec;
	}
	private DDLInterpreter ddlInterpreter;
	
	private int cvWeightErrors = 0;
	private int cvClassErrors = 0;
	private int carErrors = 0;
	private int ddlCount = 0;
	private int ddlRescueCount = 0;
	private int storageErrors = 0;
	
	/**
	 * Each DDL counts once; error DDLs add to the car counter only when neither commercial nor
	 * unknown, and a commercial one can add to both the weight and the class counters.
	 */
	private void addDDLToCurrentTally(CulwayDDLRec ddl, DDLInterpreter ddli)
	{
		ddlCount++;
		if (ddl.noError)
		{
			return;
		}

		if (!ddli.isCommercial())
		{
			if (!ddli.isUnknownAndNotCommercial())
			{
				carErrors++;
			}
			return;
		}

		if (ddl.weightError())
		{
			cvWeightErrors++;
		}
		if (ddl.classError())
		{
			cvClassErrors++;
		}
	}
	private CRPFile currentCRPFile=null;
	private long nextCRPFileTime = Long.MAX_VALUE;
	private List<ImageObjectInfo> crpFiles=null;
	/**
	 * Only swaps calibration once the vehicle time reaches nextCRPFileTime; with no CRP files
	 * loaded that stays Long.MAX_VALUE, so nothing happens.
	 */
	private void checkLoadCRP(long startTime) throws Exception
	{
		if (startTime >= nextCRPFileTime)
		{
			CRPCALUtils crputils = new CRPCALUtils();
			currentCRPFile = crputils.getEffectiveFile(startTime,getSite().getId(),crpFiles);
			currentCRPFile.getCalfactors().assertReasonable();
			getCalibration().putAll(currentCRPFile.getCalfactors());
			nextCRPFileTime = crputils.getNextTime(currentCRPFile.getEffective(),crpFiles);
		}
	}
	private VehiclePlusRaw convertVehicleRec(String value, boolean usesCRPFiles) throws Exception
	{
		VehiclePlusRaw rec=null;
		try
		{
			// Version 3 files, set by a '.' tally, use the V3 record layout.
			if (versionFormat==4)
				rec = new VehiclePlusRaw(new CRDVehicleRec(value));
			else
				rec = new VehiclePlusRaw(new CRDVehicleRecV3(value));
		}
		catch(Exception ex)
		{
			// A parse failure is reported through vehicleIOCorruptRecordException; null comes back
			// only if that call returns.
			ThrowWimnetException.vehicleIOCorruptRecordException(ex,value);
			return null;
		}
		if (usesCRPFiles)
			checkLoadCRP(m_Tally.getTime()+TimeUtils.MSEC_IN_HOUR+rec.raw.LoggerTime);
		try
		{
			// The processor reads the current calibration, so any CRP swap above must happen
			// first.
			rec.vehicle=crdproc.process(rec.raw,m_Tally);
			rec.vehicle.setLocId(locid);
			return rec;
		}
		catch(VehicleIOException e)
		{
			throw e;
		}
		catch(Exception ex)
		{
			ThrowWimnetException.vehicleIOCorruptRecordException(ex,value);
			return null;
		}
	}
	public CulwayCalibrationFactors getCalibration()
	{
		return crdproc.getFactors();
	}

	/** 
	 * Reads the vehicle and tally records of a file.
	 * @param filename the file to read
	 * @param callback optional; receives each error and returns whether to
	 * continue (true) or stop (false) loading the file
	 * @return the records read
	 */
	public static CRDFileData read(String filename, Predicate<Object> callback) throws Exception
	{
		CRDFileData result=new CRDFileData();
		
		LineNumberReader crdfile=new LineNumberReader(new FileReader(filename));
		try
		{
			// Unlike doProduce, this parse keeps no per-file counters and forwards nothing; each
			// line stands alone except for the last tally time.
			for(String line=crdfile.readLine();line!=null;line=crdfile.readLine())
			{
				try
				{
				addLine(line,result);
				}
				catch(Exception ex)
				{
					// Without a callback, bad lines are skipped silently; a callback returning
					// false stops reading with the records gathered so far.
					if (callback!=null)
					{
						boolean shouldContinue=callback.test(ex);
						if (!shouldContinue)
							return result;
					}
				}
			}
			return result;
		}
		finally 
		{
			crdfile.close();
		}
	}
	private static void addLine(String line,CRDFileData result) throws Exception
	{
		// Empty lines and any type other than '$', '{' or '.' are ignored.
		if (line.length()==0)
		{
		}
		else if (line.charAt(0)=='$')
			result.addVeh(line);
		else if (line.charAt(0)=='{')
			result.addTly(line);
		else if (line.charAt(0)=='.')
			result.addTly3(line);
	}
	public static CRDFileData load(List<String> lines, Predicate<Object> callback)
	{
		CRDFileData result=new CRDFileData();
		for(String line:lines)
		{
			if (line!=null)
			{
				try
				{
					addLine(line,result);
				}
				catch(Exception ex)
				{
					if (callback!=null)
					{
						boolean shouldContinue=callback.test(ex);
						if (!shouldContinue)
							return result;
					}
				}
			}
		}
		return result;
	}
	public static class CRDFileData
	{
		/**
		 * Starts at 0 and is incremented before use, so the first tally gets rawFileOrderID 1.
		 */
		private int currentTallyIndex=0;
		// vehicle records with their absolute times
		public final List<CRDVehicleRec> vehicles=new ArrayList<>();
		// tally records in file order
		public final List<CulwayRawTallyRec> tallies=new ArrayList<>();
		private long lastTallyTime=0;
		private boolean v3=false;
		public CRDVehicleRec getVehicleRec(long absoluteTime)
		{
			// Linear search; when several records share a time, the first in file order is
			// returned.
			for (CRDVehicleRec s:vehicles)
			{
				if (s.absoluteTime==absoluteTime)
					return s;
			}
			return null;
		}
		private void addTly(String line) throws Exception
		{
			currentTallyIndex++;
			CulwayRawTallyRec tallyrec=new CulwayRawTallyRec(line);
			tallies.add(tallyrec);
			tallyrec.rawFileOrderID=currentTallyIndex;
			lastTallyTime=tallyrec.getTime();
		}
		private void addTly3(String line) throws Exception
		{
			// After the first '.' tally, every later vehicle line is parsed in the V3 layout.
			v3=true;
			currentTallyIndex++;
			CulwayRawTallyRec tallyrec=new CulwayRawTallyRecV3(line,0,0);			
			tallies.add(tallyrec);
			tallyrec.rawFileOrderID=currentTallyIndex;
			lastTallyTime=tallyrec.getTime();
		}
		private void addVeh(String line) throws Exception
		{
			CRDVehicleRec vehrec=v3?new CRDVehicleRecV3(line):new CRDVehicleRec(line);
			// Same timing rule as convertVehicleRec; vehicles before any tally are offset from
			// time 0.
			vehrec.absoluteTime=lastTallyTime+TimeUtils.MSEC_IN_HOUR+vehrec.LoggerTime;
			vehicles.add(vehrec);
		}
	}

	private static void debugDDLForGlenn(String recordType, long time,String value)
	{
	}

	@Override
	public TrafficMonitoringStation createStation(File file) throws Exception
	{
		// The whole comment header is read, and the station comes from its first station-code
		// comment; null if it has none.
		List<CRDCommentRec> comments=readComments(file.getAbsolutePath());
		for(CRDCommentRec res:comments)
		{
			if (res.isStationCodeLine())
				return res.toStation();
		}
		return null;
	}


	private static List<CRDCommentRec> readComments(String filename) throws Exception
	{
		ArrayList<CRDCommentRec> result=new ArrayList<>();
		LineNumberReader reader=new LineNumberReader(new FileReader(filename));
		try
		{
			int countLines=0;
			for (;reader.ready();)
			{
				String line = reader.readLine();
				// Empty lines are counted but otherwise ignored.
				countLines++;
				if (line!=null && line.length()>0)
				{
					if (line.charAt(0)=='"')
					{
						CRDCommentRec cr=new CRDCommentRec(line);
						result.add(cr);
						continue;
					}
					// Comment lines keep the scan going; the first non-empty non-comment line ends
					// it unless it is among the first two lines read.
					if (countLines>2) // stop at the first non-comment line after the first two lines
						return result;
				}
			}
			return result;
		}
		finally 
		{
			reader.close();
		}
	}
	
	@Override
	public String[] getTabularMetaDataHeader(String language)
	{
		return new String[]
			{"Station ID"
			,"Date"
			,"Description"
			,"SE"
			,"IL"
			,"LD"
			,"Version"
			};
	}
	@Override
	public MetaDataFieldList getTabularMetaData(TabularMetaDataSession httpSession) throws Exception
	{
		return toTabularMetaData(httpSession,true,multiComStationFieldOption);
	}
	public static final MetaDataFieldList toTabularMetaData(TabularMetaDataSession session,boolean useCommentsInFile,String mcSFO) throws Exception
	{
		String fileName=session.getCurrentFile().getName();
		MetaDataFieldList result=null;
		// Names longer than 20 characters are parsed as MultiCom names using the 'M' switch
		// option; shorter names give the station from the first three characters.
		if (fileName.length()>20) // station ID is taken from the MultiCom filename
		{
			MulticomFilenameIdentifier.MulticomFilename mfi=MulticomFilenameIdentifier.newFilename(fileName, mcSFO);
			// The header has seven columns, so six non-key fields follow the station ID.
			result=new MetaDataFieldList(mfi.getStationID(),1,session.getTabularMetaDataHeader().length-1);
			result.setDateField(mfi.dateTime.getTimeInMillis());
		}
		else
		{
			result=new MetaDataFieldList(fileName.substring(0,3),1,session.getTabularMetaDataHeader().length-1); // station code and date from the filename
			// Characters 3 to 6 are month and day, and the current year is assumed; "ABC0315.CRD"
			// gives station "ABC" and March 15 of this year.
			String datePart=TimeUtils.currentYear()+fileName.substring(3,7);
			Date d=TimeUtils.simpleDateFormat("yyyyMMdd").parse(datePart);
			result.setDateField(d);
		}
		// Columns 2 and 6 match the "Description" and "Version" header entries.
		result.getKeyFields().set(MetaDataKeyFieldEnum.description,2);
		result.getKeyFields().set(MetaDataKeyFieldEnum.firmwareVn,6);
		
		if (useCommentsInFile)
		{
			List<CRDCommentRec> comments=readComments(session.getCurrentFile().getAbsolutePath());
			for(CRDCommentRec cr:comments)
			{
				if (cr.isStationCodeLine())
				{
					CRDCommentRec.StationCodeLine scl=cr.toStationCodeLine();
					result.set(MetaDataKeyFieldEnum.description,scl.description);
					// Columns 3, 4 and 5 are the SE, IL and LD header entries.
					result.setField(3, scl.cf.getSensitivity());
					result.setField(4, scl.cf.getInfluenceLength());
					result.setField(5, scl.LD);
				}
				else if (cr.isVersionLine())
				{
					CRDCommentRec.VersionLine vl=cr.toVersionLine();
					// A version comment's logger time replaces the date taken from the filename.
					result.setDateField(cr.getLoggerTime());
					
					result.set(MetaDataKeyFieldEnum.firmwareVn, vl.version);
					
				}
			}
		}
		return result;

	}
	
}
