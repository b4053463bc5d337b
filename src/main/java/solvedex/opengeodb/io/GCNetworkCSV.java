package solvedex.opengeodb.io;

import com.ixnovia.apputils.Nullifier;

import solvedex.traffic.network.GCNetworkSegment;
import solvedex.traffic.network.GCNetworkSegmentTrafficAnnualSummary;

import java.io.File;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.DoublePredicate;
import java.util.function.LongFunction;
import java.util.function.UnaryOperator;

/**
 * Serialise network segments as CSV
 */
public class GCNetworkCSV {
	/**
	 * Turns a source ID of form "a:b" into two CSV columns; a null becomes a placeholder plus an
	 * empty column, so the column count stays fixed.
	 */
	UnaryOperator<String> converter = new SplitIntoTwoFields(); // Convert ':' to ','
	
	/**
	 * Optional; when set, station columns are added to the header and filled per segment.
	 */
	public LongFunction<GCNetworkSegmentStationAnnualStats> getAnnualStatDataFromSegment;
	
	/**
	 * Prints the segments as CSV with a header line
	 * @param toFile
	 * @param itemsInOrder
	 * @throws Exception
	 */
	public void printSegments(
			File toFile,
			Collection<? extends GCNetworkSegment> itemsInOrder
	) throws Exception {
		// The writer is closed in finally so the file handle is freed even when printing throws.
		PrintWriter out = new PrintWriter(toFile);
		try {
			printSegments(out, itemsInOrder, true, null);
		} finally {
			out.close();
		}
	}
	final DecimalFormat df1 = new DecimalFormat("0.0");

	public void printSegments(
			PrintWriter out,
			Collection<? extends GCNetworkSegment> itemsInOrder,
			boolean addHeader,
			DoublePredicate callback
	) throws Exception {
		
		// Create structures representing one segment
		
		List<GCNetworkSegmentPrintableData> printableRecords = new ArrayList<>();
	
		// Chainage is the running total of lengths, so each segment starts where the previous one
		// ended: lengths 120 and 80 give starts 0, 120 and 200.
		double totalChainage = 0;
		for(GCNetworkSegment s : itemsInOrder) {
			GCNetworkSegmentPrintableData data = new GCNetworkSegmentPrintableData(s, totalChainage);
			totalChainage += s.lengthM();
			
			if(getAnnualStatDataFromSegment != null) {
				data.setStationAnnualStats(getAnnualStatDataFromSegment.apply(s.getAsLong()));
			}
			// add data to collection
			printableRecords.add(data);
			
			// if wanted do a callback
			if(callback != null) {
				// The callback gets the fraction done, from 0 to 1; returning false stops the
				// export before anything is written.
				boolean shouldContinue = 
					callback.test(printableRecords.size() / (double) itemsInOrder.size());
				if(shouldContinue == false) {
					return;
				}
			}
		}
		// now iterate through all the printable records and apply estimates
		// we do this in two parts
		
		InformationToProvideSegmentsPriorToFirstStation firstSegments = 
				new InformationToProvideSegmentsPriorToFirstStation();
		
		// first apply all traffic counts to all segments that we have
		
		GCNetworkSegmentTrafficAnnualSummary currentStationCountData = new GCNetworkSegmentTrafficAnnualSummary();
		String currentStationID = null;
		// In one forward pass, each segment without data takes the ratio from the nearest earlier
		// station.
		for(GCNetworkSegmentPrintableData printabledata : printableRecords) {
			// if we have actual data
			if(printabledata.Method == MethodOfDataProvidedEnum.actual) {
				currentStationCountData.setFrom(printabledata.stationCountData);
				currentStationID = printabledata.stationIDUpperCase;
				
				// Capture result
				if(firstSegments.firstCountData == null) {
					firstSegments.setFirstCountData(printabledata);
				}
			}
			// if we have no data yet
			if(printabledata.Method == MethodOfDataProvidedEnum.none) {
				// do we have current count data to apply?
				if(currentStationCountData.adt() > 0) {
					printabledata.applyEstimate(currentStationCountData, currentStationID);
				}
				
				// can we apply count data to segs preceeding the first station ?
				
				if(firstSegments.firstCountData == null) {
					firstSegments.firstSegments.add(printabledata);
				}
			}
		}
		// This must run after the loop, since the first station is only known once it has been
		// reached.
		firstSegments.apply();
		
		if(addHeader)
		{
			out.print("ID,SourceID,SourceSubID,Description,StartChainage,Length,SegmentYear,SegmentADT,SegmentPctCV");
			if(getAnnualStatDataFromSegment != null)
				out.print(",StationIDOnSegment,StationYear,StationADT,StationPctCV,Method,SourceOfEstimate");
			out.println();
			out.flush();
		}
		
		for(GCNetworkSegmentPrintableData data : printableRecords)
		{
			out.println(this.toString(data));
			out.flush();
		}
	}

	/**
	 *  Responsible for applying first count after
	 *  all estimates have been made
	 *
	 */
	static class InformationToProvideSegmentsPriorToFirstStation {
		// count data for the very first station, we use this to estimate segments before that
		GCNetworkSegmentTrafficAnnualSummary firstCountData = null; 
		String firstCountDataStationID = null;
		
		// segments that preceed the first data to allow us to adjust them accordingly
		
		void apply() {
			// When no segment had a station, the queued segments stay without data.
			if(firstCountData == null) {
				return;
			}
			for(GCNetworkSegmentPrintableData data : firstSegments) {
				data.applyEstimate(this.firstCountData, this.firstCountDataStationID);
			}
		}
		private void setFirstCountData(GCNetworkSegmentPrintableData printabledata) {
			// This takes a copy, so later changes to the running summary leave the first station's
			// values intact.
			firstCountData = new GCNetworkSegmentTrafficAnnualSummary();
			firstCountData.setFrom(printabledata.stationCountData);
			firstCountDataStationID = printabledata.stationIDUpperCase;
			
		}
		final List<GCNetworkSegmentPrintableData> firstSegments = new ArrayList<>();
	}
	
	enum MethodOfDataProvidedEnum {
		actual,
		estimated,
		none
	};
	// temporary data  structure for printing data
	static class GCNetworkSegmentPrintableData {
		
		private GCNetworkSegmentTrafficAnnualSummary stationCountData;
		private String stationIDUpperCase;
		
		private void setStationAnnualStats(GCNetworkSegmentStationAnnualStats stationData) {
			if(stationData == null) return;
			
			stationIDUpperCase = Nullifier.notNull(stationData.stationID).toString().toUpperCase();
			// A null result leaves the method at none while still keeping the station ID.
			stationCountData = stationData.getSegmentData(this.segment.getAsLong());
			if(stationCountData != null)
			{
				this.Method = MethodOfDataProvidedEnum.actual;	// we have station data
				// The ratio and difference are stored on the station data so that later estimates
				// scale other segments by them.
				if(segment.attributes.count.adt() > 0)
					stationCountData.adtChange = stationCountData.value / (double) this.segment.attributes.count.value;
				if(segment.attributes.count.pctcv > 0)
					stationCountData.pctcvChange = stationCountData.pctcv - this.segment.attributes.count.pctcv;
			}
		}

		public void applyEstimate(final GCNetworkSegmentTrafficAnnualSummary firstCountData, String stationID) {
			// if we have something to apply then use it.
			this.stationCountData = new GCNetworkSegmentTrafficAnnualSummary();
			Method = MethodOfDataProvidedEnum.estimated;
			_sourceID = stationID;
			
			// The estimate is this segment's own ADT times the station ratio, rounded: 1000 times
			// 1.25 gives 1250.
			stationCountData.value = (int) Math.rint(this.segment.attributes.count.value * firstCountData.adtChange);
			stationCountData.pctcv = this.segment.attributes.count.pctcv + firstCountData.pctcvChange;
			// The difference applied may be negative, so the result is clamped at zero.
			if(stationCountData.pctcv < 0) {
				stationCountData.pctcv = 0;
			}
		}
		private MethodOfDataProvidedEnum Method = MethodOfDataProvidedEnum.none;
		private String _sourceID;
		public String getSourceID() {
			if(this.Method == MethodOfDataProvidedEnum.actual) {
				// actual data has no source ID, it is a count on this segment
				return stationIDUpperCase;
			}
			else {
				// we have a record, it gives us the sourceID
				return _sourceID;
			}
		}

		final double startChainage;
		final GCNetworkSegment segment;
		GCNetworkSegmentPrintableData(GCNetworkSegment s, double chainage) {
			this.segment = s;
			this.startChainage = chainage;
		}
	}
		
	private String toString(GCNetworkSegmentPrintableData d) {
		char DELIM = ',';
		StringBuilder result = new StringBuilder();
		result.append(d.segment.getAsLong());
		result.append(DELIM);
		result.append(converter.apply(d.segment.sourceID));
		result.append(DELIM);
		result.append("\"" + Nullifier.notNull(d.segment.attributes.description) + "\"");
		result.append(DELIM);
		result.append(d.startChainage);
		result.append(DELIM);
		result.append(d.segment.lengthM());
		result.append(DELIM);
		result.append(d.segment.attributes.count.getYear());
		result.append(DELIM);
		result.append(d.segment.attributes.count.adt());
		result.append(DELIM);
		result.append(df1.format(d.segment.attributes.count.pctcv));
		result.append(DELIM);
		// The station ID is written without a delimiter before it; station fields follow only when
		// count data exists.
		if(d.stationIDUpperCase != null) {
			result.append(d.stationIDUpperCase);
		}
		if(d.stationCountData != null) {
			result.append(DELIM);
			result.append(d.stationCountData.getYear());
			result.append(DELIM);
			result.append(d.stationCountData.adt());
			result.append(DELIM);
			result.append(this.df1.format(d.stationCountData.pctcv));
			result.append(DELIM);
			result.append(d.Method.name());
			result.append(DELIM);
			result.append("\"" + Nullifier.notNull(d.getSourceID()) + "\"");
		}
		return result.toString();
	}

		
	static class SplitIntoTwoFields implements UnaryOperator<String> {
		@Override
		public String apply(String text) {
			if(text == null) {
				return "9999999,";
			}
			return text.replace(':', ',');
		}
	}
}
