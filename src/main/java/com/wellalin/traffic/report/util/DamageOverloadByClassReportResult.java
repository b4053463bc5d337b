package com.wellalin.traffic.report.util;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.common.Axle;
import com.wellalin.traffic.common.AxleGroup;
import com.wellalin.traffic.common.AxleGroupType;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleXMLParser;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.report.ReportResult;
import com.ixnovia.io.XMLWriter;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Result of DamageOverloadByClassReport
 */
public class DamageOverloadByClassReportResult extends ReportResult implements XMLReportResult {

	private int totalHours = 0;
	
	//Vehicles that typify each vehicle class
	private Vehicle[] total = new Vehicle[14];

	//group index by axle group type code
	private int[] indexByType = new int[AxleGroupType.QUAD_DUAL.code + 1];
	
	/**
	 * Create a new (standard 14 vehicle class) result.
	 */
	public DamageOverloadByClassReportResult() {
		for (int vehClass = 0; vehClass < numberOfVehicleClasses(); vehClass++) {
			Vehicle veh = new Vehicle(10);
			veh.setVehicleClass(vehClass);
			// A tiny non-zero gross mass is the starting value; overloaded vehicles add their
			// excess ESA onto it.
			veh.setGrossMass(0.001);
			
			//standard axle group types
			veh.addGroup(newGroup(1, AxleGroupType.SINGLE_STEER));
			veh.addGroup(newGroup(2, AxleGroupType.SINGLE_NONSTEER));
			veh.addGroup(newGroup(3, AxleGroupType.SINGLE_DUAL));
			
			veh.addGroup(newGroup(4, AxleGroupType.TANDEM_SINGLE_STEER));
			veh.addGroup(newGroup(5, AxleGroupType.TANDEM_SINGLE_NONSTEER));
			veh.addGroup(newGroup(6, AxleGroupType.TANDEM_DUAL));
			
			veh.addGroup(newGroup(7, AxleGroupType.TRI_SINGLE));
			veh.addGroup(newGroup(8, AxleGroupType.TRI_DUAL));
			
			veh.addGroup(newGroup(9, AxleGroupType.QUAD_SINGLE));
			veh.addGroup(newGroup(10, AxleGroupType.QUAD_DUAL));
			
			total[vehClass] = veh;
		}
	}
	
	/*
	 * Add new AxleGroup to indexByType
	 * then return new object
	 */
	private AxleGroup newGroup(int index, AxleGroupType type) {
		// indexByType maps a group type code to its 1-based position in the class vehicle, so
		// lookups use index - 1.
		indexByType[type.code] = index;
		AxleGroup result = new AxleGroup();
		result.setAxleGroupType(type);
		return result;
	}
	
	public double getExcessESAPerVehicleClass(int vehclass) {
		// The typical vehicle's fields are reused as counters: id as vehicle count,
		// wellalin tag as overloaded count, gross mass (read here) as summed excess ESA.
		return total[vehclass].grossMass(); 
	}	
	
	public int getCountPerVehicleClass(int vehclass) {
		return (int) total[vehclass].getId(); 
	}
	
	public int numberOfVehicleClasses() {
		return total.length;
	}
	
	public void add(WimnetTally tly) throws Exception {
		//only used to count the number of hours considered
		totalHours++;
	}
	
	/**
	 * Add the effect of a vehicle. The array of excess damage info must correspond to the
	 * axle groups in the veh.
	 * @param veh
	 * @param excessESAPerGroup
	 * @return true
	 */
	public boolean add(Vehicle veh, double[] excessESAPerGroup) throws Exception {
		double excessESA = 0.0;
		for (int i = 0; i < excessESAPerGroup.length; i++) {
			excessESA += excessESAPerGroup[i];
		}
		
		int vehClass = veh.getVehicleClass();
		boolean isOverloaded = excessESA > 0.0;
		
		//counts
		Vehicle typicalVeh = total[vehClass];
		// For example, three vehicles of class 5, one overloaded by 0.2 ESA, leave id 3, tag 1 and
		// gross mass 0.201.
		typicalVeh.setId(typicalVeh.getId() + 1);
		typicalVeh.setESA(typicalVeh.getESA() + veh.getESA());
		if (isOverloaded) {
			typicalVeh.setTransmetrictag(typicalVeh.getTransmetrictag() + 1);
			typicalVeh.setGrossMass(typicalVeh.grossMass() + excessESA);
		}
		
		for (int g = 0; g < veh.numberOfGroups(); g++) {
			AxleGroup vehGroup = veh.getGroup(g);
			// Per-position counters use axle fields: wheel diameter counts axles seen, spacing
			// counts overloaded ones, mass sums excess ESA.
			Axle axle = typicalVeh.getAxle(g);
			axle.setWheelDiameter(axle.getWheelDiameter() + 1); //count
			if (isOverloaded) {
				axle.setMass(axle.getMass() + excessESAPerGroup[g]);
				axle.setSpacing(axle.getSpacing() + 1); //count of overloaded axles
			}
			
			//accumulate per axle group type
			/*
			 * Assume:
			 *   You only deal with these types, whether or not there's
			 *   an axle or axles of that type in this vehicle or not!! 
			 */
			int agt = vehGroup.getAxleGroupType();
			// Group type 0 is skipped, so only typed groups accumulate per-type totals.
			if (agt > 0) {
				int index = indexByType[agt];
				AxleGroup currentGroup = typicalVeh.getGroup(index - 1);
				currentGroup.setESA(currentGroup.getESA() + vehGroup.getESA());
				if (isOverloaded) {
					currentGroup.setGroupMass(currentGroup.getGroupMass() + excessESAPerGroup[g]);
				}
			}
		}
		
		return true;
	}

	
	public void readStream(InputStream in) throws Exception {
		//need to read xml
		//find "wellalin --> reportresult - then configure with
		//VehicleXMLParser
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setXIncludeAware(false);
		docBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		Document doc = docBuilder.parse(in);
		
		Node n = doc.getFirstChild();
		
		// The root may be reportresult itself or a wellalin wrapper whose children include it.
		if (n.getNodeName().equals("reportresult")) {
			//good - run on n
		} else {
			//to find first child of "wellalin"
			n = findSibling(n, "wellalin");
			n = n.getFirstChild();
		}
		
		configureFrom(n, "reportresult");
	}
	
	private Node findSibling(Node n, String siblingName) {
		String name = n.getNodeName();
		do {
			if (name != null) {
				if (name.equalsIgnoreCase(siblingName)) return n;
				n = n.getNextSibling();
				name = (n != null) ? n.getNodeName() : null;
			}
		} while (name != null);
		return null;
	}
	
	private void configureFrom(Node n, String find) throws Exception {
		n = findSibling(n, find);
		// A missing reportresult element is reported as cannotReportOnSite.
		if (n == null) ThrowWimnetException.cannotReportOnSite();
		
		//now run through looking for "summary" and "esatotals" elements
		//and configure accordingly...
		VehicleXMLParser parser = new VehicleXMLParser();
		
		n = n.getFirstChild();
		while (n != null) {
			
			if (n.getNodeName().equalsIgnoreCase("summary")) {
				readSummary(n.getFirstChild());
				
			} else if (n.getNodeName().equalsIgnoreCase("esatotals")) {
				Node v = n.getFirstChild();
				while (v != null) {
					if (v.getNodeName().equalsIgnoreCase("vehicle")) {
						Vehicle vehicle = parser.parseVehicle(v);
						// Parsed vehicles replace the default class entries, keyed by their own
						// vehicle class.
						total[vehicle.getVehicleClass()] = vehicle;
					}
					v = v.getNextSibling();
				}
			}
			
			n = n.getNextSibling();
		}
	}
	
	public void writeStream(OutputStream os, String EOL) throws Exception {	
		writeXML(new PrintWriter(os));
	}
	
	public void writeXML(PrintWriter os) throws Exception {	
		VehicleXMLWriterForReport vehWriter = new VehicleXMLWriterForReport();
		
		XMLWriter writer = new XMLWriter(os);
		Properties p = new Properties();
		p.setProperty("id", "damageoverloadbyclassreportresult");			
		writer.writeOpenTag("reportresult", p);

		printSummary(writer);

		p = new Properties();
		p.setProperty("numberofclasses", Integer.toString(numberOfVehicleClasses()));		
		writer.writeOpenTag("esatotals", p);
		for (int vehClass = 0; vehClass < numberOfVehicleClasses(); vehClass++) {
			Vehicle veh = total[vehClass];
			vehWriter.printVehicle(writer, veh);
		}
		writer.writeCloseTag("esatotals");

		writer.writeCloseTag("reportresult");
		writer.flush();
	}
	
	private void printSummary(XMLWriter writer) throws Exception {
		writer.writeOpenTag("summary");
		// Only whole days are written, so 30 hours becomes 1 day and reads back as 24 hours.
		writer.writeTag("totaldays", totalHours/24);
		writer.writeCloseTag("summary");
		writer.flush();
	}
	
	private void readSummary(Node v) throws Exception {
		while (v != null) {
			if (v.getNodeName().equalsIgnoreCase("totaldays")) {
				totalHours = 24 * Integer.parseInt(v.getFirstChild().getNodeValue());
			}
			v = v.getNextSibling();
		}
	}

	public void printCSVFile(String fileName) throws Exception {
		FileOutputStream fos = new FileOutputStream(fileName);
		PrintStream ps = new PrintStream(fos);
		try {
			printCSV(ps);
		} finally {
			ps.close();
		}
	}
	
	public void printCSV(PrintStream ps) throws Exception {
		//grid of vehicle class x axle group x column
		double[][][] resultGrid = new double[14][10][8];
		for (int vehClass = 0; vehClass < numberOfVehicleClasses(); vehClass++) {
			Vehicle veh = total[vehClass];
			resultGrid[vehClass][0][4] = veh.getId();
			resultGrid[vehClass][0][5] = veh.getTransmetrictag();
			resultGrid[vehClass][0][3] = veh.getESA();
			resultGrid[vehClass][0][0] = veh.grossMass();
			
			for (int grp = 0; grp < 10; grp++) {
				resultGrid[vehClass][grp][1] = veh.getAxle(grp).getMass();
				resultGrid[vehClass][grp][2] = veh.getGroup(grp).getMass();
				resultGrid[vehClass][grp][6] = veh.getAxle(grp).getSpacing();
				resultGrid[vehClass][grp][7] = veh.getAxle(grp).getWheelDiameter();
			}
		}
		
		// Only classes 1 to 12 are printed; classes 0 and 13 are built but left out of the CSV.
		for (int vehClass = 1; vehClass < 13; vehClass++) {
			for (int grp = 0; grp < 10; grp++) {
				for (int col = 0; col < 8; col++) {
					ps.print(resultGrid[vehClass][grp][col]);
					ps.print(','); //advisable to leave an extra comma at end
				}
				ps.println();
				ps.flush();
			}
		}
		
		// The final line is the number of whole days, totalHours divided by 24.
		ps.println(totalHours/24);
	}
	
}
