/*
 * Decodes one DAW 400 binary vehicle record into a DAWVehicleRecord, relying on the DAW190 reader
 * for everything but the per-record byte layout. Two-byte fields are stored high byte first and
 * are reordered through ByteUtils.
 */
package com.caldelin.wim.pat;

import com.wellalin.traffic.common.ByteUtils;

public class DAW400Reader extends DAW190Reader {

	public DAW400Reader() {
		super("daw_b", true, "DAW 400", "PAT DAW 400");
	}

	@Override
	protected DAWVehicleRecord convertToVehicle(byte []data, DAWBinaryBlock header) throws Exception {
        DAWVehicleRecord result = new DAWVehicleRecord(isMetricUnits());
        
        // The lane is an ASCII digit, so subtracting 48 turns '2' into 2.
        result.lane = data[0] - 48;
        result.setTime(header, data[1], data[2], data[3], data[4], ByteUtils.convertMotorolaToIntel(data[6],data[5]));        
        result.vehclass = data[data.length-10];
        // Records hold 17 fixed bytes plus 6 per axle, so a 35-byte record gives 3 axles.
        result.setNumaxles(((data.length-17)/6));
        result.setMass(0,ByteUtils.convertMotorolaToIntel(data[8],data[7]),
        		ByteUtils.convertMotorolaToIntel(data[10],data[9]));
        result.setSpacing(0, 0);        
        // Axle i takes 6 bytes from 7+i*6: two mass words, then its spacing word.
        for (int i=1;i<result.getNumaxles();i++)
        {
            result.setMass(i,ByteUtils.convertMotorolaToIntel(data[8+i*6],data[7+i*6]),
            		ByteUtils.convertMotorolaToIntel(data[10+i*6],data[9+i*6]));
            
            result.setSpacing(i,ByteUtils.convertMotorolaToIntel(data[12+i*6],data[11+i*6]));
        }
        // Gross mass, length and speed follow the axle blocks, so their offsets grow by 6 per
        // axle.
        result.GVM = ByteUtils.convertMotorolaToIntel(data[11+result.getNumaxles()*6],data[10+result.getNumaxles()*6]);
        result.LENGTH = ByteUtils.convertMotorolaToIntel(data[13+result.getNumaxles()*6],data[12+result.getNumaxles()*6]);		
        result.speed = ByteUtils.convertMotorolaToIntel(data[15+result.getNumaxles()*6],data[14+result.getNumaxles()*6]);                
		return result;
	}	
}
