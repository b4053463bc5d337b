/*
 * Decodes one DAW 100 US vehicle record from raw bytes into a DAWVehicleRecord, with 16 fixed
 * bytes plus 4 bytes per axle.
 */
package com.caldelin.wim.pat;

import com.wellalin.traffic.common.ByteUtils;

public class DAW100ReaderUS extends DAWReader {

	public DAW100ReaderUS() {
		super("daw_1u", false, "DAW 100", "PAT DAW 100 US Generic");
	}

	@Override
	protected DAWVehicleRecord convertToVehicle(byte []data, DAWBinaryBlock header) throws Exception {
        DAWVehicleRecord result = new DAWVehicleRecord(isMetricUnits());
        
        result.lane = data[0] - 48;        		
		result.setTime(header,data[1],data[2],data[3],data[4],0);
		
        result.measurementNumber = ByteUtils.convertMotorolaToIntel(data[6], data[5]);
        result.vehclass = data[data.length-9];
        // For example, a 32-byte record gives (32-16)/4 = 4 axles, and axle i then has its mass at
        // bytes 7+4i and 8+4i and its spacing at 9+4i and 10+4i.
        result.setNumaxles((data.length-16)/4);
        result.height = ByteUtils.convertMotorolaToIntel(data[data.length-8], data[data.length-9]);
        result.GVM = ByteUtils.convertMotorolaToIntel(data[data.length-6], data[data.length-7]);
        result.LENGTH = ByteUtils.convertMotorolaToIntel(data[data.length-4],data[data.length-5]);
        result.speed = ByteUtils.convertMotorolaToIntel(data[data.length-2],data[data.length-3]);               
        
        for (int i=0;i<result.getNumaxles();i++)
        {
            int mass = ByteUtils.convertMotorolaToIntel(data[i*4+8],data[i*4+7]);
            
            // Only a total axle mass is stored, so it is split evenly between both sides, and an
            // odd value loses one unit to integer division.
            result.setMass(i,mass/2,mass/2);
            result.setSpacing(i,ByteUtils.convertMotorolaToIntel(data[i*4+10],data[i*4+9]));
        }		
        
		return result;
	}

}
