/*
 * Turns vehicle XML into Vehicle objects and tally XML into WimnetTally objects. The file, string
 * and stream entry points build a DOM with external entities and DTD loading switched off, then
 * pass its first child to the Node-level methods, which do the real work. A vehicle's attributes
 * are read one by one, each in its own try block, so a missing or malformed attribute leaves that
 * field at its default and the record still parses. The two SimpleDateFormat fields are shared by
 * parseVehicle and parseTally, so any non-default format must be set through setDateTimeFormat
 * before parsing.
 */
package com.wellalin.traffic.common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class VehicleXMLParser {

	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
	public static final String DEFAULT_TIME_FORMAT = "HH:mm:ss.SSS";
	/**
	 * Element and attribute names; element names are compared ignoring case, while attribute
	 * lookups through getNamedItem need the exact spelling.
	 */
	public static final String TAG_VEHICLE_LIST = "vehiclelist";
	public static final String TAG_VEHICLE = "vehicle";
	public static final String TAG_DATE = "date";
	public static final String TAG_TIME = "time";
	public static final String TAG_AXLE = "axle";
	public static final String TAG_AXLEGROUP = "axlegroup";
	public static final String TAG_AXLEGROUPTYPE = "agtype";
	public static final String TAG_NUMBEROFAXLES = "numaxles";
	public static final String TAG_NUMBEROFGROUPS = "numgroups";
	public static final String TAG_MASS = "mass";
	public static final String TAG_SPEED = "speed";
	public static final String TAG_SPACING = "spacing";
	public static final String TAG_ESA = "esa";
	public static final String TAG_BALANCE = "balance";
	public static final String TAG_DIAMETER = "diam";
	public static final String TAG_TAGID = "tag";
	public static final String TAG_TAGLENGTH = "length";
	public static final String TAG_POSITIONID = "positionid";
	public static final String TAG_CLASS = "class";
	public static final String TAG_ID = "id";
	public static final String TAG_LANE = "lane";
	public static final String TAG_STATUS = "sts";
	public static final String TAG_HASAXLEINFO = "hasaxleinfo";
	public static final String TAG_IMG = "img";
	
	/**
	 * Built from the default patterns in the constructor, and left null if that fails.
	 */
	private SimpleDateFormat m_DateFormat = null;
	private SimpleDateFormat m_TimeFormat = null;
	
	/**
	 * Any exception from building the default formats is swallowed, which leaves both fields null;
	 * parseVehicle then keeps its default date and time, while parseTally throws when it meets a
	 * tdate element.
	 */
	public VehicleXMLParser() {
		try {
			setDateTimeFormat( VehicleXMLParser.DEFAULT_DATE_FORMAT, VehicleXMLParser.DEFAULT_TIME_FORMAT );
		} catch( Exception ignore ) {}
	}
	
	/**
	 * The date format is replaced first, so if the call for the time pattern throws, the parser
	 * keeps the new date format alongside the old time format.
	 */
	public void setDateTimeFormat( String dateFormat, String timeFormat ) throws Exception {
		m_DateFormat = TimeUtils.simpleDateFormat( dateFormat );
		m_TimeFormat = TimeUtils.simpleDateFormat( timeFormat );
	}
	
	/**
	 * Opens the named file and delegates to the stream overload, which parses the whole document.
	 */
	public VehicleList parseVehicles( String filename ) throws Exception {
		FileInputStream fileStream = new FileInputStream(filename);
		return parseVehicles( fileStream );
	}
	
	/**
	 * A new factory is built on every call, so the features set here apply only to this parse.
	 */
	public VehicleList parseVehicles( InputStream stream ) throws Exception {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		docBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		Document doc = docBuilder.parse (stream);
		return parseVehicles( doc );
	}

	/**
	 * The document's first child may be a processing instruction; the Node overload skips those
	 * before it looks for the list element.
	 */
	public VehicleList parseVehicles( Document doc ) throws Exception {
		return parseVehicles( doc.getFirstChild() );
	}
	
	/**
	 * Walks past processing instructions to the root, which must be named vehiclelist in any
	 * letter case, or the method throws. Only direct children named vehicle become entries;
	 * whitespace text, comments and other elements are passed over, so a list with no vehicle
	 * children gives an empty VehicleList.
	 */
	public VehicleList parseVehicles(Node n) throws Exception {
		VehicleList result = new VehicleList();
		// find start of the vehicle list
		while ( n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE ) {
			n = n.getNextSibling();
		}
		if ( ! n.getNodeName().equalsIgnoreCase(TAG_VEHICLE_LIST)) {
			throw new Exception("No vehicle list found");
		}
		n = n.getFirstChild();
		while ( n!=null) {
			if ( n.getNodeName().equalsIgnoreCase(TAG_VEHICLE)) {
				result.add( parseVehicle(n) );
			}
			n = n.getNextSibling();
		}
		return result;
	}
	
	/**
	 * The string is encoded with the platform default charset before the XML parser reads the
	 * bytes back.
	 */
	public Vehicle parseVehicleFromText( String text ) throws Exception {
		// create input stream from String
		ByteArrayInputStream bis = new ByteArrayInputStream(text.getBytes());
		// parse XML from InputStream we have created
		try {
			return parseVehicle( bis );
		} finally {
			// close stream
			bis.close();
		}
	}
	
	/**
	 * The stream is closed in finally, whether parsing succeeds or throws.
	 */
	public Vehicle parseVehicle( String filename ) throws Exception {
		FileInputStream fis = new FileInputStream(filename);
		try {
			return parseVehicle( fis );
		} finally {
			fis.close();
		}
	}
	
	public Vehicle parseVehicle( File in ) throws Exception {
		FileInputStream fis = new FileInputStream(in);
		try {
			return parseVehicle( fis );
		} finally {
			fis.close();
		}
	}

	/**
	 * Unlike parseVehicles, no processing instructions are skipped: the document's first child is
	 * treated as the vehicle element itself.
	 */
	public Vehicle parseVehicle(InputStream in) throws Exception {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		docBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		Document doc = docBuilder.parse (in);
		return parseVehicle( doc.getFirstChild() );
	}
	
	/**
	 * Reads the element's attributes into locals, builds either a full Vehicle from axle and
	 * axlegroup children or a VehicleSummary holding only counts, then copies the shared fields
	 * onto it. A missing attribute makes getNamedItem return null and a bad value makes parsing
	 * throw; either way the catch keeps the default, such as zero, the current time for date and
	 * the epoch for time.
	 */
	public Vehicle parseVehicle(Node n) throws Exception {
		int locid = 0;
		int lane = 0;
		double speedKm = 0;
		double grossmassTn = 0;
		int vehclass = 0;
		long id = 0;
		Date date = new Date();
		Date time = new Date(0);
		int numaxles = 0;
		int numgroups = 0;
		boolean hasAxleInfo = true;
		int tagid = 0;
		double length = 0.0;
		int status = 0;
		int img = 0;
		double esal = 0;
	
		try {
			NamedNodeMap attrs = n.getAttributes();
			id = Long.parseLong(	attrs.getNamedItem(TAG_ID).getNodeValue());
		} catch (Exception ignore) {}

		try {
			NamedNodeMap attrs = n.getAttributes();
			locid = Integer.parseInt(	attrs.getNamedItem(TAG_POSITIONID).getNodeValue());
		} catch (Exception ignore) {}

		try {
			NamedNodeMap attrs = n.getAttributes();
			lane = Integer.parseInt(	attrs.getNamedItem(TAG_LANE).getNodeValue());
		} catch (Exception ignore) {}
		
		try {
			NamedNodeMap attrs = n.getAttributes();
			speedKm = Double.parseDouble(	attrs.getNamedItem(TAG_SPEED).getNodeValue());
		} catch (Exception ignore) {}

		try {
			NamedNodeMap attrs = n.getAttributes();
			grossmassTn = Double.parseDouble(	attrs.getNamedItem(TAG_MASS).getNodeValue());
		} catch (Exception ignore) {}

		try {
			NamedNodeMap attrs = n.getAttributes();
			date = m_DateFormat.parse(	attrs.getNamedItem(TAG_DATE).getNodeValue());
		} catch (Exception ignore) {}

		try {
			NamedNodeMap attrs = n.getAttributes();
			time = m_TimeFormat.parse(attrs.getNamedItem(TAG_TIME).getNodeValue());
		} catch (Exception ignore) {}

		try {
			NamedNodeMap attrs = n.getAttributes();
			vehclass = Integer.parseInt(	attrs.getNamedItem(TAG_CLASS).getNodeValue());
		} catch (Exception ignore) {}
		
		try {
			NamedNodeMap attrs = n.getAttributes();
			numgroups = Integer.parseInt(	attrs.getNamedItem(TAG_NUMBEROFGROUPS).getNodeValue());
		} catch (Exception ignore) {}

		try {
			NamedNodeMap attrs = n.getAttributes();
			numaxles = Integer.parseInt(	attrs.getNamedItem(TAG_NUMBEROFAXLES).getNodeValue());
		} catch (Exception ignore) {}
		
		// Boolean.valueOf gives true only for "true" in any letter case, so an attribute present
		// with any other text, such as "1", selects the summary path.
		try {
			NamedNodeMap attrs = n.getAttributes();
			hasAxleInfo = Boolean.valueOf( attrs.getNamedItem( TAG_HASAXLEINFO ).getNodeValue() );
		} catch (Exception ignore) {}
		
		try {
			NamedNodeMap attrs = n.getAttributes();
			tagid = Integer.parseInt( attrs.getNamedItem( TAG_TAGID ).getNodeValue() );
		} catch (Exception ignore) {}
		
		try {
			NamedNodeMap attrs = n.getAttributes();
			length = Double.parseDouble( attrs.getNamedItem( TAG_TAGLENGTH ).getNodeValue() );
		} catch (Exception ignore) {}
		
		try {
			NamedNodeMap attrs = n.getAttributes();
			status = Integer.parseInt( attrs.getNamedItem( TAG_STATUS ).getNodeValue() );
		} catch (Exception ignore) {}
		
		try {
			NamedNodeMap attrs = n.getAttributes();
			img = Integer.parseInt( attrs.getNamedItem( TAG_IMG ).getNodeValue() );
		} catch (Exception ignore) {}
		
		try {
			NamedNodeMap attrs = n.getAttributes();
			esal = Double.parseDouble(attrs.getNamedItem( TAG_ESA ).getNodeValue());
		} catch (Exception ignore) {}
		
		// The time attribute parses to a Date on the epoch day, so its milliseconds act as a
		// time-of-day offset added to the date; with a UTC formatter, 01:30:00.000 adds 5,400,000.
		// With no date attribute, the offset is added to the current time.
		long datetime = date.getTime() + time.getTime();

		Vehicle result = null;
		// Axle and axlegroup children are added in document order; other child nodes are ignored.
		if( hasAxleInfo ) { // create new regular truck

			result = new Vehicle(0);
			Node n2 = n.getFirstChild();
			while ( n2!=null ) {
				String nodeName = n2.getNodeName();
				if(nodeName.equalsIgnoreCase(TAG_AXLE)) {
						result.addAxle( parseAxle(n2) );
				} 
				else 
				if(nodeName.equalsIgnoreCase(TAG_AXLEGROUP)) {
					result.addGroup( parseGroup(n2) );
				} 
				n2 = n2.getNextSibling();
		}
	} 
	else {
		// No child elements are read on this path; the counts come only from the numaxles and
		// numgroups attributes.
		VehicleSummary res = new VehicleSummary();
		res.setNumberOfAxles(numaxles);
		res.setNumberOfGroups(numgroups);
		result = res;
	}
	
	// The mass attribute is divided by 1000 before it is stored, so 42000 is stored as 42.0.
	result.setGrossMass(grossmassTn/1000.0);
	result.setTime(datetime);
	result.setSpeed(speedKm);
	result.setLocId(locid);
	result.setLane(lane);
	result.setVehicleClass(vehclass);
	result.setTransmetrictag(tagid);
	result.setVendorstatus(status);
	result.setLength(length);
	result.setImg(img);
	result.setESA(esal);
	result.setId(id);
	return result;
	
	}
	
	/**
	 * Mass is divided by 1000 like the vehicle mass, so 8500 becomes 8.5; spacing goes to the Axle
	 * constructor as read. Missing or unparsable values stay 0.0.
	 */
	public Axle parseAxle(Node n) throws ParseException {
		double mass = 0.0;
		double spacing = 0.0;
		double diameter = 0.0;
		double loaddist = 0.0;
		
		try {
			NamedNodeMap attrs = n.getAttributes();
			mass = Double.parseDouble(	attrs.getNamedItem(TAG_MASS).getNodeValue());
			mass /= 1000;
		} catch ( Exception ignore ) {}
		try {
			NamedNodeMap attrs = n.getAttributes();
			loaddist = Double.parseDouble(attrs.getNamedItem(TAG_BALANCE).getNodeValue());
		} catch ( Exception ignore ) {}
		try {
			NamedNodeMap attrs = n.getAttributes();
			spacing = Double.parseDouble(	attrs.getNamedItem(TAG_SPACING).getNodeValue());
		} catch ( Exception ignore ) {}
		
		
		Axle result = new Axle(mass, spacing);

		// setWheelDiameter is called only when the diam attribute is present and numeric;
		// otherwise the Axle keeps the diameter its constructor gave it.
		try {
			NamedNodeMap attrs = n.getAttributes();
			diameter = Double.parseDouble( attrs.getNamedItem( TAG_DIAMETER ).getNodeValue() );
			result.setWheelDiameter( diameter );
		} catch ( Exception ignore ) {}
		
		return result;
	}
	
	/**
	 * Each attribute sets its field only when it is present and numeric. The group mass is stored
	 * as read, without the division by 1000 applied to vehicle and axle masses.
	 */
	private AxleGroup parseGroup(Node n) throws ParseException {
		AxleGroup result = new AxleGroup();
		
		try {
			NamedNodeMap attrs = n.getAttributes();
			int axlegtype = Integer.parseInt( attrs.getNamedItem( TAG_AXLEGROUPTYPE ).getNodeValue() );
			result.setAxleGroupType( axlegtype );
		} catch ( Exception ignore ) {}	
		
		try {
			NamedNodeMap attrs = n.getAttributes();
			double esal = Double.parseDouble(attrs.getNamedItem( TAG_ESA ).getNodeValue());
			result.setESA( esal );
		} catch ( Exception ignore ) {}	
		
		try {
			NamedNodeMap attrs = n.getAttributes();
			double mass = Double.parseDouble(	attrs.getNamedItem(TAG_MASS).getNodeValue());
			result.setGroupMass( mass );
		} catch ( Exception ignore ) {}
		
		try {
			NamedNodeMap attrs = n.getAttributes();
			int numaxles = Integer.parseInt( attrs.getNamedItem(TAG_NUMBEROFAXLES).getNodeValue() );
		} catch (Exception ignore) {}

		return result;
	}


	/**
	 * Reads the tally from child elements rather than attributes, taking each element's first
	 * child as its text, so an empty element has no first child and the method throws. Known names
	 * set fields, and every other element is stored as a numeric property, where non-numeric text
	 * raises NumberFormatException. Date, hour and period are gathered first and applied after the
	 * loop, so element order does not matter.
	 */
	public WimnetTally parseTally( Node n )	throws Exception {

		WimnetTally result = new WimnetTally();
		
		long tdate = 0;
		int  thour = 0;
		int  periodId = 0;
		int  subPeriodDurationMins = 0;
		
		n = n.getFirstChild();
		while ( n!=null) {
			String nodeName = n.getNodeName();

			// Text and comment nodes between elements are skipped.
			if ( n.getNodeType()==Node.ELEMENT_NODE ) {
			
				final String nodeValue = n.getFirstChild().getNodeValue();
				if(nodeName.equalsIgnoreCase("lane")) {
					result.setLane(Integer.parseInt( nodeValue ));
				}
				
				if(nodeName.equalsIgnoreCase("channel")) {
					result.setChannel(Integer.parseInt( nodeValue ));
				} else if(nodeName.equalsIgnoreCase("tdate")) {
					tdate = m_DateFormat.parse( nodeValue ).getTime();
				} else if(nodeName.equalsIgnoreCase("thour")) {
					thour = Integer.parseInt( nodeValue );
				} else if(nodeName.equalsIgnoreCase("locid")) {
					result.setLocId( Integer.parseInt( nodeValue ) );
				} else if(nodeName.equalsIgnoreCase("spl")) {
					subPeriodDurationMins = Integer.parseInt( nodeValue );
				} else if(nodeName.equalsIgnoreCase("period")) {
					periodId = Integer.parseInt( nodeValue );
				} else if(nodeName.equalsIgnoreCase("numvehs")) {
					result.setVehCount(Integer.parseInt( nodeValue ));
				} else {
					result.setProperty(nodeName, Double.parseDouble( nodeValue ));
				}
			}
			n = n.getNextSibling();
		}
	
		// Both values stay 0 when their elements are absent.
		result.setSubperiod(periodId, subPeriodDurationMins);
		// The hour is added in milliseconds to the day's start, so thour 5 moves the time 5 hours
		// forward; without a tdate element the base is the epoch.
		result.setTime( tdate + thour*TimeUtils.MSEC_IN_HOUR );
		return result;
	}

	
}
