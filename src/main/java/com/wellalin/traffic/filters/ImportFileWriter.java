/*
 * Writes each vehicle passed to doFilter as fixed-width, space-separated lines into three text
 * files opened by beforeOpen: one line per vehicle, one per axle group and one per axle. Group and
 * axle lines repeat the vehicle id and date so they can be joined back to their vehicle. The three
 * writers are shared state, so beforeOpen must run before any filtering, and beforeClose ends
 * their use.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Axle;
import com.wellalin.traffic.common.AxleGroup;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
 * Writes vehicles, axle groups and axles as fixed-width text to .vehicle, .group and .axle files for import.
 */

public class ImportFileWriter extends VehicleConsumer {

    /**
     * Pads to 11 digits, so id 42 prints as 00000000042; DecimalFormat widens rather than
     * truncates larger numbers, so columns stay aligned only while values fit.
     */
    private DecimalFormat idformat = new DecimalFormat("00000000000");
    private DecimalFormat timeformat = new DecimalFormat("0.0000000");
    private SimpleDateFormat dateformat = TimeUtils.simpleDateFormat("yyyy-MM-dd");
    private DecimalFormat axlegroupsformat = new DecimalFormat("00");
    private DecimalFormat speedformat = new DecimalFormat("000");
    private DecimalFormat lengthformat = new DecimalFormat("000000");
    /**
     * Receives values multiplied by 1000 and rounded to whole numbers, so 12.5 prints as 012500.
     */
    private DecimalFormat massformat = new DecimalFormat("000000");
    private DecimalFormat classformat = new DecimalFormat("000");
    
    private PrintWriter file_veh;
    private PrintWriter file_group;
    private PrintWriter file_axle;
    
    /**
     * Counter for ids given to vehicles that arrive with id 0.
     */
    private int producedvehicles = 0;
	
	public ImportFileWriter() {
		super(1, false);
	}
	
	@Override
	public void beforeOpen() throws Exception {
		// Replaces the text after the last dot, so data/site.csv gives data/site.vehicle; an
		// address with no dot makes substring throw.
		String vehfilename = this.getFileAddress().substring(0,this.getFileAddress().lastIndexOf('.'))+".vehicle";
		String groupfilename = this.getFileAddress().substring(0,this.getFileAddress().lastIndexOf('.'))+".group";
		String axlefilename = this.getFileAddress().substring(0,this.getFileAddress().lastIndexOf('.'))+".axle";
		file_veh = new PrintWriter(new FileOutputStream(vehfilename));
		file_group = new PrintWriter(new FileOutputStream(groupfilename));
		file_axle = new PrintWriter(new FileOutputStream(axlefilename));
	}

	@Override
	public boolean doFilter(Vehicle vehicle) throws Exception {
		
		// Only vehicles without an id take one from the counter, in arrival order; vehicles that
		// already have an id keep it, and ids are not checked for clashes.
		if (vehicle.getId()==0) {
			vehicle.setId(producedvehicles++);
		}
		
		writeVehicle(vehicle);
		for (int i=0; i<vehicle.numberOfGroups(); i++) {
			writeGroup(vehicle,i,vehicle.getGroup(i));
		}
		for (int i=0; i<vehicle.numberOfAxles(); i++) {
			writeAxle(vehicle,i,vehicle.getAxle(i));
		}
		return true;
	}

	@Override
	public void beforeClose() throws Exception {
		// Each close has its own try, so a failure on one file still closes the others; the fields
		// are then nulled, so any later write fails until beforeOpen runs again.
		try {
		   file_veh.close();
		} catch (Exception ignored ) {}
		file_veh=null;
		try {
		   file_group.close();
		} catch (Exception ignored ) {}
		file_group=null;
		try {
		   file_axle.close();
		} catch (Exception ignored ) {}
		file_axle=null;
	}

	private void writeVehicle(Vehicle veh) {
		file_veh.print(idformat.format(veh.getId())); file_veh.print(' ');
		file_veh.print(dateformat.format(veh.getDate())); file_veh.print(' ');
		file_veh.print(timeformat.format(TimeUtils.windowsTime(veh.getTime()))); file_veh.print(' ');
		file_veh.print(axlegroupsformat.format(veh.numberOfAxles())); file_veh.print(' ');
		file_veh.print(axlegroupsformat.format(veh.numberOfGroups())); file_veh.print(' ');
		file_veh.print(speedformat.format(veh.getSpeed())); file_veh.print(' ');
		file_veh.print(lengthformat.format(veh.wheelBase()*1000.0)); file_veh.print(' ');
		file_veh.print(massformat.format(veh.grossMass()*1000.0)); file_veh.print(' ');
		file_veh.print(classformat.format(veh.getVehicleClass())); file_veh.print(' ');
		file_veh.print(massformat.format(veh.getTareMass()*1000.0)); 
		file_veh.println();
		// Flushing after every line keeps each file complete up to the last vehicle written.
		file_veh.flush();
	}

	private void writeGroup(Vehicle veh, int id, AxleGroup group) {
		file_group.print(idformat.format(veh.getId())); file_group.print(' ');
		// Position of the group within the vehicle, padded to two digits.
		file_group.print(axlegroupsformat.format(id)); file_group.print(' ');
		file_group.print(dateformat.format(veh.getDate())); file_group.print(' ');
		file_group.print(massformat.format(group.getMass()*1000.0)); file_group.print(' ');
		file_group.print(classformat.format(group.getAxleGroupType()));
		file_group.println();
		file_group.flush();
	}

	private void writeAxle(Vehicle veh, int id, Axle axle) {
		file_axle.print(idformat.format(veh.getId())); file_axle.print(' ');
		file_axle.print(axlegroupsformat.format(id)); file_axle.print(' ');
		file_axle.print(dateformat.format(veh.getDate())); file_axle.print(' ');
		file_axle.print(massformat.format(axle.getMass()*1000.0)); file_axle.print(' ');
		file_axle.print(lengthformat.format(axle.getSpacing()*1000.0));
		file_axle.println();
		file_axle.flush();
	}

}
