/*
 * Reads a Hera Mem XML file of per-vehicle records into RawTrafficData. Each vehicle becomes a
 * VehicleRec with its class, speed and axles on the channel named by its lane number. The unit
 * system comes from an earlier Settings element. When the vehicles are read, the header is derived
 * from what they contained: the time range, a speed field, a class field and the highest class.
 * loadMem fills an existing RawTrafficData, which lets Stat tallies and Mem vehicles share one
 * header. loadMems returns one fresh RawTrafficData per File element.
 */
package com.wellalin.traffic.codecs.ecm;

import solvedex.formats.units.EnumMassUnit;
import solvedex.formats.units.EnumShortLengthUnit;
import solvedex.formats.units.EnumSpeedUnit;
import solvedex.traffic.formats.AxleFieldsEnum;
import solvedex.traffic.formats.AxleRec;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.VehicleFieldsEnum;
import solvedex.traffic.formats.VehicleRec;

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
 * Supports decoding a Mem file from Hera Stat file format.
 * 
 */
public class HeraMemXMLDecoder {

	/**
	 * The stream is closed in the finally block even when parsing throws.
	 */
	public static List<RawTrafficData> loadMems(File rawFile) throws Exception {
		FileInputStream f = new FileInputStream(rawFile);
    	try{
    		HeraMemXMLDecoder decoder = new HeraMemXMLDecoder();
    		return decoder.load(f);
    	} finally {
    		f.close();
    	}
	}
	/**
	 * The input is parsed to a DOM and the stream closed before the tree is walked. Only the
	 * document's direct children are checked, so File must be the root element. The method returns
	 * true after filling result from the first File node, or false if none matches.
	 */
	public static boolean loadMem(File rawFile, RawTrafficData result) throws Exception {
		Document doc = null;
		FileInputStream fis = new FileInputStream(rawFile);
		try {      
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// These settings turn off external general entities, external parameter entities,
			// external DTD loading and entity expansion for this parser.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			
			//parse using builder to get DOM representation of the XML file
			doc = docBuilder.parse(fis);
		} finally {
    		fis.close();
    	}
		
		// Query the XML, and look at the File node
		for (Node node = doc.getFirstChild(); node != null; node = node.getNextSibling()){				
			if (node.getNodeName().equalsIgnoreCase("File")){
				HeraMemXMLDecoder d = new HeraMemXMLDecoder();
				d.readFileData(node, result);			
				return true;
			}
		}
		return false;
		
	}
    /**
     * Uses the same parser settings as loadMem.
     */
    private List<RawTrafficData> load(InputStream fis) throws Exception{  
				
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		docBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

		//parse using builder to get DOM representation of the XML file
		Document doc = docBuilder.parse(fis);
		return parse(doc);
	}
    
 
	/**
	 * Returns an empty list when the root element is not named File.
	 */
	private List<RawTrafficData> parse(Node doc) throws Exception{  
		
		List<RawTrafficData> result = new ArrayList<RawTrafficData>();
		

		// Query the XML, and look at the File node
		for (Node node = doc.getFirstChild(); node != null; node = node.getNextSibling()){				
			if (node.getNodeName().equalsIgnoreCase("File")){
				RawTrafficData data = new RawTrafficData();
				readFileData(node, data);
				result.add(data);
			}
		}
		return result;		
	}
	
	/**
	 * Defaults to true (SI). Only a System child whose text is exactly "2" switches to US units,
	 * so text padded with whitespace stays SI. If there are several System children, the last one
	 * decides.
	 */
	private boolean readSettingsData(Node Settings, RawTrafficData result){
		
		boolean SI_or_US = true;
		for (Node node = Settings.getFirstChild(); node != null; node = node.getNextSibling()){
			if (node.getNodeName().equalsIgnoreCase("System")){
				String System = node.getTextContent();
				if (System.equals("2")){ 
					SI_or_US = false;
				}					
				
			}
		}
		return SI_or_US;
	}
	
	/**
	 * The axle mass and spacing fields are declared before any vehicle is read. A missing SN
	 * attribute makes getNamedItem return null and throws. The unit flag changes in document
	 * order, so a Settings element placed after some Vehicle elements does not apply to them.
	 */
	private void readFileData(Node File, RawTrafficData result) throws Exception {
		result.header.VA.addField(AxleFieldsEnum.amass);
		result.header.VA.addField(AxleFieldsEnum.aspace);
		
		result.header.S.SI.set(File.getAttributes().getNamedItem("SN").getNodeValue());
		
		boolean SI_or_US = true; // true = SI; false = US
				
		for (Node node = File.getFirstChild(); node != null; node = node.getNextSibling()){
			if (node.getNodeName().equalsIgnoreCase("Settings")){
				SI_or_US = readSettingsData(node, result);
			
			} else if (node.getNodeName().equalsIgnoreCase("Vehicle")){				
				readVehicleData(node, SI_or_US, result);
			}
		}
		
		figureOutHeaderBasedOnWhatVehicleContained(result);
	}
	
	/**
	 * Makes one pass over every observation. It widens the header range to cover each vehicle
	 * time; when loadMem runs after a Stat load, that range already holds the tally span. It adds
	 * the speed field at the first vehicle with positive speed. At the first vehicle with a
	 * positive class, it adds the class field and resets the class table. Vehicles with class 0
	 * are ignored for classes.
	 */
	private void figureOutHeaderBasedOnWhatVehicleContained(RawTrafficData result) {
		boolean hasSpeed = false;
		boolean hasClass = false;
		for(VehicleRec v : result.observations()){
			if ( ! result.header.S.SR.hasStartTime() ){
				result.header.S.SR.setStartTime(v.getTime());
				result.header.S.SR.setEndTime(v.getTime());
			} else {
				result.header.S.SR.update(v.getTime());
			}
			if ( ! hasSpeed ) {
				if ( v.speedKph > 0 ){
					result.header.VV.addField(VehicleFieldsEnum.speed);
					hasSpeed = true;
				}
			}
			if ( v.otherClassifications.vclassType[0] > 0 ){
				if ( ! hasClass ){
					result.header.VV.addField(VehicleFieldsEnum.vclass);
					hasClass = true;
					result.header.T.TC.setAll("unknown", 0, 0); // TODO: move lowest and highest to otherClassifications
				}
				// HighestClassID starts at 0 after setAll, so it ends as the largest CA value
				// seen.
				if ( v.otherClassifications.vclassType[0] > result.header.T.TC.HighestClassID ){
					result.header.T.TC.HighestClassID = v.otherClassifications.vclassType[0];
				}
			}
		}
		// The range is replaced by the trimHour value of its start and end. One hour is added to
		// the end when trimming changed it. For example, if trimHour cuts to the hour, an end of
		// 14:20 becomes 15:00, while an end of 15:00 stays 15:00.
		if ( result.header.S.SR.isCompletelySet() ){
			long startT = RawFmtUtils.trimHour(result.header.S.SR.getStartTime()).getTimeInMillis();
			GregorianCalendar endT = RawFmtUtils.trimHour(result.header.S.SR.getEndTime());
			if ( endT.getTimeInMillis() != result.header.S.SR.getEndTime() ){
				endT.add(Calendar.HOUR_OF_DAY, 1);
			}
			result.header.S.SR.set(startT, endT.getTimeInMillis());
		}
	}
	/**
	 * A missing or non-numeric LN gives lane 0. The channel is ensured before the record is
	 * created on it. The record is added to the data only after all its child elements have been
	 * read.
	 */
	private VehicleRec readVehicleData(Node Vehicle, boolean SI_or_US, RawTrafficData data) throws Exception{
				
		int LN = HeraStatMemXMLDecoder.getInt(Vehicle, "LN", 0);
        
        // The vehicle time is taken as given, without any time zone adjustment
        String DATE = Vehicle.getAttributes().getNamedItem("DATE").getNodeValue();
        long timeUTCNotAccountedFor = HeraStatMemXMLDecoder.toDateTime(DATE);
        
        HeraStatMemXMLDecoder.ensureChannel(data, LN);
        
        VehicleRec result = data.header.VV.create(LN, timeUTCNotAccountedFor);
        
		for (Node node = Vehicle.getFirstChild(); node != null; node = node.getNextSibling()){
			
			if (node.getNodeName().equalsIgnoreCase("Category")){
				readCategoryData(node, result);
			} else if (node.getNodeName().equalsIgnoreCase("Measure")){				
				readMeasureData(node, SI_or_US, result);
			} else if (node.getNodeName().equalsIgnoreCase("Axle")){				
				readAxleData(node, SI_or_US, result);
			}
		}
		
		data.addObservation(result);
		return result;
	}

	private void readCategoryData(Node Category, VehicleRec result) throws Exception {
		// A missing CA gives 0, which figureOutHeaderBasedOnWhatVehicleContained treats as
		// unclassified.
		result.otherClassifications.vclassType[0] = HeraStatMemXMLDecoder.getInt(Category, "CA", 0);		
	}

	private void readMeasureData(Node Measure, boolean SI_or_US, VehicleRec result) throws Exception {
		
		// A missing SPEE gives 0, which the header step treats as no speed.
		int SPEE = HeraStatMemXMLDecoder.getInt(Measure, "SPEE", 0);
		
		if (SI_or_US) {
			result.speedKph = (double)SPEE; // it is given as though Kph...
		} else {
			result.speedKph = EnumSpeedUnit.mph.toMetric(SPEE);
		}
		
	}
	
    /**
     * Each Axle element appends one axle. A missing DT or WT gives 0. SI example: DT 350 gives 3.5
     * m and WT 45 gives 4500 kg. US example: DT 350 gives 3.5 ft and WT 45 gives 4500 lb, each
     * converted by its unit enum.
     */
    private void readAxleData(Node Axle, boolean SI_or_US, VehicleRec result) throws Exception{
    	
    	AxleRec axle = result.addAxle();
    	
    	int DT = HeraStatMemXMLDecoder.getInt(Axle, "DT", 0);
    	int WT = HeraStatMemXMLDecoder.getInt(Axle, "WT", 0);
    	
    	if (SI_or_US) {
    		axle.aspaceMeters = (double)DT / (double)100; // measured in cm
    		axle.amassKg = (double)WT * (double)100; // given in units of 100 kg
    	} else {
    		axle.aspaceMeters = EnumShortLengthUnit.foot.toMetric(DT / (double)100); // measured in hundredths of a foot
    		axle.amassKg = EnumMassUnit.lb.toMetric((double)WT * (double)100); // given in units of 100 lb
    	}
    	
    }

}
