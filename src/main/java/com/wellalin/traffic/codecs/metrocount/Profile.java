/*
 * Holds settings read from a Metrocount file header: a filter time, a vehicle classification
 * scheme and the compass directions a count covers. setScheme keeps the raw scheme text and picks
 * a SchemeEnum by lowercased substring search. That enum converts class numbers to and from the
 * ixdalin94M numbering. Direction text goes through Profile_Direction.setLine, which marks which
 * of North, East, South and West appear in a fixed N/E/S/W slot array that the later queries read.
 */
package com.wellalin.traffic.codecs.metrocount;

import com.wellalin.traffic.common.Compass;
import com.ixnovia.io.StringTool;

public class Profile {

	/**
	 * True only when the last setFilterTime parsed its text without an exception.
	 */
	public boolean hasFilterTime(){
		return FilterTime != null;
	}
	
	public String FilterTimeStr;
	public long FilterTime[];
	public void setFilterTime(String v){
		this.FilterTimeStr = v;
		try{
			this.FilterTime = MetrocountHeader.parseDateFormat(v);
		}catch(Exception ex){
			// Any parse failure clears FilterTime while FilterTimeStr keeps the raw text, so
			// hasFilterTime then reports false.
			this.FilterTime = null;
		}
	}
	
	String IncludedClasses;
	public final Profile_Direction Direction = new Profile_Direction();
	String Separation;
	String Headway;
	String SpeedRange;
	
	private SchemeEnum scheme = SchemeEnum.other;
	public String getScheme(){
		return Schemename;
	}
	public SchemeEnum getSchemeEnum(){
		return scheme;
	}
	public void setScheme(String v){
		this.Schemename = v;
		scheme = SchemeEnum.fromLine(v);
	}
	
	private String Schemename;
	
	String Name;
	String Method;
	String Units;
	
	
	public enum SchemeEnum{
		other("ixdalin94"){
			@Override
			public boolean matches(String v) {
				return false;
			}
		},
		arx("austroads94X"){
			@Override
			public boolean matches(String v) {
				// Lines containing " cycle" are excluded here, so "arx cycle" lines are left for
				// arxcycle below.
				return v.indexOf("arx") > -1 && v.indexOf(" cycle") == -1;
			}	
			
			@Override
			public int ToIxdalin94M(int ARXVehClass){
				switch(ARXVehClass){
					case 0: return 0; 
			    	case 1: return 14; // sc = NULL 
			    	case 13: return 13; // 13 	sc = PED
				}
				return ARXVehClass - 1;			
			}
			
			// Inverse of ToIxdalin94M: 14 gives 1, 13 stays 13, and others shift up one, e.g. 4
			// gives 5.
			@Override
			public int FromIxdalin94M(int ixdalin94MClass){
				switch(ixdalin94MClass){
					case 0: return 0; 
			    	case 13: return 13; // 13 	sc = PED
			    	case 14: return 1; // sc = NULL 
				}
				return ixdalin94MClass + 1;			
			}
		},
		arxcycle("austroads94X"){
			@Override
			public boolean matches(String v) {
				return v.indexOf("arx cycle") > -1;
			}
			
			@Override
			public int ToIxdalin94M(int ARXCycleVehClass){
				// 1 becomes 15 and 0 stays 0; other classes shift down one, e.g. 3 gives 2.
				switch(ARXCycleVehClass){
					case 0: return 0; 
			    	case 1: return 15; // class15CYCLE 
				}
				return ARXCycleVehClass - 1;			
			}
			
			@Override
			public int FromIxdalin94M(int ixdalin94MClass){
				// Inverse of the mapping above: 15 gives 1, and others shift up one, e.g. 2 gives
				// 3.
				switch(ixdalin94MClass){
					case 0: return 0; 
			    	case 15: return 1; // class15CYCLE 
				}
				return ixdalin94MClass + 1;			
			}
		},
		vrx("austroads94X"){
			@Override
			public boolean matches(String v) {
				return v.indexOf("vrx") > -1;
			}	
		},
		schemef("fhwaschemef"){
			@Override
			public boolean matches(String v) {
				return v.indexOf("scheme f") > -1;
			}			
		};
		
		/**
		 * Receives text already lowercased by fromLine; other never matches, so it is only reached
		 * as the fallback.
		 */
		public abstract boolean matches(String line3forScheme);
		
		public static SchemeEnum fromLine(String v){
			// Lowercasing makes matching case-insensitive; a null line throws here.
			v = v.toLowerCase();
			// The first constant in declared order whose matches returns true wins.
			for(SchemeEnum s : SchemeEnum.values()){
				if (s.matches(v))
					return s;
			}
			
			return other;
		}
		
		/**
		 * Identity mapping for constants that do not override it: other, vrx and schemef.
		 */
		public int ToIxdalin94M(int c){
			return c;
		}
		
		public int FromIxdalin94M(int c){
			return c;
		}
		
		
		private final String key;
		private SchemeEnum(String k){
			this.key = k;
		}
		public String getKey(){
			return key;
		}
	}

	public class Profile_Direction{
		private String line;
		/**
		 * Slots 0 to 3 hold N, E, S and W; hasDirection indexes this array by MCCompass ordinal.
		 */
		private final MCCompass[] NESW = new MCCompass[4];
		
		
		public void setLine(String v){
			// A line containing "P = " is treated as a comma-separated option list and only its "P
			// = " option is scanned.
			if (v.contains("P = "))
				setLine4(v);
			else
				setLine3(v);
		}
		
		private void setLine4(String v){
			String[] options = StringTool.split(v, ',');
			for(String o : options){
				// If no trimmed option starts with "P = ", nothing is set and line keeps its
				// earlier value.
				if (o.trim().startsWith("P = ")){
					setLine3(o.trim());
					break;
				}
			}
		}
		
		private void setLine3(String v){
			// Slots are only ever set, never cleared, so repeated setLine calls accumulate
			// directions.
			this.line = v;
			
			// Case-sensitive substring test, so "Northbound" also sets the N slot.
			if (this.line.contains("North")){
				NESW[0] = MCCompass.N;
			}
			if (this.line.contains("East")){
				NESW[1] = MCCompass.E;
			}
			if (this.line.contains("South")){
				NESW[2] = MCCompass.S;
			}
			if (this.line.contains("West")){
				NESW[3] = MCCompass.W;
			}
		}
		
		public Compass getFirst_ABCompass(){
			// Returns the first set slot in N, E, S, W order, or null when none is set.
			for(int i=0; i < NESW.length; i++){
				if (NESW[i] != null)
					return NESW[i].AB_Compass;
			}
			return null;
		}
		
		public int numberOfDirections(){
			int result = 0;
			for(MCCompass r : NESW){
				if (r != null)
					result++;
			}
			return result;
		}
		
		public boolean hasDirection(Compass c){
			if (c == null){
				return false;
			}
			// A compass code with no MCCompass equivalent counts as absent.
			MCCompass mcC = MCCompass.getFromCompass(c.code());
			if (mcC == null)
				return false;
			
			return NESW[mcC.ordinal()] != null;
		}
		
		
		@Override
		public String toString(){
			// Null until a line has been accepted by setLine3.
			return line;
		}
	}
}
