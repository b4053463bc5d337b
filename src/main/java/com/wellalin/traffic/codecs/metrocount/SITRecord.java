package com.wellalin.traffic.codecs.metrocount;

public class SITRecord {
    public String RECTYPE = "DOC";
    public String Site;
    public String Attrib;
    public String Init;
    public String Desc;
    public int Ln;
    public int LnA; // added v4 format
    public int LnB; // added v4 format
    public int LnAX; // added v4 format
    public int LnBX; // added v4 format
        
    public MCCompass dirA;
    public int DirAX;
    public MCCompass dirB;
    public int DirBX;
    
    /**
     * Codes are turned into directions with compassFromMCDirCode. DirA() and DirB() write 0 back
     * for a null direction.
     */
    public void setDirs(int a, int b){
    	dirA = MCCompass.compassFromMCDirCode(a);
    	dirB = MCCompass.compassFromMCDirCode(b);
    }
    
    public int DirA(){
    	return dirA != null ? dirA.getCode() : 0;
    }
    public int DirB(){
    	return dirB != null ? dirB.getCode() : 0;
    }
    
    /**
     * With the flag set, only N becomes NS and E becomes EW. Any other direction leaves dirA
     * unchanged, and dirB is never set here.
     */
    public void setDirAandB(MCCompass a, boolean nms_or_wes){
    	if (nms_or_wes){
	    	if (a.getCode() == MCCompass.N.getCode()){
	    		this.dirA = MCCompass.NS;
	    		
	    	}else if (a.getCode() == MCCompass.E.getCode()){
	    		this.dirA = MCCompass.EW;
	    	}
    	}else{
    		this.dirA = a;
    	}
    }
    
    public int Mode;
    public int State;
    /**
     * These defaults are written unchanged by the V4 layout unless a converter overrides them.
     */
    public int StateBits = 2031617; // added v4 format
    public int Spac = 1000; 
    public int Length = 0; // added v4 format
    public long StrtTm;
    public int Lockout = 20; // added v4 format
    public int DebA = 30;
    public int DebB = 30;
    public double Lat;
    public double Lng;
    
    public String RemoteURL; // added v4 format
    public int Offset = 1000; // added v4 format
    public String ZoneName; // added v4 format
    public int ChannelMode = 0;  // added v4 format
    public String RsuName = "MC5600"; // added v4 format
    
    public void setAttribLatLng(double v[]){
    	this.Attrib = "[" + v[0] + " " + v[1] + "]";
    }
}
