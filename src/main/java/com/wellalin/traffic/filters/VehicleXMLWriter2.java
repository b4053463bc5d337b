/*
 * Writes each vehicle as an XML <v> element holding its identity, timing, speed, masses,
 * legal-mass result and nested axle groups with per-axle mass and spacing. beforeOpen fetches a
 * legal-mass calculator for the site, and printVehicle uses it when one is present.
 * writeBoundingTags places a <vehicles> element inside the superclass's outer tags. printVehicle
 * and printAxleGroup write the elements between those tags, formatting decimals to three places.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Axle;
import com.wellalin.traffic.common.AxleGroup;
import com.wellalin.traffic.common.TrafficTag;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleTextGraphics;
import com.ixnovia.io.XMLWriter;

import java.text.DecimalFormat;

import org.solrinix.cal44.CRPCALUtils;

public class VehicleXMLWriter2 extends VehicleXMLWriter {
	/**
	 * Shared three-decimal format for masses, speed, length and axle values; for example 12.3456
	 * is written as "12.346".
	 */
	private DecimalFormat df = new DecimalFormat("0.000");
	private VehicleTextGraphics vtg = new VehicleTextGraphics();
	/**
	 * Stays null until beforeOpen runs, and also when the site yields no calculator; printVehicle
	 * then falls back to the vehicle's own legal mass and an empty code.
	 */
	private EnforcementFilter legalClassifier = null;

	public VehicleXMLWriter2() {
		super();
	}

	public VehicleXMLWriter2(XMLWriter out, String rootElement) {
		super(out, rootElement);
	}

	@Override
	public void beforeOpen() throws Exception {
		super.beforeOpen();
		legalClassifier = CRPCALUtils.getCalculator(getSite());
	}

	@Override
	protected void writeBoundingTags(XMLWriter out, boolean openOrClose)
			throws Exception {
		// Opening writes the superclass tags before <vehicles>, and closing writes </vehicles>
		// first, so the two levels nest correctly.
		if (openOrClose) {
			// open everything
			super.writeBoundingTags(out, true); // will write all details tags
			out.writeOpenTag("vehicles");
		} else {
			out.writeCloseTag("vehicles");
			super.writeBoundingTags(out, false); // will wrap up details tag
		}
	}

	@Override
	protected void printVehicle(XMLWriter pw, Vehicle vehicle) {
		try {
			pw.writeOpenTag("v");
			// The nested finally blocks close <ags> and <v> even when a field fails, so the
			// element is always closed and any error comment lands after it.
			try {
				pw.writeTag("locid", vehicle.getLocId());
				pw.writeTag("ln", checkLane(vehicle.getLocId()));
				pw.writeTag("vid", vehicle.getId());
				pw.writeTag("vdate", m_DateFormat.format(vehicle.getDate()));
				pw.writeTag("vtime", m_TimeFormat.format(vehicle.getDate()));
				pw.writeTag("spd", df.format(vehicle.getSpeed()));
				pw.writeTag("nax", vehicle.numberOfAxles());
				pw.writeTag("ngp", vehicle.numberOfGroups());
				pw.writeTag("pat", vtg.getGroupPattern(vehicle, "-"));
				pw.writeTag("vehc", vehicle.getVehicleClass());
				pw.writeTag("vehc2", vehicle.getVehicleClass2());
				pw.writeTag("gvm", df.format(vehicle.grossMass()));
				pw.writeTag("tar", df.format(vehicle.getTareMass()));
				pw.writeTag("fre", df.format(getFreight(vehicle)));
				pw.writeTag("esa", df.format(vehicle.getESA()));

				pw.writeTag("lgl",
						df.format(legalClassifier!=null ? legalClassifier.getLegalGVM(vehicle) : vehicle
								.getLegalMass()));
				pw.writeTag("lglc",
						legalClassifier!=null ? legalClassifier.getVehicleCode(vehicle) : "");
				pw.writeTag("len", df.format(vehicle.getLength()));
				pw.writeTag("code", vehicle.getVendorstatus());
				pw.writeTag("tag", new TrafficTag(vehicle.getTransmetrictag()).toString());
				pw.writeOpenTag("ags");
				try {
					// A vehicle with no groups has all its axles placed in one new AxleGroup, so
					// every axle is still written under <ags>.
					if (vehicle.numberOfGroups() == 0) {
						AxleGroup gp = new AxleGroup();
						for (int i = 0; i < vehicle.numberOfAxles(); i++)
							gp.addAxle(vehicle.getAxle(i));
						printAxleGroup(pw, gp);
					} else {
						for (int i = 0; i < vehicle.numberOfGroups(); i++)
							printAxleGroup(pw, vehicle.getGroup(i));
					}
				} finally {
					pw.writeCloseTag("ags");
				}
			} finally {
				pw.writeCloseTag("v");
			}
		} catch (Exception ex) {
			// A failure anywhere in the element is written as an XML comment of the vehicle id and
			// the exception message rather than thrown.
			String value = vehicle.getId() + " " + ex.getMessage();
			pw.writeComment(value);
		}
		pw.flush();
	}

	private void printAxleGroup(XMLWriter pw, AxleGroup ag) {
		pw.writeOpenTag("ag");
		try {
			pw.writeTag("agtp", ag.getAxleGroupType());
			// Group ESA is written unformatted, unlike the other numeric values.
			pw.writeTag("agesa", ag.getESA());
			try {
				pw.writeOpenTag("axls");
				for (int a = 0; a < ag.numberOfAxles(); a++) {
					Axle axle = ag.getAxle(a);
					pw.writeOpenTag("axl");
					try {
						pw.writeTag("axlm", df.format(axle.getMass()));
						pw.writeTag("axll", df.format(axle.getSpacing()));
					} finally {
						pw.writeCloseTag("axl");
					}
				}
			} finally {
				pw.writeCloseTag("axls");
			}
		} finally {
			pw.writeCloseTag("ag");
			pw.flush();
		}
	}

	/**
	 * Freight is gross minus tare, clamped at zero: gross 30.0 and tare 12.0 give 18.0, while
	 * gross 10.0 and tare 12.0 give 0.
	 */
	private double getFreight(Vehicle vehicle) {
		double result = vehicle.grossMass() - vehicle.getTareMass();
		if (result < 0)
			result = 0;
		return result;
	}

}
