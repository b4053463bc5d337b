/*
 * Maps Compass codes to eight arrow glyphs. Each glyph holds an HTML arrow entity, which toString
 * returns, and a short direction code. getLowerCase builds an entity pair from a from/to pair of
 * directions, and getImage builds a PNG file name.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.traffic.common.Compass;

public enum HTMLArrowGlyphs {
	North("&uArr;","n"),
	NorthEast("&#8663;","ne"),
	East("&rArr;","e"),
	SouthEast("&#8664;","se"),
	South("&dArr;","s"),
	SouthWest("&#8665;","sw"),
	West("&lArr;","w"),
	NorthWest("&#8662;","nw");
	
	private String charDir;
	private String upperCase ;
	
	private HTMLArrowGlyphs(String upperCase,String charDir) {
		this.upperCase = upperCase;
		this.charDir = charDir;
	}
	public String toString() {
		return upperCase;
	}
	
	/**
	 * Returns the glyph pointing toward the given direction.
	 * 
	 * @param to
	 * @return
	 */
	public static HTMLArrowGlyphs getTo(final Compass to) {
		// Code 8 has no case, so code 8 and any code other than 1 to 7 and 9 yield null.
		switch(to.code()) {
		case 1: return North;
		case 2: return NorthEast;
		case 3: return East;
		case 4: return SouthEast;
		case 5: return South;
		case 6: return SouthWest;
		case 7: return West;
		case 9: return NorthWest;
		}
		return null;
	}
	
	/**
	 * Returns the direction to which traffic traveled.
	 * 
	 * @param from
	 * @return
	 */
	public static HTMLArrowGlyphs getFrom(final Compass from) {
		// Only the four cardinal codes map, each to the opposite glyph (code 1 gives South); every
		// other code yields null.
		switch(from.code()) {
		case 1: return South;
		case 3: return West;
		case 5: return North;
		case 7: return East;
		}
		return null;
	}
	
	public static String getLowerCase(final Compass from,final Compass to) {
		
		HTMLArrowGlyphs fromGlyph = getFrom(from);
		HTMLArrowGlyphs toGlyph  = getTo(to);
		
		// Returns null if either direction has no glyph, so callers must handle null.
		if(fromGlyph==null || toGlyph==null) return null;
		
		// For from code 1 and to code 3, this gives "&dArr;" + "&rArr;".
		return fromGlyph.upperCase + toGlyph.upperCase;
	}
	
	public static String getImage(final Compass from,final Compass to) {
		
		// Both ends go through getTo, so from code 5 and to code 1 give "s" and "n", that is
		// "sn.png".
		HTMLArrowGlyphs fromGlyph = getTo(from);
		HTMLArrowGlyphs toGlyph  = getTo(to);
		
		if(fromGlyph==null || toGlyph==null) return null;
		
		return fromGlyph.charDir+toGlyph.charDir+".png";
	}
}
