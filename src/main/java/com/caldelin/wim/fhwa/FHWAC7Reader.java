/*
 * Reads TMG weight (W) card files, optionally merged with the matching class (C) card file, into
 * vehicle and tally objects. doProduce finds the companion files and copies them into a "merge"
 * folder. interlaceWC then reads each file with its own FHWAC4Reader into temporary vehicle and
 * tally databases, merges them in order through DayDBFileMerge, and writes the combined cards to
 * one text file. The inherited doProduce parses that file, which is deleted afterwards. With the
 * "c" switch off, the input file is parsed directly.
 */
package com.caldelin.wim.fhwa;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetObject;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.dao.BasicIMDConsumer;
import com.wellalin.traffic.dao.DayDBFile;
import com.wellalin.traffic.dao.DayTallyFile;
import com.wellalin.traffic.dao.DayVehicleFile;
import com.wellalin.traffic.dao.IMDTallyConsumer;
import com.wellalin.traffic.dao.IMDVehicleConsumer;
import com.wellalin.traffic.dao.db.DayDBFileMerge;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.VehicleConsumer;
import com.ixnovia.apputils.TreeCopy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

public class FHWAC7Reader extends FHWAC4Reader
{


	public FHWAC7Reader()
	{
		super();

		super.getInfo().dataTypes.setWIMStandardProperties(false);
		super.getInfo().key = "fhwac7";
		super.getInfo().description = "TMG W-C record";


		// Field initializers run before this body, so the switch is registered with the default
		// true.
		DecoderConfigurationSwitch c = DecoderConfigurationSwitch.createAsBoolean("c", usesClassCard);
		c.heading = "Use a Class card";
		c.description = "If true, the decoder will look for a matching class card file to use as tallies";
		super.getInfo().addDecoderSwitch(c);

	}



	private boolean usesClassCard = true;



	protected final boolean usesClassCard() { return usesClassCard; }


	public void configSet(DecoderConfigurationData value)
		throws Exception
	{
		super.configSet(value);
		// The current value is passed as the fallback for the 'c' switch.
		usesClassCard = value.getSimpleBooleanSwitch('c', usesClassCard);
	}



	protected int numberOfRecordsToReadToGetTheStation()
	{
		return 200;
	}




	public void doProduce(String infile)
		throws Exception
	{
		File fileToLoad = null;

		boolean wasMerged = false;

		TMGSiteNavigator tmgStation = null;

		// Without a site the navigator stays null, and interlaceWC derives one from the files.
		if (getSite() != null) tmgStation = new TMGSiteNavigator(getSite());

		if (usesClassCard())
		{
			// mergeW_C returns a temporary merged file, so wasMerged makes the finally block
			// delete it; the original input is never deleted.
			fileToLoad = mergeW_C(infile, tmgStation);
			wasMerged = true;
		}
		else
		{
			fileToLoad = new File(infile);
		}

		try
		{
			super.doProduce(fileToLoad.getAbsolutePath(), isNewFormat(), tmgStation, true, -1, true);

		}
		finally
		{
			if (wasMerged) fileToLoad.delete();
		}

	}


	/**
	 * Does NOT combine with CLS. Leave this to the client.
	 */
    public List<FHWACardRecord> load(File fileToLoad)
		throws Exception
	{
		ArrayList<FHWACardRecord> result = new  ArrayList<FHWACardRecord>();
		LineNumberReader reader = new LineNumberReader(new FileReader(fileToLoad));
		try
		{
			// Null results from Next are dropped rather than added.
			while (reader.ready())
			{
				FHWACardRecord next = Next(reader, isNewFormat());
				if (next != null) result.add(next);
			}
		}
		finally
		{
			reader.close();
		}
    	return result;

    }



	/**
	 * Does NOT combine with CLS. Leave this to the client.
	 */
    public TMGSiteNavigator load(File fileToLoad, List<WimnetObject> records)
		throws Exception
	{
		// Adds 64 station records, one for each direction 1 to 8 paired with each lane 1 to 8, so
		// the navigator has an entry for every such pair without a real site.
		TMGSiteNavigator tmgStation = new TMGSiteNavigator();
		for (int dir=1; dir < 9; dir++)
			for (int lane=1; lane < 9; lane++)
			{
				StationRecord sr = new StationRecord(true);
				sr.setDirection_of_Travel_Code(dir);
				sr.setLane_of_Travel(lane);
				tmgStation.addStation(sr);
			}

		List<WimnetObject> recs = super.doProduce(fileToLoad.getAbsolutePath(), isNewFormat(), tmgStation, true, -1, false);

		// Records are appended to the caller's list, and the navigator is returned alongside them.
		records.addAll(recs);
		return tmgStation;
    }


	private File mergeW_C(String infile, TMGSiteNavigator tmgStation)
		throws Exception
	{
		File wgtFile = findWGT(infile);

		File clsFile = findCLS(infile);

		// The copies go into a "merge" folder beside the class file, so the source files are not
		// touched. The copies are deleted after interlacing, and the merged file stays there for
		// the caller.
		File tempDir = new File(clsFile.getParentFile(), "merge");

		tempDir.mkdirs();

		File newWGTFile = new File(tempDir, wgtFile.getName());

		TreeCopy.copyFile(wgtFile, newWGTFile);

		File newCLSFile = new File(tempDir, clsFile.getName());

		TreeCopy.copyFile(clsFile, newCLSFile);

		File resultFile = null;

		WimnetProgressMeter meter = WimnetWebHelper.getWimnetService().newProgressMeter(this, null);

		try
		{
			meter.action("merging", wgtFile.getName());
			resultFile = interlaceWC(newWGTFile.getAbsolutePath(), newCLSFile.getAbsolutePath(), tmgStation, true, false, tempDir, meter);
		}
		finally
		{
			// completed runs even if interlacing throws.
			meter.completed();
		}

		newWGTFile.delete();

		newCLSFile.delete();

		return resultFile;
	}



	private File findWGT(String infile)
		throws Exception
	{
		// Example: for "d/S01.CLS" this first tries "d/S01.WGT", "d/S01.wgt" and "d/S01.7", then
		// "d/W01.CLS" and "d/701.CLS" with the name's first character replaced. If none exists,
		// the exception names the last candidate tried.
		File result = findFileWithExtension(infile, new String[] {"WGT", "wgt", "7"});
		if (result != null) return result;
		File inF = new File(infile);
		result = new File(inF.getParentFile(), "W" + inF.getName().substring(1));
		if (result.exists()) return result;
		result = new File(inF.getParentFile(), "7" + inF.getName().substring(1));
		if (result.exists()) return result;
		throw new FileNotFoundException(result.getAbsolutePath());
	}

	
	
	protected File findCLS(String infile)
		throws Exception
	{
		// Same search as findWGT with class-file extensions, then the name with its first
		// character replaced by "C".
		File result = findFileWithExtension(infile, new String[] {"CLA", "CLS", "cla", "cls"});
		if (result != null) return result;
		File inF = new File(infile);
		result = new File(inF.getParentFile(), "C" + inF.getName().substring(1));
		if (result.exists()) return result;
		throw new FileNotFoundException(result.getAbsolutePath());
	}

	
	
	private File findFileWithExtension(String infile, String[] matchExtensions)
	{
		// startPath keeps the final dot, so "a/b.x" becomes "a/b." before each extension is
		// appended. With no dot, lastIndexOf gives -1 and startPath is empty, so only the bare
		// extensions are tried.
		int extension = infile.lastIndexOf('.');
		String startPath = infile.substring(0, extension+1);
		for (int i=0; i < matchExtensions.length; i++)
		{
			File result = new File(startPath + matchExtensions[i]);
			if (result.exists()) return result;
		}
		return null;
	}


	protected FHWAC4Reader createWGTReader()
	{
		FHWAC4Reader wgtReader = null;

		// New-format files get a FHWAC4Reader; older ones get an OldFHWAReader.
		if (isNewFormat().isNewVersion())
		{
			wgtReader = new FHWAC4Reader();

			wgtReader.addFakeMSecsToVBV = addFakeMSecsToVBV;
		}
		else
		{
			wgtReader = new OldFHWAReader();
		}

		return wgtReader;
	}

	protected FHWAC4Reader createCLSReader()
	{
		return new FHWAC4Reader();
	}

	public File interlaceWC(String wgtFile, String claFile, boolean addFakeMSecsToVBV, boolean useNonStandardTimeField, File resultDir, WimnetProgressMeter meter)
		throws Exception
	{
		// A null navigator makes the station be derived from the files.
		return interlaceWC(wgtFile, claFile, null, addFakeMSecsToVBV, useNonStandardTimeField, resultDir, meter);
	}

	
	private File interlaceWC(String wgtFile, String claFile, TMGSiteNavigator tmgStation, boolean addFakeMSecsToVBV, boolean useNonStandardTimeField, File resultDir, WimnetProgressMeter meter)
		throws Exception
	{

		resultDir.mkdirs();

		FHWAC4Reader[] readers = new FHWAC4Reader[2];

		readers[0] = createWGTReader();
		// Overrides the flag copied in createWGTReader with this call's argument.
		if (isNewFormat().isNewVersion()) readers[0].addFakeMSecsToVBV = addFakeMSecsToVBV;
		readers[1] = createCLSReader();

		if (tmgStation == null)
		{
			try
			{
				// The class file is tried first. A null result or an exception falls back to the
				// weight file, and if that also yields nothing, throwFatalError is called.
				tmgStation = readers[1].createSite(claFile);
				if (tmgStation == null) throw new Exception();
			}
			catch (Exception ex)
			{
				// We use the weight card instead (They should match but...)
				tmgStation = readers[0].createSite(wgtFile);
			}

			if (tmgStation == null)
			{
				throwFatalError(0, new File(claFile), "There is not enough data to determine the station record");
			}

		}


		// One timestamp names the vehicle, tally and merged files, so the three belong together in
		// resultDir.
		long time = System.currentTimeMillis();


		BasicIMDConsumer[] files = new BasicIMDConsumer[2];
		files[0] = new IMDVehicleConsumer();
		File dbvehfilename = new File(resultDir.getAbsolutePath(), time + ".veh");
		files[0].setAddress(dbvehfilename);
		files[0].init(null);

		files[1] = new IMDTallyConsumer();
		File dbclsfilename = new File(resultDir.getAbsolutePath(), time + ".tly");
		files[1].setAddress(dbclsfilename);
		files[1].init(null);

		try
		{
			try
			{
				readers[0].readAll(wgtFile, tmgStation, files[0]);

				readers[1].readAll(claFile, tmgStation, files[1]);
			}
			finally
			{
				// Both consumers are closed, even when a read fails, before their files are
				// reopened below as DayDBFile inputs.
				files[0].close();
				files[1].close();
			}

			DayDBFile[] dbfiles = new DayDBFile[2];
			dbfiles[0] = new DayVehicleFile(dbvehfilename.getAbsolutePath(), true);
			dbfiles[1] = new DayTallyFile(dbclsfilename.getAbsolutePath(), true);

			DayDBFileMerge dbmerge = new DayDBFileMerge(dbfiles);

			File mergeFile = new File(resultDir.getAbsolutePath(), time + ".txt");

			VehicleConsumer consumer = new Card_C_W_MergeWriter(mergeFile, useNonStandardTimeField, tmgStation);

			// The writer is joined before doProduce so that it receives every merged vehicle and
			// tally.
			dbmerge.join(consumer);

			dbmerge.doProduce(null);

			dbmerge.close();

			dbfiles[0].close();
			dbfiles[1].close();

			return mergeFile;

		}
		finally
		{
			// The intermediate .veh and .tly files are removed whether or not the merge succeeds;
			// only the .txt file remains.
			dbvehfilename.delete();
			dbclsfilename.delete();
		}

	}


	/**
	 * Writes each merged vehicle as a W line and each merged tally as a C line into one file, in
	 * the order the merge delivers them.
	 */
	public static class Card_C_W_MergeWriter extends VehicleConsumer
	{

		private FHWAC4Formatter cardFormatter = new FHWAC4Formatter();
		private boolean useNonStandardTimeField;

		private TMGSiteNavigator tmgStation;
		
		public Card_C_W_MergeWriter(File f, boolean useNonStandardTimeField, TrafficMonitoringStation station)
			throws Exception
		{
			this(f, useNonStandardTimeField, new TMGSiteNavigator(station));
		}
		
		public Card_C_W_MergeWriter(File f, boolean useNonStandardTimeField, TMGSiteNavigator station)
			throws Exception
		{
			super(5, true);

			tmgStation = station;

			super.setAddress(f);
			cardFormatter = new FHWAC4Formatter(station);
			this.useNonStandardTimeField = useNonStandardTimeField;
			// init runs in the constructor after setAddress, so the writer can receive objects as
			// soon as it is built.
			super.init(null);
		}


		public boolean doFilter(Vehicle veh)
			throws Exception
		{
			FHWAC7Rec rec = new FHWAC7Rec();
			rec.fromVehicle(veh);
			tmgStation.assignStationCodes(rec, false);
			super.println(cardFormatter.formatC7_2001(rec, useNonStandardTimeField));
			return true;
		}

		
		public boolean doFilter(WimnetTally tly)
			throws Exception
		{
			FHWAC4Rec  rec = new FHWAC4Rec();
			rec.fromTally(tly);
			tmgStation.assignStationCodes(rec, false);

			// Unlike FHWAC4Writer, this takes the number of classes written from the record
			// itself.
			super.println(cardFormatter.formatC4_New(rec, rec.numberOfClasses()));

			return true;
		}

	}


}
