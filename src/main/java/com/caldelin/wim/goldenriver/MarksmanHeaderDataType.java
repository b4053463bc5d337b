/*
 * Lists the record kinds a header sequence can name, each with the integer id used to match
 * sequence entries (-1 where none applies) and a rule for its bins per channel. Combined kinds
 * build their key from the two part keys joined by '0' for added or '1' for multiplied, giving for
 * example CLS1DRN. They report only the first part's bins, and MarksmanHeaderRec combines the two
 * parts.
 */
package com.caldelin.wim.goldenriver;

public enum MarksmanHeaderDataType {
	NON(-1) {
		@Override
		public int getNumberOfBins(MarksmanHeaderRec hr) {
			return 0;
		} 
	},
	CLS(0) { 
		@Override
		public int getNumberOfBins(MarksmanHeaderRec hr) {
			return hr.numClasses;
		}
	},
	DRN(1) { 
		@Override
		public int getNumberOfBins(MarksmanHeaderRec hr) {
			return 2;
		}  
	},
	SPD(2) { 
		@Override
		public int getNumberOfBins(MarksmanHeaderRec hr) {
			return 12;
		}
	},
	LEN(-1) { 
		@Override
		public int getNumberOfBins(MarksmanHeaderRec hr) {
			return 4;
		} 
	},
	CNT(3)  {
		@Override
		public int getNumberOfBins(MarksmanHeaderRec hr) {
			return 1;
		}  
	},
	HWY(4) { 
		@Override
		public int getNumberOfBins(MarksmanHeaderRec hr) {
			return 10;
		} 
	},
	CLS_PLUS_DRN(-1) {
		@Override
		public String getKey() { return CLS.getKey() + '0' + DRN.getKey(); }
		@Override
		public int getNumberOfBins(MarksmanHeaderRec hr) {
			return CLS.getNumberOfBins(hr);
		}
	},
	CLS_MULT_DRN(-1) {
		@Override
		public String getKey() { return CLS.getKey() + '1' + DRN.getKey(); }
		@Override
		public int getNumberOfBins(MarksmanHeaderRec hr) {
			return CLS.getNumberOfBins(hr);
		}
		@Override
		public boolean isAddOrMult() {
			return false;
		}
	},
	SPD_MULT_LEN(5) {
		@Override
		public String getKey() { return SPD.getKey() + '1' + LEN.getKey(); }
		@Override
		public int getNumberOfBins(MarksmanHeaderRec hr) {
			return SPD.getNumberOfBins(hr);
		}
		@Override
		public boolean isAddOrMult() {
			return false;
		}
	};

    public final int INTSPEC_ID;
    
	public String getKey() { 
    	return name();
	}
	
	public abstract int getNumberOfBins(MarksmanHeaderRec hr);
    
    MarksmanHeaderDataType(int intSpecId) {
    	INTSPEC_ID = intSpecId;
    }
    
    /**
     * True means the parts' bin counts are added; the two MULT kinds return false, so their counts
     * are multiplied.
     */
    public boolean isAddOrMult() {
    	return true;
    }

}
