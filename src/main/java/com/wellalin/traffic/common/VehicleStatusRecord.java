package com.wellalin.traffic.common;

import java.util.ArrayList;
import java.util.List;

/** vehicle status record bit field description */
public final class VehicleStatusRecord {

	protected int code;
	private String name;
	
	public VehicleStatusRecord() {
	}
	
	public VehicleStatusRecord(int codeValue) {
		setCode(codeValue);
	}

	public void setCode(int value) {
		code = value;
	}

	public int getCode() {
		return code;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public boolean hasCode(int anotherCode) {
		// Any shared bit counts, bit 31 included.
		return (code & anotherCode) != 0;
	}
	
	
    private static boolean isOn(int code, int bit) {
        // Bit must be 0 to 31; shifts by larger amounts wrap in Java.
        return (code & (1 << bit)) != 0;
    }

	
    /** Creates a list of those enums, which are set in the code.
     * @param code bit mask
     * @param all an array of all the possible enums
     * @return List of flags, which are present in the code
     */
    public static List<VehicleStatusRecordEnum> getFlags(int code, VehicleStatusRecordEnum[] all) {
        List<VehicleStatusRecordEnum> result = new ArrayList<VehicleStatusRecordEnum>();
        // Array index equals bit position, so all[] must be ordered by bit. Entries past 32 repeat
        // bits 0 onward.
        for (int bit=0; bit < all.length; bit++) {
            if (isOn(code, bit)) result.add(all[bit]);
        }
        return result;
    }
	
    /**
     * Compute numeric code from flags.
     * @param flags data to compute bit set from
     * @return numeric code including 2^0 bit
     */
    public static int computeCode(boolean[] flags) {
        int result = 0;
        int power = 1;
        for (int i=0; i < flags.length; i++) {
            // First flag is 2^0: {true,false,true} gives 5. More than 32 flags overflow the int.
            if (flags[i]) result += power;
            power *= 2;
        }
        return result;
    }	
    
	
}
