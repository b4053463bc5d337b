/*
 * Decodes a Hera Stat XML file of hourly per-lane vehicle counts, together with the Mem file
 * matching its name, into one RawTrafficData. load parses the Stat tallies first, then merges the
 * Mem vehicles into the same data, then sets the start time and station ID. doProduce then passes
 * the tallies and the vehicles on. toDateTime, getInt and ensureChannel are static so the Mem
 * decoder can share the same parsing rules.
 */
package com.wellalin.traffic.codecs.ecm;

import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import solvedex.traffic.formats.ChannelLaneData;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.VehicleTallyRec;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Supports decoding a Stat file, and its matching Mem file, from the Hera Stat file format.
 * 
 */
public class HeraStatMemXMLDecoder extends TrafficFileDecoder {

	public HeraStatMemXMLDecoder(){
		super.getInfo().description = "Hera Stat and Mem XML";
        super.getInfo().device = "Hera";
		super.getInfo().setVendor(EquipmentVendor.ECM);
		super.getInfo().key = "hera_statxml";
        super.getInfo().setFormatAsText(false);
        super.getInfo().hasGPS = false;
        super.getInfo().hasCommentCodes = false;
        super.getInfo().dataTypes.setWIMStandardProperties(false);
        super.getInfo().version = "0.1 Unsupported";
	}
	
	/**
	 * The tallies are converted through WellalinPRNData and sent with channel-only binding before
	 * any vehicle. Each vehicle is then converted and sent on its own against the station header.
	 */
	@Override
	public void doProduce(String rawFile) throws Exception{
		// The Stat lane tallies go on by channel, then the Mem vehicles on their lane's channel.
		HeraFile file = load(new File(rawFile));
		List<HourlyTallyRecord> tallies = new ArrayList<HourlyTallyRecord>();
		new WellalinPRNData(file.data.header, file.data.tallies()).convert(tallies);
		goForward(tallies, LocationBindingMethod.ChannelOnly);
		for (VehicleRec veh : file.data.observations()){
			goForward(WellalinPRNData.convertVehicle(veh, file.data.header.S));
		}
	}
	
	/**
	 * The Mem file is looked up in the same directory. For a Stat name it is the derived Mem name
	 * with type 1; for a Mem name it is the file itself, with no Stat parse. If the Mem file does
	 * not exist it is skipped and hadMEM stays false.
	 */
	public static HeraFile load(File rawFile) throws Exception {
		HeraFile result = new HeraFile(rawFile);
		if ( result.STAT != null ) {
			loadStat(rawFile, result.data);
			result.data.header.F.FV.sourceFilenames.add(rawFile.getName());
		}
		if ( result.MEM != null ) {
			File memFile = new File(rawFile.getParentFile(), result.MEM.toString());
			if ( memFile.exists() ) {
				result.hadMEM = HeraMemXMLDecoder.loadMem(memFile, result.data);
				result.data.header.F.FV.sourceFilenames.add(memFile.getName());
			}
		}
		result.data.header.F.FV.producerVersion = "Unsupported_hera_statxml";
		// The parsed start is overwritten by the filename time. That time comes from Stat, then
		// Mem, then 0.
		result.data.header.S.SR.setStartTime(result.getTime());
		// This runs after parsing because the station ID can fall back to the SN value parsed from
		// the file.
		result.fileName.setStationID(result.getStationID());
		result.fileName.setStartDate(RawFmtUtils.newGregorianCalendar(result.data.header.S.SR.getStartTime()));
		return result;
	}
	
	public static RawTrafficData loadStat(File rawFile) throws Exception {
		RawTrafficData result = new RawTrafficData();
		loadStat(rawFile, result);
		return result;
	}
	/**
	 * A new decoder is made per file. The decoder is closed before the stream, and both closes sit
	 * in finally blocks.
	 */
	private static void loadStat(File rawFile, RawTrafficData result) throws Exception {
		FileInputStream f = new FileInputStream(rawFile);
    	try{
            HeraStatMemXMLDecoder decoder = new HeraStatMemXMLDecoder();
            try {
            	decoder.load(f, result);
            } finally {
    		    decoder.close();
            }
    	} finally {
    		f.close();
    	}
	}
    private void load(InputStream fis, RawTrafficData result) throws Exception{

		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		docBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

		//parse using builder to get DOM representation of the XML file
		Document doc = docBuilder.parse(fis);
		parse(doc, result);
	}

	private RawTrafficData parse(Document doc, RawTrafficData result) throws Exception{


		// Query the XML, and look at the File node
		for (Node node = doc.getFirstChild(); node != null; node = node.getNextSibling()){
			if (node.getNodeName().equalsIgnoreCase("File")){
				readFileData(node, result);
			}
		}
		return result;
	}

	/**
	 * The base time comes from the Date attribute, and each H child adds its hour tallies. The
	 * range runs from the first tally's time to the last tally's actual end and is set only when
	 * tallies exist.
	 */
	private void readFileData(Node File, RawTrafficData result) throws Exception {
		result.header.S.SI.set(File.getAttributes().getNamedItem("SN").getNodeValue());
		
		result.header.T.TC.setAll("unknown", 20, 0);
        result.header.T.TD = TallyDurationEnum.hr;
        result.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
        
        String DATE = File.getAttributes().getNamedItem("Date").getNodeValue();
        long date = HeraStatMemXMLDecoder.toDateTime(DATE);
	        
		for (Node node = File.getFirstChild(); node != null; node = node.getNextSibling()){
			
			if (node.getNodeName().equalsIgnoreCase("H")){
				readHour(node, date, result);
			}
		}
		
		if (result.numberOfTallies() > 0){
			result.header.S.SR.setStartTime(result.getFirstTally().getTime());
	        result.header.S.SR.setEndTime(result.getLastTally().getTimeActualEnd());
		}
	}
	
	/**
	 * Fields are read at fixed positions: year 0-4, month 5-7, day 8-10, hour 11-13, minute 14-16,
	 * second 17-19. The characters between them are never checked. Strings shorter than 19
	 * characters or with non-digit fields throw.
	 */
	protected static long toDateTime(String DATE) {
		GregorianCalendar result = RawFmtUtils.newGregorianCalendar(
			Integer.parseInt(DATE.substring(0, 4)), 
			Integer.parseInt(DATE.substring(5, 7)) - 1,  
			Integer.parseInt(DATE.substring(8, 10)), 
			Integer.parseInt(DATE.substring(11,13)));
		result.set(Calendar.MINUTE, Integer.parseInt(DATE.substring(14,16)));
		result.set(Calendar.SECOND, Integer.parseInt(DATE.substring(17,19)));
		return result.getTimeInMillis();
	}

	/**
	 * A missing hour index gives -1.
	 */
	private void readHour(Node H, long date, RawTrafficData result) throws Exception {
		int n = HeraStatMemXMLDecoder.getInt(H, "n", -1);
    	
		for (Node node = H.getFirstChild(); node != null; node = node.getNextSibling()){
			VehicleTallyRec lastTally = null;
			if (node.getNodeName().equalsIgnoreCase("L")){
				lastTally = readLane(node, date, n, result);
			}
		}
	}

	private VehicleTallyRec readLane(Node L, long date, int hour, RawTrafficData result) throws Exception {

		int n = HeraStatMemXMLDecoder.getInt(L, "n", -1);
		
		HeraStatMemXMLDecoder.ensureChannel(result, n);
		
		// The tally starts at the base time plus the hour index. Hour 3 gives base plus three
		// hours; a missing index (-1) gives one hour before the base.
		VehicleTallyRec tally = result.header.T.create(n, 0, date + hour * RawFmtUtils.MSEC_IN_HOUR);
		
		for (Node node = L.getFirstChild(); node != null; node = node.getNextSibling()){
			
			int lastC = -1;
			if (node.getNodeName().equalsIgnoreCase("V")){
				lastC = readVolume(node, tally);
				// The total is the sum of the V counts, so V c=1 with 10 and c=2 with 5 gives 15.
				tally.trafficmonitoring.totalMotorized += lastC;
			} 
		}
		result.addTally(tally);
		return tally;
	}

	/**
	 * Integer.parseInt does not trim, so whitespace around the count throws. A repeated c
	 * overwrites that class count, but readLane still adds both values to the total.
	 */
	private int readVolume(Node V, VehicleTallyRec tally) {
		int c = HeraStatMemXMLDecoder.getInt(V, "c", 0);
		String value = V.getTextContent();
		int result = Integer.parseInt(value);
		tally.countsVehType.set(c, result);
		return result;
	}
	
	/**
	 * Any failure, such as a missing attribute or non-numeric text, returns defaultValue.
	 */
	protected static int getInt(Node n, String ATTR, int defaultValue){
		try{
			return Integer.parseInt(n.getAttributes().getNamedItem(ATTR).getNodeValue());
		} catch(Exception ex){
			return defaultValue;
		}
	}
	/**
	 * The channel is created only once and bound to the lane from ChannelLaneData.fromCode. Later
	 * calls do nothing.
	 */
	protected static void ensureChannel(RawTrafficData data, int LN) {
		if (!data.header.S.hasChannel(LN)){
			data.header.S.addChannel(LN).to1.lane = ChannelLaneData.fromCode(LN);
		}
	}

}
