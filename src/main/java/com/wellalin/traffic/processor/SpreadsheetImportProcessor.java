/*
 * Imports a manual-count spreadsheet saved as XML and writes one tally file for each station it
 * lists. The file is parsed into a DOM, and each trafficdatafile element under the root is
 * resolved to a station through the web service. Its tally children are collected, sorted, and
 * given hourly summaries when they carry sub-periods, then written to a folder named after the
 * station. The nested Gaylard producer is a separate decoder that stamps each tally with the
 * location id of its channel before passing it on.
 */
package com.wellalin.traffic.processor;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.archive.ArchiveWriter;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.VehicleXMLParser;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.dao.IMDTallyConsumer;
import com.wellalin.traffic.dao.IMDTallyProducer;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.filters.VehicleConsumer;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SpreadsheetImportProcessor extends	MultiStationTrafficFileDecoder {

	/**
	 * Before forwarding each tally, sets its location id from the logging position that the
	 * current site maps to the tally's channel.
	 */
	public static class Gaylard extends IMDTallyProducer {

		public Gaylard() {
			super.getInfo().key = "ssimporti";
			super.getInfo().description = "Manual Count Spreadsheet";
			super.getInfo().setVendor(EquipmentVendor.Wellalin);
			super.getInfo().device = "Data Migration Spreadsheet";
			super.getInfo().setFormatAsSpreadsheet();
			super.getInfo().setChannel(0, 99);
		}
		
		@Override
		protected void eatTally(WimnetTally v) throws Exception {
			int locid = super.getSite().getLoggingPositions().getPositionByChannel(v.getChannel()).getId();
			v.setLocId(locid);
			super.forward(v);
		}
		
	} 
	
	private TrafficFileDecoderInfo info = new TrafficFileDecoderInfo(this);
	
	public SpreadsheetImportProcessor() {		
		this.info.key = "ssimport";
		this.info.description = "Manual Count Spreadsheet Split";
		this.info.setVendor(EquipmentVendor.Wellalin);
		this.info.device = "Data Migration Spreadsheet";
		this.info.setFormatAsSpreadsheet();
		this.info.setChannel(1, 99);
	}
	
	@Override
	public int split(File rawFile, File destinationFolder, WimnetProgressMeter.MeterCounter meter) throws Exception {
		ArrayList<TrafficDataFile> files = splitTo(rawFile, destinationFolder);
		return files.size();
	}

	@Override
	public TrafficFileDecoderInfo getInfo() {
		return this.info;
	}
	
	@Override
	public StationList readStations(File fromFile) throws Exception {
		return new StationList();
	}

	private ArrayList<TrafficDataFile> split(File rawFile, InputStream in, File outDir) throws Exception {
		
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // Imported files must not pull in external entities or DTDs
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        docBuilderFactory.setExpandEntityReferences(false);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(in);
        // The first child may be a processing instruction; splitFiles steps past it.
        return splitFiles(doc.getFirstChild(), rawFile, outDir);
       
	}

	/**
	 * The stream is closed in the finally block even when parsing or writing fails.
	 */
	private ArrayList<TrafficDataFile> splitTo(File rawFile, File outDir) throws Exception {
			FileInputStream fis = new FileInputStream(rawFile);
			try {
				return split(rawFile, fis, outDir);
			} finally {
				fis.close();
			}
	}

	private ArrayList<TrafficDataFile> splitFiles(Node n, File rawFile, File outDir) throws Exception {
		ArrayList<TrafficDataFile> result = new ArrayList<TrafficDataFile>();
		// Processing instructions can come before the root element and are skipped. The root must
		// be named "wellalin", in any case.
		while(n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
			n = n.getNextSibling();
		}
		// Any other node before the root, such as an XML comment, also ends up here and fails the
		// name check.
		if(!n.getNodeName().equalsIgnoreCase("wellalin")) throw new Exception("No data list found");
		n = n.getFirstChild();
		while(n != null) {
			if(n.getNodeName().equalsIgnoreCase("trafficdatafile")) {
				ArrayList<WimnetTally> tallies = new ArrayList<WimnetTally>();
				TrafficDataFile inputFile = parseFile(n, tallies);
				
				CondenseSubPeriodTalliesIntoTallies condenser = new CondenseSubPeriodTalliesIntoTallies();
				tallies = condenser.sortAndAddHourlyTotals(tallies);
				
				// A block with no tallies is left out of the result and gets no output folder.
				if(tallies.size() > 0) {
					result.add(inputFile);
					File outputFolder = new File(outDir, inputFile.getStationId());
					outputFolder.mkdirs();
					// Tallies from the spreadsheet are always written with location id 0.
					writeTlyDAO(inputFile.getStationId(), 0, tallies, outputFolder);
					
				}
			}
			n = n.getNextSibling();
		}
		return result;
	}

	/**
	 * Fills the caller's list with the block's tallies as a side effect and returns a data file
	 * for the station found. The block must carry a stationid attribute.
	 */
	private TrafficDataFile parseFile(Node n, ArrayList<WimnetTally> tallies) throws Exception {
		
		String stationId = n.getAttributes().getNamedItem("stationid").getNodeValue();

		TrafficMonitoringStation station = WimnetWebHelper.getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationId, false);
		
		TrafficDataFile result = TrafficDataFile.createAsSpreadsheetImporter(station);

		VehicleXMLParser parser = new VehicleXMLParser();
		n = n.getFirstChild();
		while(n != null) {
			// Child elements other than tally are ignored.
			if(n.getNodeName().equalsIgnoreCase("tally")) {
				WimnetTally tly = parser.parseTally(n);
				tallies.add(tly);
			}
			n = n.getNextSibling();
		}
		
		return result; 
	}

	/**
	 * Writes two records for each hour, the hourly summaries of channels 1 and 2, with location id
	 * 0.
	 */
	public static String[] writeTlyDAO(String stationID, HourlyTallyRecord[] tallies, File trafDir) throws Exception {
		ArrayList<WimnetTally> recs = new ArrayList<WimnetTally>();
		for(HourlyTallyRecord htr: tallies) {
			recs.add(htr.getHourlyChannelTally(1).getHourlySummary());
			recs.add(htr.getHourlyChannelTally(2).getHourlySummary());
		}
		return writeTlyDAO(stationID, 0, recs, trafDir);
	}

	/**
	 * Only slot 0, the tally file name, is filled in the returned array.
	 */
	public static String[] writeTlyDAO(String stationId, int locid, ArrayList<WimnetTally> tallies, File trafDir) throws Exception {

		String[] result = new String[3];
		
    	VehicleConsumer daot = new IMDTallyConsumer();
		result[0] = ArchiveWriter.createTrafficFilename(stationId, locid, "TLY");
		File f = new File(trafDir, result[0]);
		daot.setAddress(f);
		daot.doInit();
		try {
			for(int i = 0; i < tallies.size(); i++)
				daot.consume(tallies.get(i));
		} finally {
			// doClose runs even when a consume call fails, so the output file is always closed.
			daot.doClose();
		}
		
    	return result;
	}
	
	public static class CondenseSubPeriodTalliesIntoTallies {
		
		/**
		 * Sorts in place, then rebuilds the list so that each channel and hour group starts with a
		 * summary followed by its members. For example, four 15-minute tallies on channel 1 at one
		 * hour become a summary plus the four tallies. When sub-periods are present, even a lone
		 * hourly tally gets a summary copy in front of it.
		 */
		public ArrayList<WimnetTally> sortAndAddHourlyTotals(ArrayList<WimnetTally> subPeriodTallies) {
			SortByChannelTimePeriod sbltp = new SortByChannelTimePeriod();
			Collections.sort(subPeriodTallies, sbltp);
			// The flag is set only while the sort compares two tallies with the same channel and
			// time, so lone sub-period tallies leave the list unchanged.
			if(!sbltp.hasSubperiods) return subPeriodTallies;
			ArrayList<WimnetTally> result = new ArrayList<WimnetTally>();
			ArrayList<WimnetTally> summaryGroup = new ArrayList<WimnetTally>();
			for(WimnetTally tly: subPeriodTallies) 
				if(!addToCurrentSummary(tly, summaryGroup)) {
					WimnetTally hourly = createSummaryTally(summaryGroup);
					result.add(hourly);
					result.addAll(summaryGroup);
					summaryGroup = new ArrayList<WimnetTally>();
					summaryGroup.add(tly);
				}
			if(summaryGroup.size() > 0) {
				WimnetTally hourly = createSummaryTally(summaryGroup);
				result.add(hourly);
				result.addAll(summaryGroup);
			}
			return result;
		}
		
		/**
		 * Adds the tally to the group when the group is empty or the tally shares the group's time
		 * and channel; otherwise returns false so the caller closes the group.
		 */
		private boolean addToCurrentSummary(WimnetTally tally, ArrayList<WimnetTally> summary) {
			if(summary.size() == 0) {
				summary.add(tally);
				return true;
			}
			WimnetTally typicalGroupItem = summary.get(0);
			if(tally.getTime() == typicalGroupItem.getTime() && tally.getChannel() == typicalGroupItem.getChannel()) {
				summary.add(tally);
				return true;
			}
			return false;
		}	
		
		private WimnetTally createSummaryTally(ArrayList<WimnetTally> summary) {
			WimnetTally result = new WimnetTally();
			// The summary starts as a copy of the first member, made a whole hour, and each later
			// member is added to it.
			result.assign(summary.get(0));
			result.setSubperiod(0, 60);
			for(int i = 1; i < summary.size(); i++)
				result.add(summary.get(i));
			return result;
		}
		
		/**
		 * Orders tallies by channel, then time, then sub-period, and records whether any
		 * sub-period tally was compared with another tally of the same time.
		 */
		private class SortByChannelTimePeriod implements Comparator<WimnetTally> {

			public boolean hasSubperiods = false;
			
			@Override
			public int compare(WimnetTally o1, WimnetTally o2) {

				if(o1.getChannel() == o2.getChannel()) {
					long timeDiff = o1.getTime() - o2.getTime();
					
					if(timeDiff == 0) {
						
						if(o1.isSubPeriod())
							hasSubperiods = true;

						return o1.getSubperiod() - o2.getSubperiod(); 

					} else {
						
						// The long time difference is reduced to its sign, because casting it to
						// int could overflow and give the wrong order.
						if(timeDiff > 0) 
							return 1;

						return -1;
					}
					
				}
				return o1.getChannel() - o2.getChannel(); 
				
			}
			
		}
		
	}
	
	
	
}
