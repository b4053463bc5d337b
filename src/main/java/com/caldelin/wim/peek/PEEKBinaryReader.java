/*
 * Decodes Peek ADR 3000 count files, either in a binary summary layout or in a fixed-column text
 * (PRN) layout, into hourly traffic tallies. A PeekFile is loaded first: its header is parsed into
 * a TDPDailyDataFileHeader, and each time interval becomes a PEEKBinaryBlock that holds, for each
 * study, a three-dimensional cube of counts indexed by the header's dimension definitions (for
 * example lane, class, length or speed). convertFileToTallies then walks the blocks in file order
 * and groups them by hour start. It slices each cube per lane into vehicle, class, length and
 * speed tallies, or into axle counts that are later converted with an axle correction factor. An
 * optional header interpreter, built from the decoder configuration in configSet, adjusts lane
 * layout, channel IDs, station ID and metadata, and defaults are used when it is absent.
 */
package com.caldelin.wim.peek;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.qa.EnumQCErrorLevel;
import com.ixnovia.io.ByteUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class PEEKBinaryReader extends TrafficFileDecoder implements TrafficFileDecoder.IsTreatable {
	/**
	 * Multiplier applied to the lane slice count in the axle-correction path of toTally, where the
	 * main tally receives counts times this value as axles.
	 */
	private int AXLE_PAIR = 2;
		
	/**
	 * Holds the leading fields parsed from one PRN body line: two cube indexes, a location
	 * character, and the hour and minute that end the interval.
	 */
	private final static class LineIndexing {
		public int dim3, dim2;
		public char locationInfo;
		public int hour,minute;
		
	}
	
	/**
	 * Stays null until configSet runs, and also when the configured header type cannot be
	 * resolved. Every method that uses it checks for null and falls back to default channel IDs,
	 * the raw station ID, no coordinates or an error metadata row.
	 */
	private PeekHeaderReader HeaderInterpreter;
	
	/**
	 * Per-study data for one block. The cube is indexed [dim2][dim1][dim0], matching the header's
	 * three dimensions in reverse order, and each dimension with zero fields is sized 1 so that
	 * slicing still finds one cell.
	 */
	private static class PEEKBinaryBlockStudy {
		
		// Dimensioning of block
		public int[][][] cube;
		public LineIndexing[][] indexes;
		private int blockNumber;
		private BlockTimeStamp timeStamp;
		private final int[] dataNumberOfFields = new int[3];
		/**
		 * Number of blocks per hour taken from the header; a value above 1 makes each block a
		 * sub-period of its hour.
		 */
		private int periodsPerHour=0;
		private int subPeriod;
		
	}
	
	/**
	 * One time interval of the file. It holds one PEEKBinaryBlockStudy per study, and all of them
	 * are sized from the header when the block is built.
	 */
	public static class PEEKBinaryBlock {
		private final PEEKBinaryBlockStudy[] studys;		
		public int unknownInTrafficBlock;
		
		/**
		 * The block argument is the block's position in the file and sets the default end time.
		 * With 4 periods per hour, block 6 gets sub-period 6%4+1 = 3 and an end of 6/4 = 1:00.
		 * periodsPerHour must be nonzero, or the division throws ArithmeticException. The binary
		 * and PRN loaders later overwrite the end time from the file.
		 */
		public PEEKBinaryBlock(TDPDailyDataFileHeader header, int block) {
			
			studys=new PEEKBinaryBlockStudy[header.getNumberOfStudies()];
			
			for (int idx=0; idx<header.getNumberOfStudies(); idx++) {
			
				studys[idx]=new PEEKBinaryBlockStudy();
				studys[idx].blockNumber=block;
				studys[idx].periodsPerHour=header.getPeriodsPerHour();
				studys[idx].timeStamp=new BlockTimeStamp(header.mainIntervalMinutes);
				if (studys[idx].periodsPerHour>1) {
					studys[idx].subPeriod=(block%studys[idx].periodsPerHour)+1;
				}
		
				studys[idx].timeStamp.setEnd(studys[idx].blockNumber/studys[idx].periodsPerHour, 0);
				

				// Init cube
				for (int dim=0; dim<3; dim++) {
					studys[idx].dataNumberOfFields[dim]=header.getStudyDef(idx).getNumberOfFields(dim);
				}
				
				// A study with fields {3,0,2} for dims 0,1,2 gets a cube of [2][1][3], because the
				// zero-sized dim 1 is stored as a single slot.
				this.studys[idx].cube=new int[studys[idx].dataNumberOfFields[2]>0 ? studys[idx].dataNumberOfFields[2] : 1][studys[idx].dataNumberOfFields[1]>0 ? studys[idx].dataNumberOfFields[1] : 1][studys[idx].dataNumberOfFields[0]>0 ?  studys[idx].dataNumberOfFields[0] : 1];
				this.studys[idx].indexes=new LineIndexing[studys[idx].dataNumberOfFields[2]>0 ? studys[idx].dataNumberOfFields[2] : 1][studys[idx].dataNumberOfFields[1]>0 ? studys[idx].dataNumberOfFields[1] : 1];
			}
		}
		
		public BlockTimeStamp getTimeStamp(int study) { return this.studys[study].timeStamp;  }
		
		/**
		 * Adds the header start date, the start hour of this study's period and whole days in
		 * milliseconds. Only the hour of the start is used, so blocks inside the same hour give
		 * the same value, which lets callers group sub-periods into one hourly record.
		 */
		public long getHourStartTime(TDPDailyDataFileHeader header, int daysToAdd, int study) {
			return header.getStartDate()+this.studys[study].timeStamp.getPeriodStartHourMSecs()+(daysToAdd*TimeUtils.MSEC_IN_DAY);
		}
		
		public int getSubPeriod(int study) {
			return this.studys[study].subPeriod;
		}
		
		/**
		 * Get a value or sub-summary in the 3-dim cube
		 * @param dimension1 1st dimension limiter; -1=no limiter, 0=1st dimenionslimiter, 1=2nd dimensions limiter, 2=3rd dimension limiter
		 * @param dimension1Index 
		 * @param dimension2 2nd dimension
		 * @param dimension2Index
		 * @return sum or value of a block of values found in the 3-dim cube
		 */
		public int getRow(int dimension1, int dimension1Index, int dimension2, int dimension2Index, int studyID) {
			int result=0;
			
			int[] lwr1=getLowerBoundsForSlicing(dimension1, dimension1Index);
			int[] upr1=getUpperBoundsForSlicing(dimension1, dimension1Index, studyID);
			
			int[] lwr2=getLowerBoundsForSlicing(dimension2, dimension2Index);
			int[] upr2=getUpperBoundsForSlicing(dimension2, dimension2Index, studyID);
			
			int[] lwr=new int[3], upr=new int[3];
			
			for (int dim=0; dim<3; dim++) {
				lwr[dim]=lwr1[dim]>lwr2[dim] ? lwr1[dim] : lwr2[dim];
				upr[dim]=upr1[dim]<upr2[dim] ? upr1[dim] : upr2[dim];
				
				// A fixed index gives equal lower and upper bounds, so the upper bound is raised
				// by one to cover that index. A dimension with zero fields has bounds 0..0 and is
				// also widened to its single stored slot.
				if (lwr[dim]==upr[dim]) {
					upr[dim]++;
				}
			}
			
			for (int dim2=lwr[2]; dim2<upr[2]; dim2++) {
				for (int dim1 = lwr[1]; dim1 < upr[1]; dim1++) {
					for (int dim0 = lwr[0]; dim0 < upr[0]; dim0++) {
						try {
							result += this.studys[studyID].cube[dim2][dim1][dim0];
						} catch (ArrayIndexOutOfBoundsException aioobe) {
							throw aioobe;
						}
					}
				}
			}
			
			return result;
		}

		/**
		 * Get a value or sub-summary in the 3-dim cube
		 * @param dimension 1st dimension limiter; -1=no limiter, 0=1st dimenionslimiter, 1=2nd dimensions limiter, 2=3rd dimension limiter
		 * @param dimensionIndex dimension index
		 * @param studyID
		 * @return sum or value of a block of values found in the 3-dim cube
		 */
		public int getSliceArea(int dimension, int dimensionIndex, int studyID) {
			int result=0;
			
			int[] lwr=getLowerBoundsForSlicing(dimension, dimensionIndex);
			int[] upr=getUpperBoundsForSlicing(dimension, dimensionIndex, studyID);
			
			for (int dim=0; dim<3; dim++) {
				if (lwr[dim]==upr[dim]) {
					upr[dim]++;
				}
			}
			
			PEEKBinaryBlockStudy study=this.studys[studyID];
			for (int dim2 = lwr[2]; dim2 < upr[2]; dim2++) {
				for (int dim1 = lwr[1]; dim1 < upr[1]; dim1++) {
					for (int dim0 = lwr[0]; dim0 < upr[0]; dim0++) {
						result += study.cube[dim2][dim1][dim0];
					}
				}
			}
			
			return result;
		}

		/**
		 * Get values for lwr dims.
		 * @param dimension
		 * @param dimensionIndex
		 * @return array of integes representing the lower end of the dimension subset
		 */
		private int[] getLowerBoundsForSlicing(int dimension, int dimensionIndex) {
			
			int[] result=new int[3];
			
			for (int dim=0; dim<3; dim++) {
				if (dim==dimension) {
					result[dim]=dimensionIndex;
				} else {
					result[dim]=0;
				}
			}
			
			return result;
		}

		/**
		 * Get values for upr dims.
		 * @param dimension
		 * @param dimensionIndex
		 * @param studyID 
		 * @return array of integes representing the upper end of the dimension subset
		 */
		private int[] getUpperBoundsForSlicing(int dimension, int dimensionIndex, int studyID) {
			
			int[] result=new int[3];
			
			for (int dim=0; dim<3; dim++) {
				if (dim==dimension) {
					result[dim]=dimensionIndex;
				} else {
					result[dim]=this.studys[studyID].dataNumberOfFields[dim];
				}
			}
			
			return result;
		}


	}
	
	
	/**
	 * Holds the start and end of one interval as hour and minute. Only the end is set from
	 * outside, and setEnd derives the start.
	 */
	public static class BlockTimeStamp {
		private int periodLengthMin=60;
		private int periodStarthour;
		private int periodStartmin;
		private int periodEndhour;
		private int periodEndmin;
		
		public BlockTimeStamp(int periodLengthMin) {
			this.periodLengthMin=periodLengthMin;
		}
		
		/**
		 * Set the end of the period; the start is derived from the period length, wrapping past midnight
		 * @param endHour
		 * @param endMin
		 */
		public void setEnd(int endHour, int endMin) {
			this.periodEndhour=endHour;
			this.periodEndmin=endMin;
			
			// Example with a 60-minute period: an end of 0:00 gives a start of -60, which wraps to
			// 1380 minutes, i.e. 23:00 of the previous day. An end of 8:15 with a 15-minute period
			// gives 8:00.
			int periodEndMinInDay=endHour*60+endMin;
			int periodStartMinInDay=periodEndMinInDay-periodLengthMin;
			if (periodStartMinInDay<0) {
				periodStartMinInDay=1440+periodStartMinInDay;
			}
			
			this.periodStarthour=periodStartMinInDay/60;
			this.periodStartmin=periodStartMinInDay%60;
		}
		
		public int getPeriodStartHour() {
			return periodStarthour;
		}
		
		public long getPeriodStartHourMSecs() {
			// Uses only the start hour, so the start minute of a sub-period does not change the
			// hour's millisecond offset.
			return TimeUtils.MSEC_IN_HOUR*periodStarthour;
		}
		
		public int getPeriodEndHour() {
			return periodEndhour;
		}
		
		public int getPeriodEndMinute() {
			return periodEndmin;
		}
		
		@Override
		public String toString() {
			return periodStarthour+":"+periodStartmin+" "+periodEndhour+":"+periodEndmin;
		}
	}
	

	/**
	 * Raw text of a PRN file: three header lines, three dimension lines, then the body lines up to
	 * the first blank or end-of-file marker.
	 */
	public static class PRNStringData {
		public String headerline1;
		public String headerline2;
		public String headerline3;
		public final String[] headerlineDIM=new String[3];
		
		public final List<String> bodyLines=new ArrayList<String>();
	}
	
	/**
	 * Turned off once a file needs axle correction; nothing in this class sets it back, so later
	 * files on the same instance skip the class-bin check.
	 */
	private boolean checkClassBins=true;
	
	/**
	 * Null until configSet runs. createHeaderInterpreter replaces null with a configuration built
	 * from an empty string, but toTallies reads it directly, so configSet must have run first.
	 */
	private DecoderConfigurationData decoderConfig=null;
	
	
	public PEEKBinaryReader() {
		super();
		super.getInfo().dataTypes.setClassVolumeStandardProperties();
		super.getInfo().key="peek_3000_tally";
		super.getInfo().description="Peek ADR 3000";
		super.getInfo().setVendor(EquipmentVendor.Peek);
		super.getInfo().device="ADR 3000";
		// The format advertised here follows BIN_or_PRN, so it matches the loader that
		// loadPeekFile and loadHeader will pick.
		if (BIN_or_PRN()) {
			super.getInfo().setFormatAsBinary();
		} else {
			super.getInfo().setFormatAsText(true);
		}
		super.getInfo().canExtractTabularMetaData=true;
		super.getInfo().hasCommentCodes=true;
		
		super.getInfo().setChannel(1,8);
	}
	
	
	/**
	 * Returns true, so this class loads the binary layout. Being protected, it can be overridden
	 * to select the PRN text path in loadPeekFile, loadHeader and the metadata methods.
	 */
	protected boolean BIN_or_PRN() {
		return true;	
	}
	
	
	@Override
	protected final void configSet(DecoderConfigurationData value) throws Exception {
		
		this.decoderConfig=value;
		// The interpreter is rebuilt on every configuration change, so header decoding always
		// follows the latest configuration.
		this.HeaderInterpreter=createHeaderInterpreter();
	}
	
	
	protected PeekHeaderReader createHeaderInterpreter() throws Exception {
		if (this.decoderConfig==null) {
			this.decoderConfig=new DecoderConfigurationData("");
		}
		
		ClientHeaderType cht=null;
		try {
			// The header type comes from the 'H' switch. If that is empty but the raw
			// configuration text contains the name of the ms type, that type is used instead.
			String headerType=decoderConfig.getEnumeratedSwitch('H', "");
			
			//Fall back to the "ms" header type when the configuration mentions it
			if (headerType.equals("") && 
					decoderConfig.getConfigurationData().contains(
					ClientHeaderType.ms.name())) {
				headerType=ClientHeaderType.ms.name();
			}
			
			// Any failure, including an unknown identifier, is swallowed here, leaving cht null so
			// that the method returns null and the default header handling applies.
			cht=ClientHeaderType.fromId(headerType);
		} catch (Throwable ex) {
		
		}
		
		if (cht!=null) {
			PeekHeaderReader result=cht.newHeaderReader();
			result.init(this.decoderConfig);
			return result;
		} else {
			return null;
		}
	}

	
	/**
	 * Correction factor put on the header when a file needs axle correction; it feeds the
	 * axle-to-vehicle conversion in convertFileToTallies.
	 */
	private double defaultACF=0.5;


	@Override
	public void doProduce(String filename) throws Exception {
		final List<HourlyTallyRecord> HOURLY_TALLIES=toTallies(new File(filename));
		// The tallies are handed on with location-ID binding, matching the location IDs set on
		// each channel tally in convertFileToTallies.
		goForward(HOURLY_TALLIES, LocationBindingMethod.LocID);
	}

	
	/**
	 * Convert the File currentRawFile to tallies 
	 * @param currentRawFile the current raw data file
	 * @throws Exception
	 */
	protected List<HourlyTallyRecord> toTallies(File currentRawFile) throws Exception {
		
		final PeekFile peekFile=loadPeekFile(currentRawFile);
		
		// The 'B' switch, off by default, turns on the check that every block's hour lies between
		// the header's start and end dates.
		boolean check=decoderConfig.getSimpleBooleanSwitch('B', false);
		if (check) {
			assertTalliesFallWithinHeader(peekFile, currentRawFile);
		}
		
		List<HourlyTallyRecord> HOURLY_TALLIES=convertFileToTallies(peekFile);
		
		return HOURLY_TALLIES;
	}

	
	public void assertTalliesFallWithinHeader(PeekFile peekFile, File currentRawFile) throws Exception {
		///////
		//Make sure tallies fall within header
		///////
		int daysToAdd=0;
		long lastHourTime=-1;
		for (int idx=0; idx<peekFile.blocks.size(); idx++) {
			PEEKBinaryBlock block=peekFile.blocks.get(idx);
			long hourTime=block.getHourStartTime(peekFile.header, daysToAdd, 0);
			if (hourTime<lastHourTime) {
				daysToAdd++;
				hourTime=block.getHourStartTime(peekFile.header, daysToAdd, 0);
			}
			
			if (hourTime>lastHourTime) {
				lastHourTime=hourTime;
			}
			
			if (hourTime<peekFile.header.getStartDate() || hourTime>peekFile.header.getEndDate()) {
				
				// The block index is reported as the error position.
				throwFatalError(idx, currentRawFile, hourTime+" falls outside of the dates in the header");
			}
		}
	}
	

	/**
	 * Load the raw file as a PeekFile, including location channels
	 * @return the loaded PeekFile
	 */
	protected PeekFile loadPeekFile(File currentRawFile) throws Exception {
		
		return loadPeekFile(currentRawFile, true);
	}
	
	/**
	 * Loads either layout, then applies the axle-correction setup. If addLocationChannels is true,
	 * it also maps every file channel to a physical channel ID, which convertFileToTallies needs
	 * to set location, lane and direction.
	 */
	public final PeekFile loadPeekFile(File currentRawFile, boolean addLocationChannels) throws Exception {
		
		final PeekFile result;
		if (BIN_or_PRN()) {
			result=loadSummaryBin(currentRawFile);
		} else {
			result=loadFilePRN(currentRawFile);
		}
		
		// For files that need axle correction, the default factor is set, the produced data is
		// marked as axle-based when a result object exists, and the class-bin check is switched
		// off for this instance.
		if (result.header.needsACF()) {
			result.header.getAxleCorrectionFactorManager().setACF(defaultACF);
			if (producedDataResult!=null) {
				producedDataResult.dataStorageType=TrafficMonitoringStation.DataStorageType.axles;
			}
			this.checkClassBins=false;
		}
		
		if (addLocationChannels) {
			result.physicalChannelIDs=getPhysicalChannelIds(result.header, -1);
		}
		return result;
	}
	
	/**
	 * Convert the file to a Summary 
	 * @throws Exception
	 */
	public final List<HourlyTallyRecord> convertFileToTallies(PeekFile file) throws Exception {
		
		// Returns a new list with one HourlyTallyRecord per distinct hour start. Blocks that share
		// an hour, the sub-periods, add into the same record, and each block also fills its own
		// sub-period tally.
		int channelsInFile=file.header.getNumberOfLanes();
		
		if (this.checkClassBins) {
			// Class or length bins are checked against the classifier only when the web helper is
			// initialised and the file does not need axle correction.
			if (WimnetWebHelper.hasInit()) {
				assertClassBinsOk(file.header, getClassifier());
			}
		}
		
		List<HourlyTallyRecord> HOURLY_TALLIES = new ArrayList<HourlyTallyRecord>();
		long lastHourTime=-1;
		int daysToAdd=0;
		HourlyTallyRecord mainHour=null;
	
		for (PEEKBinaryBlock block : file.blocks) {
			
			// Only study 0's time stamp drives hour grouping and day rollover, using the same rule
			// as assertTalliesFallWithinHeader.
			long hourTime=block.getHourStartTime(file.header, daysToAdd, 0);
			if (hourTime<lastHourTime) {
				daysToAdd++;
				hourTime=block.getHourStartTime(file.header, daysToAdd, 0);
			}
			
			if (hourTime>lastHourTime) {
				// Channels 0 to lanes-1 are created, so a record covers every lane in the file.
				mainHour = new HourlyTallyRecord(hourTime, 0, channelsInFile - 1, file.header.mainIntervalMinutes);
				HOURLY_TALLIES.add(mainHour);
				lastHourTime=hourTime;
			}
			
			HourlyTallyRecord.HourlyChannelTally hctMain=null;
		
			for (int fileChannel = 0; fileChannel < channelsInFile; fileChannel++) {
				try {
					// An index outside the record's channels or the physical channel ID array
					// throws ArrayIndexOutOfBoundsException, which is reported through
					// channelNotFound.
					hctMain = mainHour.getHourlyChannelTally(fileChannel);
					
					if (file.physicalChannelIDs!=null && getSite()!=null) {
						int physicalChannelID=file.physicalChannelIDs[fileChannel];
						
						LoggingPosition lp=getSite().getPositionFromChannel(physicalChannelID);
						
						hctMain.setLocId(lp.getId());
						hctMain.setLane(lp.getLaneAsInt());
						hctMain.setDirection(lp.getDirection(true),-1,lp.getMFR());
					}
					
				} catch (ArrayIndexOutOfBoundsException ex) {
					ThrowWimnetException.channelNotFound(fileChannel, getSite());
				}
				
				// Sub-period numbers start at 1 and 0 means none, so a value of 3 selects
				// sub-period index 2.
				WimnetTally subPeriod=block.getSubPeriod(0)>0 ? hctMain.getSubperiod(block.getSubPeriod(0)-1) : null; 
				
				toTally(file.header, block, fileChannel, hctMain.getHourlySummary(), subPeriod);
				}
			}
		
		// Axle-based tallies are converted into vehicle tallies. With several lanes each lane
		// keeps its own counts. With one lane the counts are spread over the lanes given by the
		// channel IDs and their location IDs, which happens only when channel IDs and a site are
		// available.
		if (file.header.needsACF()) {
			if (file.header.getNumberOfLanes()>1) {
				HOURLY_TALLIES=HourlyTallyRecord.convertAxlesToVehiclesKeepLanes(HOURLY_TALLIES, file.header.getAxleCorrectionFactorManager());
			} else {
				if (file.physicalChannelIDs!=null && getSite()!=null) {
					final int[] chIDs=getPhysicalChannelIds(file.header,0); 
					final int[] locIDs=new int[chIDs.length];
					for (int fileChannel=0; fileChannel<chIDs.length; fileChannel++) {
						int physicalChannelID=file.physicalChannelIDs[fileChannel];
						LoggingPosition lp=getSite().getPositionFromChannel(physicalChannelID);
						locIDs[fileChannel]=lp.getId();
					}
					HOURLY_TALLIES=HourlyTallyRecord.convertAxlesToVehiclesAndDistributeAcrossLanes(HOURLY_TALLIES, chIDs, locIDs, file.header.getAxleCorrectionFactorManager());
				}
				
			}
			
		}
		return HOURLY_TALLIES;
	}


	
	
	/**
	 * The classifier's class count minus one is the expected bin count. Example: a classifier with
	 * 14 classes expects 13; a file with 8 classes fails, while a file with 10 or more classes is
	 * not checked. Length bins are checked only when the file has no class values and length
	 * loading is on.
	 */
	private void assertClassBinsOk(TDPDailyDataFileHeader header, VehicleClassifier vc) throws Exception {

		if (header.getFirstStudy().hasClassValues()) {
			int expected=vc.getNumberOfClasses()-1; 
			if (header.getFirstStudy().numberOfClasses()<10 &&
				header.getFirstStudy().numberOfClasses()!=expected) {
				throwLengthClassesDontMatch(
						header.sourceFile, header.getFirstStudy().numberOfClasses(), vc.getDescription(),expected);
				
			}
			
		} else if (header.getFirstStudy().hasLengthValues() && loadLength()) {
			int expected=vc.getNumberOfClasses()-1;
			if (header.getFirstStudy().numberOfLengths()!=expected) {
				throwLengthClassesDontMatch(
						header.sourceFile, header.getFirstStudy().numberOfLengths(), vc.getDescription(),expected);
				
			}
		}

	}


	/**
	 * The 'L' switch decides whether length bins are checked and tallied; it defaults to true,
	 * including when no configuration is set.
	 */
	private boolean loadLength() {
		final boolean DEFAULT_VALUE=true;
		if (this.decoderConfig!=null) {
			return this.decoderConfig.getSimpleBooleanSwitch('L', DEFAULT_VALUE); 
		} else {
			return DEFAULT_VALUE;
		}
	}
	
	
	public static final void throwException(TDPDailyDataFileHeader header, String msg, Object param) throws Exception {
		throwFatalError(-1, header.sourceFile ,msg+": "+param);
	}


	private void throwLengthClassesDontMatch(File file, int observedClasses, String vc, int expected ) throws Exception {
		TrafficFileDecoder.throwFatalError(0, file, "Number of vehicle classes ("+observedClasses+") does not match '"+vc+"' ("+expected+")");
	}


	private void assertValidIntervals(File file,
			TDPDailyDataFileHeader header) throws Exception {
		// Fewer than one interval per hour means intervals longer than an hour, which the hourly
		// grouping cannot handle, so the file is rejected.
		if (header.getIntervalsPerHour()<1) {
			TrafficFileDecoder.throwFatalError(0, file,"This file has intervals greater than 60 minutes and cannot be decoded");
		} else if (header.getIntervalsPerHour()>15) {
			//More than 15 intervals per hour are accepted as they are
		}
	}
	
	
	
	/**
	 * Load a Peek Summary BIN type file
	 * @param rawFile
	 * @return PeekFile instance 
	 * @throws Exception
	 */
	public final PeekFile loadSummaryBin(File rawFile) throws Exception {		
		final PeekFile peekFile=new PeekFile(rawFile);
		
		// The file is opened read-only and is closed in the finally block even when decoding
		// fails.
		final RandomAccessFile raf=new RandomAccessFile(peekFile.originalDataFile(),"r");
		
		try {
			//Header: start and end time, ESN, firmware version, station and site IDs
			readHeaderBin(raf,peekFile.header);
			
			// Intervals are checked after the header has been read and before the blocks, because
			// the block constructor divides by the periods per hour.
			assertValidIntervals(peekFile.originalDataFile(),peekFile.header);

			//Configure by block
			readTrafficBlocksAsTime(peekFile.header, peekFile, raf);
		} finally {
			raf.close();
		}
		return peekFile;
	}
	
	
	/**
	 * Decode the PRN data file to a list of strings
	 * @param rawFile
	 * @return
	 * @throws Exception
	 */
	protected final PRNStringData loadPRNStringData(File rawFile) throws Exception {
		final PRNStringData result=new PRNStringData();
		final BufferedReader br=new BufferedReader(new FileReader(rawFile));
		
		try {
		
			//HEADER
			result.headerline1=br.readLine();
			result.headerline2=br.readLine();
			result.headerline3=br.readLine();
			result.headerlineDIM[0]=br.readLine();
			result.headerlineDIM[1]=br.readLine();
			result.headerlineDIM[2]=br.readLine();
			
			//The body ends at the first empty line or at a line starting with CONTROL-Z
			final char CONTROL_Z=26;
			boolean EOF=false;
			
			//BODY LINES
			while (br.ready() && !EOF) {
				String line=br.readLine();
				if (line!=null) {
					line = line.trim();
				} else {
					line="";
				}
				if (line.length()==0 || (line.length()>0 && line.charAt(0)==CONTROL_Z)) {
					EOF=true;
					break;
				}
				result.bodyLines.add(line);
			} 
		} finally {
			br.close();
		}
		
		return result;
		
	}


	/**
	 * Load data from a Peek PRN file
	 * @param rawFile PRN format file, should be completely ASCII
	 * @return the decoded PeekFile
	 * @throws Exception
	 */
	private PeekFile loadFilePRN(File rawFile) throws Exception {

		PeekFile peekFile=new PeekFile(rawFile);
		PRNStringData lines=loadPRNStringData(peekFile.originalDataFile());
		
		//Decoding header
		readHeaderPRN(lines, peekFile.header);
		
		assertValidIntervals(peekFile.originalDataFile(), peekFile.header);
		
		//Decoding body
		int[] lineNumber=new int[1];
		try {
			// Only the first study is decoded from PRN files; each call consumes the lines of one
			// block.
			int studyNum=0;
			while (lineNumber[0]<lines.bodyLines.size()) {
				addTrafficBlocksAs3D_PRN(peekFile, lines.bodyLines, lineNumber, studyNum);
			}
		} catch (Exception ex) {
			throwFatalError(lineNumber[0], peekFile.originalDataFile(), ex, "Decoding body");
		}
		
		return peekFile;
	}
	
	
	/**
	 * Reads blocks until end of file. Each block has a minute byte, an hour byte, one
	 * variable-length total per sensor array, and then one variable-length count per cube cell for
	 * each study in dim2, dim1, dim0 order. The totals are consumed so that the counts line up.
	 */
	private void readTrafficBlocksAsTime(TDPDailyDataFileHeader header, PeekFile peekFile, RandomAccessFile raf) throws Exception {
		
		int recordIndex=0;
		
		
		while (raf.getFilePointer()<raf.length()) {
			PEEKBinaryBlock record=new PEEKBinaryBlock(header,recordIndex);
			recordIndex++;
			
			//Decode time stamp
			int mins=raf.readUnsignedByte();
			int hour=raf.readUnsignedByte();
			
			// Only study 0 gets the file's end time; other studies keep the time set by the block
			// constructor.
			record.getTimeStamp(0).setEnd(hour, mins);
			
			///read total lane counts
			int[] totals= new int[header.binOnly.getNumberSensorArrays()];
			for (int lane=0; lane<totals.length; lane++) {
				totals[lane]=decodePeekBinaryInteger(raf);
			}
			
			//Read in the counts
			for (int study=0; study<header.getNumberOfStudies(); study++) {
				for (int dim3=0; dim3<getDimSizeNonZero(header,study,2); dim3++) {
					for (int dim2=0; dim2<getDimSizeNonZero(header,study,1); dim2++) {
						for (int dim1=0; dim1<getDimSizeNonZero(header,study,0); dim1++) {
							int value=0;
							try {
								value = decodePeekBinaryInteger(raf);
							} catch (IOException ioe) {
								//Truncated block
								return;
							}
							record.studys[study].cube[dim3][dim2][dim1]=value;
						}
					}
				}
			}


			peekFile.blocks.add(record);
			
			
		}
		
		
		
	}


	/**
	 * Returns the study's field count for a dimension, which can be 0, in which case the loops
	 * read nothing for that dimension. It falls back to 1 only when the lookup throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private int getDimSizeNonZero(TDPDailyDataFileHeader header, int study, int dim) {
		try {
			return header.getStudyDef(study).getNumberOfFields(dim);
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			return 1;
		}
	}


	/**
	 * Variable-length integer. A clear top bit means one byte holding 0 to 127. A top bit pattern
	 * of 10 takes the low 7 bits plus one more byte, and 11 takes the low 6 bits plus two more
	 * bytes. Example: 0x81 0x02 passes the bytes 0x01 0x02 to the big-endian conversion.
	 */
	private int decodePeekBinaryInteger(RandomAccessFile raf) throws IOException {
		int result=raf.readUnsignedByte();
		
		if ((result&0x80)==0x80) {
			int firstShifted=result&0x7f;
			int second=raf.readUnsignedByte();
			
			byte[] bytes=new byte[]{(byte)firstShifted,(byte)second};
			
			if ((result&0xC0)==0xC0) {
				firstShifted=result&0x3f;
				int thrid=raf.readUnsignedByte();
				bytes=new byte[]{(byte)firstShifted,(byte)second,(byte)thrid};
			}
			
			result=(int)ByteUtils.bytesToLongBigEndian(bytes, 0, bytes.length);
		}
		
		return result;
	}


	private PEEKBinaryBlock addTrafficBlocksAs3D_PRN(PeekFile peekFile, List<String> bodyLines, int[] lineNumber, int studyNum) throws Exception {
		// The block's position in the file is the current block count, which sets the default end
		// time before the lines overwrite it.
		PEEKBinaryBlock record=new PEEKBinaryBlock(peekFile.header,peekFile.blocks.size());

		for (int dim3=0; dim3<peekFile.header.getStudyDef(studyNum).getNumberOfFields(2); dim3++) {
			for (int dim2=0; dim2<peekFile.header.getStudyDef(studyNum).getNumberOfFields(1); dim2++) {
				
				// When the body lines run out mid-block, the partial block is returned without
				// being added.
				if (lineNumber[0]>=bodyLines.size()) {
					return record;
				} 
				
				
				String line=bodyLines.get(lineNumber[0]);
				
				
				lineNumber[0]++; 
				LineIndexing indexing=new LineIndexing();
				// Each line fills one row along dim0, sized from the first study; values missing
				// from the line stay 0.
				int[] rowOfData=new int[peekFile.header.getFirstStudy().getNumberOfFields(0)];
				
				parseBodyLine(line, indexing, rowOfData);
				
				
				
				for (int dim1=0; dim1<rowOfData.length; dim1++) {
					record.studys[studyNum].cube[dim3][dim2][dim1]=rowOfData[dim1];
				}
				record.studys[studyNum].indexes[dim3][dim2]=indexing;
				
				// Each line resets the end time, so the block ends up with the time of its last
				// line.
				record.getTimeStamp(studyNum).setEnd(indexing.hour,indexing.minute);
				
			}
		}
		
		// A block is kept only if at least its first row was read. If a study has zero fields in
		// dim1 or dim2, nothing is read and the block is dropped.
		if (record.studys[studyNum].indexes[0][0]!=null) {
			peekFile.blocks.add(record);
		}
		
		return record;
	}


	/**
	 * Fields are split on spaces: dim2 index, dim1 index, a location character, a four-digit time,
	 * then the counts. Example: "1 2 A 0815 5 7" gives hour 8, minute 15 and values 5 and 7. Extra
	 * values beyond the array are ignored, and missing ones leave the array unchanged.
	 */
	private void parseBodyLine(String line, LineIndexing indexing, int[] result) throws Exception {
		StringTokenizer st1=new StringTokenizer(line," ");
		ArrayList<String> fields=new ArrayList<String>();
		while (st1.hasMoreTokens()) {
			fields.add(st1.nextToken());
		}
		int fieldID=0;
		
		indexing.dim3=Integer.parseInt(fields.get(fieldID++));
		indexing.dim2=Integer.parseInt(fields.get(fieldID++));
		indexing.locationInfo=fields.get(fieldID++).charAt(0);
		String hourMinute=fields.get(fieldID++);
		indexing.hour=Integer.parseInt(hourMinute.substring(0, 2));
		indexing.minute=Integer.parseInt(hourMinute.substring(2));
		
		
		
		for (int i=0; i<result.length; i++) {
			if (fieldID<=fields.size()-1) {
				String value=fields.get(fieldID++);
				result[i]=Integer.parseInt(value);
			}
		}		
	}


	/**
	 * Store the traffic block in the tally  
	 * @param header
	 * @param block
	 * @param fileChannel
	 * @param mainTally
	 * @param subPeriod 
	 */
	private void toTally(TDPDailyDataFileHeader header, PEEKBinaryBlock block, int fileChannel, WimnetTally mainTally, WimnetTally subPeriod) throws Exception {
	
		// The vehicle or axle total for a lane is the slice of study 0 at the lane dimension's
		// index equal to the file channel.
		TDPDailyDataFileHeader.StudyDefinition first_studyDef=header.getFirstStudy();
		
		final int firstStudyLaneDim=first_studyDef.getLaneDim();
		final int counts=block.getSliceArea(firstStudyLaneDim, fileChannel, 0);
		
		if (!header.needsACF()) {
			// The main tally adds, because several sub-period blocks feed one hour, while the
			// sub-period tally is set once per block.
			mainTally.addVehCount(counts);
			if (subPeriod!=null) {
				subPeriod.setVehCount(counts);
			}
			for (int studyID=0; studyID<header.getNumberOfStudies(); studyID++) {
				final int laneDim=header.getStudyDef(studyID).getLaneDim();
				
				TDPDailyDataFileHeader.StudyDefinition studyDef=header.getStudyDef(studyID);
				
				//Class
				if (studyDef.hasClassValues()) {
					int classDim=studyDef.getClassDim();
					
					int[] classVolumes=new int[studyDef.numberOfClasses()];
					for (int vehclass=0; vehclass<classVolumes.length; vehclass++) {
						// Each class value intersects the lane slice with one class index, so it
						// sums over the study's remaining dimension.
						final int value=block.getRow(laneDim, fileChannel, classDim,vehclass, studyID);
						classVolumes[vehclass]=value;
					}
					mainTally.addVehClassCounts(classVolumes,1);
					if (subPeriod!=null && classVolumes!=null) {
						subPeriod.setVehClassCounts(classVolumes,1);
					}
				}
			
				//Length
				if (studyDef.hasLengthValues() && loadLength()) {
					int lengthDim=studyDef.getLengthDim();
					
					int[] lengthBinVolumes=new int[studyDef.numberOfLengths()];
					for (int vehclass=0; vehclass<lengthBinVolumes.length; vehclass++) {
						final int value=block.getRow(laneDim, fileChannel, lengthDim,vehclass, studyID);
						lengthBinVolumes[vehclass]=value;
					}
					mainTally.getLengthTallies().addProperties(lengthBinVolumes);
					if (subPeriod!=null && lengthBinVolumes!=null) {
						subPeriod.getLengthTallies().setProperties(lengthBinVolumes);
					}
				}
				
				//Speed
				if (studyDef.hasSpeedValues()) {
					int speedDim=studyDef.getSpeedDim();
					
					
					int numberOfSpeedBins=studyDef.numberOfSpeeds();
					// The extra last bin is never filled and stays 0.
					int[] speedBinCounts=new int[numberOfSpeedBins+1]; //one bin more than the header's speed bins
					double[] headerSpeedBinIntervalsKph=studyDef.getSpeedBinIntervalsKph();
					for (int vehspeed=0; vehspeed<numberOfSpeedBins; vehspeed++) {
						final int value=block.getRow(laneDim, fileChannel, speedDim,vehspeed, studyID);
						speedBinCounts[vehspeed]=value;
					}
					mainTally.addSpeedProperties(headerSpeedBinIntervalsKph, speedBinCounts);
					if (subPeriod!=null) {
						subPeriod.setSpeedProperties(headerSpeedBinIntervalsKph, speedBinCounts);
					}
				}
			}
		} else {
			// In the axle path only totals are stored; class, length and speed studies are
			// skipped.
			mainTally.addAxleCount(counts*AXLE_PAIR);
			if (subPeriod!=null) {
				subPeriod.setAxleCount(counts*2);
			}
		}
	}



	protected void readHeaderPRN(PRNStringData stringData, TDPDailyDataFileHeader result) throws Exception {
		result.stationID = stringData.headerline1.substring(0, 12);
		result.siteID = stringData.headerline1.substring(13, 25);
		result.classifierAddress = stringData.headerline1.substring(26, 28);
		result.setStartDateTime(stringData.headerline1.substring(34, 40), stringData.headerline1.substring(29, 33));
		result.setEndDateTime(stringData.headerline1.substring(46, 52), stringData.headerline1.substring(41, 45));
		result.mainIntervalMinutes = Integer.parseInt(stringData.headerline1.substring(53, 57));
		
		//Decoding of lane layout info is dependent on client source
		int laneLayout=Integer.parseInt(stringData.headerline1.substring(58, 60));
		PeekLaneLayout._PeekLaneLayout layout=PeekLaneLayout.fromID(laneLayout,false);
		char numLanesChar=stringData.headerline1.charAt(61);
		int numLanes=-1;
		// With an interpreter, the layout code and lane count character are converted by it.
		// Otherwise the lane count is read as a single digit.
		if (HeaderInterpreter!=null) {
			laneLayout=HeaderInterpreter.convertLaneLayout(laneLayout, result);
			layout=PeekLaneLayout.fromID(laneLayout,false);
			result.setLaneLayout(layout, numLanes);
			
			numLanes=HeaderInterpreter.decodeNumberOfLanes(numLanesChar, result);
			result.setLaneLayout(layout, numLanes);
		} else {
			numLanes = Integer.parseInt(stringData.headerline1.substring(61, 62));
			result.setLaneLayout(layout, numLanes);
		}
		
		result.countRatio = stringData.headerline1.substring(63, 66);
		// The record count is in columns 70-74; a non-numeric value there throws and stops header
		// decoding.
		result.numberOfRecordsInFile=Integer.parseInt(stringData.headerline1.substring(70, 75).trim());
		
 		try {
 			result.setFormatCode(stringData.headerline1.substring(75, 79).trim());
		} catch (Exception e) {
			//format code may be missing
		}

		if (HeaderInterpreter!=null && !HeaderInterpreter.decodeLine2(stringData.headerline2, result)) {
			
			StringTokenizer st = new StringTokenizer(stringData.headerline2, " ");
			for (int i = 0; i < 9; i++) {
				if (st.hasMoreTokens()) {
					result.ThingsLine2[i] = st.nextToken();
				}
			}
			result.setDirections(st.nextToken());
			
			try {
				result.description2=st.nextToken();
			} catch (Exception e) {
				//unknown! keep going
			}
		}
		
		//Header line 3: city, county, description
		result.city = stringData.headerline3.substring(1, 21).trim();
		result.county = stringData.headerline3.substring(22, 42).trim();
		result.description = stringData.headerline3.substring(43).trim();
		
		//DIM lines
		for (int dim=0; dim<3; dim++) {
			String line4=stringData.headerlineDIM[dim];
			int recordDimType=Integer.parseInt(line4.substring(0,2));
			int countFieldsForRecordId=Integer.parseInt(line4.substring(3,5));
			
			result.getFirstStudy().setDimension(dim,recordDimType,countFieldsForRecordId);
			
			if (countFieldsForRecordId>0) {
				
				double[] dimCategoryValues=new double[countFieldsForRecordId];
				
				for (int i=0; i<countFieldsForRecordId; i++) {
					// Categories sit in 5-character slots starting at column 13, and 4 characters
					// of each are parsed. Example: slot 0 reads columns 13-16 and slot 1 reads
					// 18-21. A blank or short slot leaves that category at 0.
					int index=13+(i*5);
					try {
						dimCategoryValues[i]=Integer.parseInt(line4.substring(index, index+5-1));
					} catch (Exception e) {
						//MAY BE BLANK
					} 
				}
				result.getFirstStudy().setDimensionCategories(dim, dimCategoryValues);
			}
		}
	}


	/**
	 * Writes each byte as two lowercase hex digits, so {0x0A, 0xFF} gives "0aff".
	 */
	private String bytesToString(byte[] data) {
		StringBuilder sb=new StringBuilder();
		for (byte b : data) {
			int val=255&b;
			if (val<16) sb.append('0');
			sb.append(Integer.toHexString(val));
		}
		return sb.toString();
	}


	/**
	 * Reads the binary header in strict file order, since every field follows the previous one
	 * without offsets. For PVR readers the summary-specific part is skipped.
	 */
	protected final void readHeaderBin(RandomAccessFile raf, TDPDailyDataFileHeader result) throws Exception {
		
		raf.read(result.unknown.unknown1);
		
		//start time
		byte[] startDate=new byte[5];
		raf.read(startDate);
		// The five date bytes are passed in reverse order, with byte 3 reduced by one.
		result.setStartDateTime(startDate[4], startDate[3]-1, startDate[2], startDate[1], startDate[0]);
		
		raf.read(result.unknown.unknown2);
		//end time
		byte[] endDate=new byte[5];
		raf.read(endDate);
		result.setEndDateTime(endDate[4], endDate[3]-1, endDate[2], endDate[1], endDate[0]);
		
		raf.readUnsignedByte(); //status
		
		byte[] esn=new byte[8];
		raf.read(esn);
		result.esn=bytesToString(esn).toUpperCase();
	
		
		
		byte[] firewareVersion=new byte[2];
		raf.read(firewareVersion);
		
		/*
		 * The firmware version is built from the hex digits of the two bytes:
		 * byte 1 is the part before the dot, byte 0 the two digits after it.
		 */
		StringBuilder version=new StringBuilder();
		// Example: bytes 0x25 and 0x03 give "3" + "." + "25", so 3.25; a byte 0 of 0x05 is padded
		// to "05", giving 3.05.
		version.append(Integer.toString(firewareVersion[1],16));
		version.append(".");
		int dec=firewareVersion[0];
		if (dec<0) {
			dec+=0x100;
		}
		if (dec<10) {
			version.append(0);
		}
		version.append(Integer.toString(dec,16));
		
		result.firmwareVersion=Double.parseDouble(version.toString());
		
		
		
		raf.read(result.commID);
		
		byte[] stationID=new byte[12];
		raf.read(stationID);
		result.stationID=new String(stationID);
		
		raf.readUnsignedByte();
		byte[] siteID=new byte[12];
		raf.read(siteID);
		result.siteID=new String(siteID);
		
		raf.readUnsignedByte();
		
		int numLanes=raf.readUnsignedByte();
		result.setNumberOfLanes(numLanes);
		
		
		result.unknown.bitmask=raf.readUnsignedByte();
		
		
		// A set top bit in one mask means another mask byte follows, so bitmask3 is read only
		// after bitmask2 signals it.
		if ((result.unknown.bitmask&0x80)==0x80) {
			result.unknown.bitmask2=raf.readUnsignedByte();
		}
		if ((result.unknown.bitmask2&0x80)==0x80) {
			result.unknown.bitmask3=raf.readUnsignedByte();
		}
		
		result.binOnly.setNumberSensorArrays(raf.readUnsignedByte());
		for (int i=0; i<result.binOnly.getNumberSensorArrays(); i++) {
			// The type byte is cast to a signed byte, so values above 127 become negative indexes.
			// Those, like indexes past the enum's end, are reported as an unknown layout with a
			// 1-based array number.
			byte sensorArrayTypeIndex=(byte)raf.readUnsignedByte();
			try {
				result.binOnly.basicArrayInfos[i]=PeekLaneLayout.ADRSensorArrayType.values() [sensorArrayTypeIndex];
			} catch (ArrayIndexOutOfBoundsException ex) {
				throw (new Exception((new StringBuilder("Sensor array ")).append(i+1).append(" had an unknown lane layout of ").append(sensorArrayTypeIndex).toString(),ex));
			}
		}
		
		
		// Each set bit selects an optional section made of a length byte and that many bytes. The
		// checks must keep this order to stay aligned with the file.
		if ((result.unknown.bitmask&0x20)==0x20) {
			int len=raf.readUnsignedByte();
			result.unknown.locationInfo=new byte[len];
			raf.read(result.unknown.locationInfo);
		}
			
		if ((result.unknown.bitmask&0x40)==0x40) {
			int len=raf.readUnsignedByte();
			result.unknown.fileInfo=new byte[len];
			raf.read(result.unknown.fileInfo);
		}
		
		if ((result.unknown.bitmask2&0x01)==0x01) {
			int len=raf.readUnsignedByte();
			result.unknown.equipmentInfo=new byte[len];
			raf.read(result.unknown.equipmentInfo);
		}
		
		if ((result.unknown.bitmask2&0x02)==0x02) {
			int len=raf.readUnsignedByte();
			result.unknown.arrayInfo=new byte[len];
			raf.read(result.unknown.arrayInfo);
		}
		
		if ((result.unknown.bitmask2&0x04)==0x04) {
			int len=raf.readUnsignedByte();
			result.unknown.sensorInfo=new byte[len];
			raf.read(result.unknown.sensorInfo);
		}
		
		if ((result.unknown.bitmask2&0x08)==0x08) {
			int len=raf.readUnsignedByte();
			result.unknown.additionalSettings=new byte[len];
			raf.read(result.unknown.additionalSettings);
		}
		if ((result.unknown.bitmask2&0x10)==0x10) {
			int len=raf.readUnsignedByte();
			result.unknown.fileAllocation=new byte[len];
			raf.read(result.unknown.fileAllocation);
		}
		if ((result.unknown.bitmask2&0x20)==0x20) {
			int len=raf.readUnsignedByte();
			result.unknown.lastRebootInfo=new byte[len];
			raf.read(result.unknown.lastRebootInfo);
		}
		if ((result.unknown.bitmask2&0x40)==0x40) {
			int len=raf.readUnsignedByte();
			result.unknown.hardwareMonitoring=new byte[len];
			raf.read(result.unknown.hardwareMonitoring);
		}
		if ((result.unknown.bitmask3&0x01)==0x01) {
			int len=raf.readUnsignedByte();
			result.unknown.violationLimit=new byte[len];
			raf.read(result.unknown.violationLimit);
		}
		if ((result.unknown.bitmask3&0x02)==0x02) {
			int len=raf.readUnsignedByte();
			result.unknown.unknown3=new byte[len];
			raf.read(result.unknown.unknown3);
		}
		if ((result.unknown.bitmask3&0x04)==0x04) {
			int len=raf.readUnsignedByte();
			result.unknown.unknown3=new byte[len];
			raf.read(result.unknown.unknown3);
		}
		
		result.unknown.B=raf.readUnsignedByte();
		
		// Summary files carry interval, study and dimension data after the common header; a PVR
		// reader, created through createDecoderForPVR, stops here.
		if (SummaryorPVR){
			
			readBINSummarySpecific(raf, result);
			
			
		}
		
	}


	/**
	 * Continues reading a PEEK BIN summary file header
	 * @param result
	 * @param raf
	 * @throws Exception 
	 */
	private void readBINSummarySpecific(RandomAccessFile raf, TDPDailyDataFileHeader result) throws Exception {
		// Reads the interval length, the study count, the classification tree name and class
		// count, the optional binned arrays, and for each study the three dimension definitions.
		final double CONVERT_METERS_PER_MILLISECOND_TO_KPH = 0.0036;
		result.mainIntervalMinutes = raf.readUnsignedByte();
		raf.read(result.unknown.unknown4);
		
		
		result.setNumberOfStudies(raf.readUnsignedByte());
		
		byte[] classTreeName=new byte[8];
		raf.read(classTreeName);
		result.binOnly.classTreeName=new String(classTreeName);
		
		raf.readUnsignedByte();
		
		result.binOnly.numberOfClasses = raf.readUnsignedByte();
		
		raf.readUnsignedByte();
		
		result.unknown.numberOfFlows=raf.readUnsignedByte();
		
		result.unknown.bitmask4=raf.readUnsignedByte();
		
		raf.read(result.unknown.unknown6);
		
		// The mask value picks how many optional arrays follow: 0 gives none, 1 gives one, and 3
		// or 5 give two; other values leave the count as already set.
		if (result.unknown.bitmask4==0) {
			result.unknown.setNumArrays(0);
		}
		if (result.unknown.bitmask4==1) {
			result.unknown.setNumArrays(1);
		} else if (result.unknown.bitmask4==3) {
			result.unknown.setNumArrays(2);
		} else if (result.unknown.bitmask4==5) {
			result.unknown.setNumArrays(2);
		}

		for (int unknownArrays=0; unknownArrays<result.unknown.optionalBinnedData.length; unknownArrays++) {
			int len=raf.readUnsignedByte();
			result.unknown.setArray(unknownArrays,len);
			raf.read(result.unknown.optionalBinnedData[unknownArrays]);
		}
		
		
		result.unknown.setStudies(result.getNumberOfStudies());
		for (int study=0; study<result.getNumberOfStudies(); study++) {
			TDPDailyDataFileHeader.UknownStudyInformation unknown_study=result.unknown.studies[study];
			
			raf.read(unknown_study.flowMapping);
			
			unknown_study.saint_peter=raf.readUnsignedByte();
			
			// Each dimension has a type byte, a bin count, one more byte, and two bytes per bin.
			for (int dim=0; dim<3; dim++) {
				
				
				int fieldType=raf.readUnsignedByte();
				if (fieldType<0) {
					throwFatalError(0, null, "Field type in study "+study+" dim "+dim+" is "+fieldType);
				}
				
				int numberOfBins=raf.readUnsignedByte();
				if (numberOfBins<0) {
					throwFatalError(0, null, "Number of bins in study "+study+" dim "+dim+" is "+numberOfBins);
				}


				unknown_study.saint_paul[dim]=raf.readUnsignedByte();
				
				result.getStudyDef(study).setDimension(dim, fieldType, numberOfBins);
				
				unknown_study.paddingPerBin[dim]=new byte[2*numberOfBins];
				raf.read(result.unknown.studies[study].paddingPerBin[dim]);
				
				if (fieldType==TDPDailyDataFileHeader.DIM_TYPE.SPEED.getId()) {
					
					final double getSpeedBinIntervalsKph[]=new double[numberOfBins];
					for (int idx=0; idx<getSpeedBinIntervalsKph.length; idx++) {
						// Each speed bin value is two little-endian bytes multiplied by 0.0036; a
						// stored 10000 gives 36.0.
						long valueInFile=ByteUtils.bytesToLongLittleEndian(result.unknown.studies[study].paddingPerBin[dim],idx*2, 2);
						getSpeedBinIntervalsKph[idx] = valueInFile*CONVERT_METERS_PER_MILLISECOND_TO_KPH; 
					}
					
					result.getStudyDef(study).setDimensionCategories(dim, getSpeedBinIntervalsKph);
				} else if (fieldType==TDPDailyDataFileHeader.DIM_TYPE.CHANNEL.getId()) {
					// A channel dimension overrides the lane count read earlier in the header.
					result.setNumberOfLanes(numberOfBins);
				}
			}
			
		}
		
		// The lane layout comes from the first sensor array type together with the final lane
		// count.
		result.setLaneLayout(result.binOnly.basicArrayInfos[0], result.getNumberOfLanes());
		
	}


	/**
	 * An argument of -1 is used for all channels; convertFileToTallies passes 0 on the single-lane
	 * distribution path.
	 */
	protected final int[] getPhysicalChannelIds(TDPDailyDataFileHeader header, int headerChannelId) throws Exception {
		if (HeaderInterpreter!=null) {
			return HeaderInterpreter.getChannelIds(header, headerChannelId, getSite());
		} else {
			return PeekHeaderReader.getDefaultChannelIds(header, headerChannelId);
		}
	}
	
	
	protected final String getStationId(TDPDailyDataFileHeader header) throws Exception {
		if (HeaderInterpreter!=null) {
			return HeaderInterpreter.getStationId(header);
		} else {
			return header.stationID;
		}
	}
	
	
	
	public final double[] getLatLng(TDPDailyDataFileHeader header) throws Exception {
		if (HeaderInterpreter!=null) {
			return HeaderInterpreter.getLatLng(header);
		} else {
			return null;
		}
	}

	public static interface PeekHeaderDecoder {
		public void readHeader(TDPDailyDataFileHeader result) throws Exception;
	}
	
	/**
	 * Reads only the header, through the decoder matching the layout, for queries that need no
	 * block data.
	 */
	protected TDPDailyDataFileHeader loadHeader(File f) throws Exception {
		TDPDailyDataFileHeader result=new TDPDailyDataFileHeader(f);
		
		PeekHeaderDecoder headerDecoder=BIN_or_PRN() ? new BINHeaderDecoder(this) : new PRNHeaderDecoder(this); 
		headerDecoder.readHeader(result);
		
		return result;
	}


	//***************Traffic files
	/**
	 * Instantiate an instance of a decoder that will read PVR files
	 * @return the decoder
	 */
	public static PEEKBinaryReader createDecoderForPVR() {
		// Turning the flag off makes readHeaderBin stop before the summary-specific fields.
		PEEKBinaryReader reader=new PEEKBinaryReader();
		( reader).SummaryorPVR=false;
	
		return reader;
	}
	

	private boolean SummaryorPVR = true;
	
	
	//********************IsTreatable
	@Override
	public TrafficMonitoringStation createStation(File f) throws Exception {
		//Start building WIM station data
		TDPDailyDataFileHeader tdpHeader = loadHeader(f);
		// The 'T' switch, off by default, is passed on to station building to decide whether
		// combined directions are separated.
		final boolean separateCombinedDirections=super.getDecoderConfigurationData().getSimpleBooleanSwitch('T',false);
		final TrafficMonitoringStation station=tdpHeader.toStation(HeaderInterpreter,separateCombinedDirections);
		
		String cid=getStationId(tdpHeader);
		if (cid!=null) {
			station.setClientID(cid);
		}

		try {
			// The survey ID is the file name up to its first dot, so "ABC123.BIN" gives "ABC123".
			// A name without a dot makes substring throw, and the survey ID is then left unset.
			final String surveyId=f.getName().substring(0, f.getName().indexOf('.'));
			station.setSurveyId(surveyId);
		} catch (Exception e) {	}
		
		return station;
	}


	
	@Override
	public String getStationId(File file) throws Exception {
		TDPDailyDataFileHeader tdpHeader = loadHeader(file);
		return getStationId(tdpHeader);		
	}

	
	@Override
	public long getDate(File file) throws Exception {
		TDPDailyDataFileHeader tdpHeader = loadHeader(file);
		return tdpHeader.getStartDateTime();		
	}
	
	
	/**
	 * Prints one line per file in the folder whose path ends with the given suffix; listFiles
	 * returns null when the folder cannot be listed, and then nothing is printed.
	 */
	public void printFileTypesBin(File folder, boolean BIN_Or_PRN, boolean countBlocks, String endsWith, PrintStream ps) throws Exception {
		File[] files=folder.listFiles();
		if (files==null) {
			return;
		}
		for (int i=0; i<files.length; i++) {
			if (files[i].getAbsolutePath().endsWith(endsWith)) {
				printFileTypeBin(files[i],BIN_Or_PRN,countBlocks, ps);
			}
		}
	}
	
	
	public void printFileTypeBin(File file, boolean BIN_Or_PRN, boolean countBlocks, PrintStream ps) throws Exception {
		SimpleDateFormat sdf=TimeUtils.simpleDateFormat("MMM dd yyyy");
		
		PeekFile peekFile=null;
		
		TDPDailyDataFileHeader tdpHeader = null;
		// Counting blocks needs the whole file loaded, which adds a block-count column; otherwise
		// only the header is read.
		if (countBlocks) {
			if (BIN_Or_PRN) {
				peekFile=loadSummaryBin(file);
			} else {
				peekFile=loadFilePRN(file);
			}
			tdpHeader=peekFile.header;
		} else {
			tdpHeader = loadHeader(file);
		}
		StringBuilder result=new StringBuilder();
		
		// Comma-separated columns: file name, start date, station ID, description, second
		// description, interval minutes, optional block count, lanes, first study's dimension
		// summary and lane layout description.
		result.append(file.getName());
		result.append( ',');
		result.append(sdf.format(new Date(tdpHeader.getStartDateTime())));
		result.append( ',');
		result.append( tdpHeader.stationID);
		result.append( ',');
		result.append( tdpHeader.description);
		result.append( ',');
		result.append( tdpHeader.description2);
		result.append( ',');
		result.append( tdpHeader.mainIntervalMinutes);
		if (countBlocks) {
			result.append( ',');
			result.append( peekFile.blocks.size());
		}
		result.append( ',');
		result.append( tdpHeader.getNumberOfLanes());
		result.append( ',');
		result.append( tdpHeader.getFirstStudy().getDimString());
		result.append( ',');
		result.append( tdpHeader.getLaneLayout().getDescription());
		
		ps.println(result.toString());
		ps.flush();
	}


	@Override
	public String[] getTabularMetaDataHeader(String language) {
		
		// Without an interpreter the header is a two-column error layout matching the error row
		// from getTabularMetaData.
		if (this.HeaderInterpreter!=null) {
			List<String> headers=this.HeaderInterpreter.getTabularMetaDataHeader(BIN_or_PRN());
			String[] result=new String[headers.size()];
			headers.toArray(result);
			return result;
		} else {
			return new String[] {"ERROR", "MESSAGE"};
		}
		
	}

	@Override
	public MetaDataFieldList getTabularMetaData(TabularMetaDataSession session) throws Exception {
		
		// The header is loaded before the interpreter check, so an unreadable file throws even
		// when no interpreter is set.
		TDPDailyDataFileHeader header=this.loadHeader(session.getCurrentFile());
		
		if (this.HeaderInterpreter!=null) {
			return this.HeaderInterpreter.getTabularMetaData(BIN_or_PRN(), header);
			
		} else {
			MetaDataFieldList result=new MetaDataFieldList("Error",-1,1);
			result.setField(1, "The 'decoder configuration' is not set. Cannot read information!");
			result.addFieldIssue(1, 1, false);
			return result;
		}
	}


	/**
	 * Treats every comment as free text at the ok level and offers no enumerations.
	 */
	private class PeekFileCommentCoding implements FileCommentCoding {

		@Override
		public boolean hasFreeText() {
			return true;
		}

		@Override
		public NameDescriptionInterface[] getEnumSet(int enumSetID) {
			return null;
		}

		@Override
		public int numberOfEnums() {
			return 0;
		}

		@Override
		public CommentInterpretation interpret(String comment) {
			return new CommentInterpretation(comment, EnumQCErrorLevel.ok);
		}
		
	}

	@Override
	public FileCommentCoding getCommentCodes() {
		FileCommentCoding result=new PeekFileCommentCoding();
		
		return result;
	}
	
	@Override
	public int[] getLocIDs(File rawFile, TrafficMonitoringStation stn) throws Exception {
		if (HeaderInterpreter==null) {
			return null;
		}
		
		TDPDailyDataFileHeader header=loadHeader(rawFile);
		int[] chId=HeaderInterpreter.getChannelIds(header, -1, stn);
		int[] result=new int[chId.length];
		for (int idx=0;  idx<result.length; idx++) {
			LoggingPosition lp=stn.getLoggingPositions().getPositionByChannel(chId[idx]);
			if (lp!=null) {
				result[idx]=lp.getId();
			} else {
				result[idx]=-1;
			}
		}
		return result;
	}
}
