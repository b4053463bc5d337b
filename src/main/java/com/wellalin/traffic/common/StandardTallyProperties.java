/*
 * Collects the short tag strings under which vehicle tally values are stored. They cover counts
 * and averages, per-class, speed-bin, length-bin and sub-period tallies, and 50 vendor codes, plus
 * an enum of weather and air-quality measures. The class holds only constants and cannot be
 * instantiated. In each tag array, position i holds the tag ending in i.
 */
package com.wellalin.traffic.common;

/**
 * This class defines standard vehicle tally property tags for commonly exported vehicle properties.
 */
public class StandardTallyProperties {

	/**
	 * Private constructor; the class only carries static constants.
	 */
	private StandardTallyProperties() {
		
	}
	
	public static final String AVG_SPEED = "avgspeed",AVG_OCCUPANCY="avgocc",NUMDBVEHS = "numdbvehs", NUMDBTALLIES="numdbtlys",
	
	// the number of vehicles presented to vehicle filters (ie, vehicles categorized with database-specific compensation)
	NUMACTUALVEHS="numvehs",NUMACTUALTRUCKS = "numtrucks",NUMACTUALTRUCKSSU = "numtruckssu",NUMACTUALTRUCKSMU = "numtrucksmu", NUMHOURLYTALLIES="numtlys",
	
	MINHOURLYACTUALVEHS = "mintlyvehs", MAXHOURLYACTUALVEHS = "maxtlyvehs",
	// the total number of axles recorded
	NUMAXLES = "numaxles",
	// the number of vehicles recorded to file
	NUMFILEVEHS="numfilevehs",NUMFILETALLIES="numfiletlys", NUMVEHS_REVERSE = "rv",LOCATION_ID="locid", NUMZEROMASS = "numnomas", NUMNONZEROSTATUS="numnonzerostatus",AVG_STEERMASS="avgsteermass", NUMUNCLASSIFIED = "numunclas";
  // classification tallies 
        public static final String NUM_CLASS_TALLIES = "numcstal";
        /**
         * Class tags run ca0 to ca24 (25 entries) and are unpadded, while the speed, length,
         * sub-period and vendor tags use two digits. This means no single format pattern yields
         * every tag, and the arrays give the mapping from index to tag.
         */
        public static final String[] CLASS_TALLY_TAGS = {
            "ca0", "ca1", "ca2", "ca3", "ca4", "ca5", "ca6",
            "ca7", "ca8", "ca9", "ca10", "ca11", "ca12", "ca13",
            "ca14", "ca15", "ca16", "ca17", "ca18", "ca19",
            "ca20", "ca21", "ca22", "ca23", "ca24",
        };
    
	
  // speed tallies
        public static final String NUM_SPEED_TALLIES = "numspdtal";
        /**
         * 31 speed bins, spd00 to spd30; the bin length and start have their own keys, spdl and
         * spdst.
         */
        public static final String[] SPEED_TALLY_TAGS = {
            "spd00", "spd01", "spd02", "spd03", "spd04", "spd05", "spd06",
            "spd07", "spd08", "spd09", "spd10", "spd11", "spd12", "spd13",
            "spd14", "spd15", "spd16", "spd17", "spd18", "spd19",
            "spd20", "spd21", "spd22", "spd23", "spd24", "spd25", "spd26",
            "spd27", "spd28", "spd29", "spd30",
        };
        public static final String SPEED_TALLY_LENGTH= "spdl", SPEED_TALLY_START= "spdst";

  // length tallies
        public static final String SUB_PERIOD_SUMMARY_LENGTH = "spl";
        /**
         * 21 length bins, len00 to len20.
         */
        public static final String[] LENGTH_TALLY_TAGS= {
            "len00", "len01", "len02", "len03", "len04", "len05", "len06",
            "len07", "len08", "len09", "len10", "len11", "len12", "len13",
            "len14", "len15", "len16", "len17", "len18", "len19",
            "len20",
        };
        public static final String NUM_LENGTH_TALLIES = "numlental";
    
  // sub-period volumes
        public static final String[] SUB_PERIOD_VOL = {
            "p00", "p01", "p02", "p03", "p04", "p05", "p06",
            "p07", "p08", "p09", "p10", "p11", "p12", "p13", "p14",        
        };
    
 	/**
 	 * Each constant carries a short key, a message ID and an optional unit.
 	 */
 	public enum StandardMeteorologicalProperties implements NameDescriptionInterface, MessageLabel {
        TEMPERATURE("tmp",1900, MeasurementUnits.DerivedUnitType.degc)
        
        , WIND_SPEED("tmpws",2118, MeasurementUnits.DerivedUnitType.kph)

        , TEMPERATURE_SURFACE("tmpsf",2117, MeasurementUnits.DerivedUnitType.degc)
        
        , PRESSURE("tmpbp",2116,MeasurementUnits.DerivedUnitType.kpa)
        , RELATIVE_HUMIDITY("tmprh",2107, MeasurementUnits.DerivedUnitType.pct)
        , PRECIPITATION("tmppr",2106,MeasurementUnits.DerivedUnitType.mm)
        	
        , EPA_CP_PM10("cppm10",2115,null)	
        , EPA_CP_PM25("cppm25",2119,null)	
        , EPA_NO("cpno",2105,null)	
        , EPA_H2S("cph2s",2108,null)	
        , EPA_LC("cpcl",2109,null)	
        , EPA_CP_NO2("cpno2",2110,null)	
        , EPA_CP_CO("cpco",2111,null)	
        , EPA_CP_S02("cps02",2112,null)	
        , EPA_CP_O3("cp03",2113,null)	
        , EPA_CP_PB("cppb",2114,null)	
            	
        ;
        
        private String key;
 		private final int messageID;
 		/**
 		 * The EPA air-quality entries have a null unit.
 		 */
 		public final MeasurementUnits.DerivedUnitType unit;
 		
 		StandardMeteorologicalProperties(String key, int msgID, MeasurementUnits.DerivedUnitType unit) {
 			this.key=key;
 			this.messageID=msgID;
 			this.unit=unit;
 		}
        
		public String getId(){
 			return this.key;
		}

		public String getDescription(){
			return  name();
		}
		
		public int getMessageID(){
			return messageID;
		}
		
		/**
		 * Returns -1 when there is no unit, so TEMPERATURE gives the degc message ID while EPA_NO
		 * gives -1.
		 */
		public int getUnitID() {	
			return unit!=null? unit.getMessageID():-1;
		}
		
		/**
		 * toString gives the key ("tmp" for TEMPERATURE), while getDescription gives the constant
		 * name ("TEMPERATURE").
		 */
		public String toString() {
			return key;
		}
        
    }

  // vendor defined vehicle tallies    
        public static final String[] VENDOR_CODES = {
            "vc00", "vc01", "vc02", "vc03", "vc04", "vc05", "vc06",
            "vc07", "vc08", "vc09", "vc10", "vc11", "vc12", "vc13",
            "vc14", "vc15", "vc16", "vc17", "vc18", "vc19",
            "vc20", "vc21", "vc22", "vc23", "vc24", "vc25", "vc26",
            "vc27", "vc28", "vc29", "vc30", "vc31", "vc32", "vc33",
            "vc34", "vc35", "vc36", "vc37", "vc38", "vc39", "vc40",
            "vc41", "vc42", "vc43", "vc44", "vc45", "vc46", "vc47",
            "vc48", "vc49",
        };
    
	
}
