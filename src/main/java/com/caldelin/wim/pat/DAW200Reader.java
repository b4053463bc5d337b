/*
 * Decodes one DAW 200 vehicle record into a DAWVehicleRecord, with 17 fixed bytes and 4 bytes per
 * axle.
 */
package com.caldelin.wim.pat;

import com.wellalin.traffic.common.ByteUtils;

public class DAW200Reader extends DAWReader {

	public DAW200Reader() {
		super("daw_a", true, "DAW 200", "PAT DAW 200");
	}

	@Override
	protected DAWVehicleRecord convertToVehicle(byte []data, DAWBinaryBlock header) throws Exception {
        DAWVehicleRecord result = new DAWVehicleRecord(isMetricUnits());
        
        result.lane = data[0] - 48;                
        result.setTime(header, data[2], data[3], data[4], data[5], 0);
        // The class is stored as an ASCII digit, so subtracting 48 turns '5' into 5.
        result.vehclass = data[data.length-7]-48;
        result.setNumaxles((data.length-17)/4);
        result.speed = ByteUtils.convertMotorolaToIntel(data[data.length-1],data[data.length-2]);                
        
        for (int i=0;i<result.getNumaxles();i++)
        {
            int mass = ByteUtils.convertMotorolaToIntel(data[i*4+9],data[i*4+8]);
            
            // The total axle mass is halved between the two sides.
            result.setMass(i,mass/2,mass/2);
            result.setSpacing(i,ByteUtils.convertMotorolaToIntel(data[i*4+11],data[i*4+10]));
        }		
		return result;
	}

}
