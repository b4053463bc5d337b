/*
 * Collects headways in a histogram and, for each headway below the catch threshold, keeps a
 * Vehicle that carries it as its first axle spacing. getVehicles can filter those vehicles by
 * headway. writeStream writes an element with the threshold as an attribute, then the kept
 * vehicles, then a "histogram" element. readStream expects that layout: it parses vehicles from
 * the first child and then finds the histogram among its siblings.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleList;
import com.wellalin.traffic.common.VehicleXMLParser;
import com.wellalin.traffic.filters.VehicleXMLWriter;
import com.wellalin.traffic.report.ReportResultIO;
import com.ixnovia.io.XMLWriter;
import com.ixnovia.math.Histogram;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 *   A report result that stores headways in histogram bins. 
 */
public class HeadwayHistogramReportResult extends HistogramReportResult {

	/**
	 * Replaced by the list given to the two-argument constructor and by readStream.
	 */
	private VehicleList m_Vehs = new VehicleList();

	/**
	 * The threshold is strict: with 10.0, a headway of 9.9 is kept as a vehicle, while one of 10.0
	 * is only counted in the histogram.
	 */
	private double m_MinVehicleCatch = 10.0;

	public static final String TAG_HEADWAY_HISTOGRAM = "headwayhistogram";
	public static final String TAG_MIN_VEHICLE_CATCH = "minvehiclecatch";

	public HeadwayHistogramReportResult(Histogram data, VehicleList list) {
		super(data);
		m_Vehs = list;
	}

	public HeadwayHistogramReportResult(Histogram data) {
		super(data);
	}

	public HeadwayHistogramReportResult() {
		super(new Histogram());
	}

	public int numberOfLowVehicles() {
		return m_Vehs.size();
	}

	public VehicleList getVehicles() {
		return m_Vehs;
	}

	/**
	 * The headway was stored as the first axle spacing by both addVeh forms.
	 */
	public VehicleList getVehicles(boolean excludeZeroHeadway) {
		VehicleList result = new VehicleList();
		for(int i=0;i<m_Vehs.size();i++) {
			Vehicle veh = m_Vehs.getVehicle(i);
			if (excludeZeroHeadway) {
				double headway = veh.getAxle(0).getSpacing();
				// Negative headways are dropped along with zero.
				if (headway>0) result.add(veh);
			} else {
				result.add(veh);
			}
		}
		return result;
	}

	/**
	 * Every value goes into the histogram; only those under the catch threshold keep a vehicle,
	 * holding just its id and the headway as the spacing of a massless axle.
	 */
	public void addVeh(double value, long vehid) {
		getHistogram().add(value);
		if (value<m_MinVehicleCatch) {

			Vehicle veh = new Vehicle();
			veh.addAxle(0.0, value);
			veh.setId(vehid);
			m_Vehs.add(veh);
		}
	}

	public void addVeh(double value, int locid, long vehid, long veh_date, double speed, double gross_mass, int veh_class, double  veh_length) {
		getHistogram().add(value);
		if (value<m_MinVehicleCatch) {

			Vehicle veh = new Vehicle();
			// Here the axle also carries the gross mass, where the short form uses 0.0.
			veh.addAxle(gross_mass, value);
			veh.setId(vehid);
			veh.setLocId(locid);
			veh.setTime(veh_date);
			veh.setSpeed(speed);
			veh.setVehicleClass(veh_class);
			veh.setLength(veh_length);
			m_Vehs.add(veh);
		}
	}


	public double getMinVehicleCatch() {
		return m_MinVehicleCatch;
	}

	/**
	 * Affects only later addVeh calls; vehicles already kept or dropped are not re-sorted.
	 */
	public void setMinVehicleCatch(double value) {
		m_MinVehicleCatch = value;
	}




	public void readStream(InputStream in) throws Exception {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// no external entities or DTDs
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		Document doc = docBuilder.parse(in);

		Node node = doc.getFirstChild();
		// The root must carry the minvehiclecatch attribute, and reading it replaces the threshold
		// for any later addVeh.
		m_MinVehicleCatch = Double.parseDouble(node.getAttributes().getNamedItem(TAG_MIN_VEHICLE_CATCH).getNodeValue());
		node = node.getFirstChild();
		VehicleXMLParser parser = new VehicleXMLParser();
		// The vehicle list read here replaces the current one. configureFrom then walks from the
		// same first child across its siblings to the histogram element.
		m_Vehs = parser.parseVehicles(node);
		configureFrom(node, "histogram");

	}

	public void writeStream(OutputStream os, String EOL) throws Exception {
		XMLWriter writer = new XMLWriter(os);

		Properties props = new Properties();
		props.setProperty(TAG_MIN_VEHICLE_CATCH, String.valueOf(getMinVehicleCatch()));


		writer.writeOpenTag(TAG_HEADWAY_HISTOGRAM, props);



		VehicleXMLWriter vwr = new VehicleXMLWriter(writer, null);
		// Vehicles are written before the histogram, the order readStream relies on.
		vwr.printVehicles(getVehicles());
		writer.flush();

		ReportResultIO.writeHistogram("histogram", getHistogram(), writer);

		writer.writeCloseTag(TAG_HEADWAY_HISTOGRAM);

		writer.flush();
	}

}
