/*
 * Produces a small coloured bar image, with an optional percentage label, for a value measured
 * against three thresholds. Colour comes from comparing the value with the green and red limits.
 * Width and percentage both come from the value's fraction of the maximum value.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.traffic.WimnetKeys;

/** 
 *  Draws bar in colors representing three zones of performance ('red', 'orange', 'green').
 * 
 */
public class ThreeCategoryPerformanceIndicator {

	/**
	 * getColor uses the first two entries and the width and percentage use the last, so their
	 * order matters.
	 */
	private final double[] thresholds ;  // length 3 (maxgreen, minred, maxvalue)
	
	private int MaxWidthPx = 30 ;
	private int ImageHeightPx = 10 ;
	private boolean addTitle = true ;
	
	private String styleClass ;
	
	public ThreeCategoryPerformanceIndicator(double maxgreenvalue, double minredvalue, double maxvalue_indicated) {
		thresholds = new double[] {maxgreenvalue, minredvalue, maxvalue_indicated} ;
	}
	
	
	public void setTitle(boolean value) {
		addTitle = value ;
	}
	
	public void setMaxWidthPx(int value) { MaxWidthPx = value ; }
	public void setHeightPx(int value) { ImageHeightPx = value ; }
	public void setStyleClass(String value) {
		styleClass = value ;
	}
	
	private double getMaxValue() {
		return thresholds[thresholds.length - 1] ;
	}
	
	public HTMLObjectList getImageAndLabel(double value) {
		HTMLObjectList result = new HTMLObjectList() ;
		result.addHTML(getImage(value)) ;
		result.addSpacer() ;
		result.addText(getTitle(value)) ;
		return result ;
	}

	
	
	public HTMLImage getImage(double value) {
		String color = getColor(value) ;
		// With thresholds (10, 20, 40), a value of 25 is red and gives 25/40 = 0.625, which is
		// 18.75 and rounds to 19 px at the default width of 30.
		double fraction = value / getMaxValue() ;
		int widthPx = (int) Math.rint(fraction * MaxWidthPx) ;
		// Zero or negative values still get a 1 px bar so that the image remains visible.
		if(widthPx < 1) widthPx = 1 ;
		HTMLImage result = newImage(ImageHeightPx, widthPx, color) ;
		result.setStyleClass(styleClass) ;
		if(addTitle) result.setTitle(getTitle(value)) ;
		return result ;
	}
	
	private String getTitle(double value) {
		double fraction = value / getMaxValue() ;
		// The same value of 25 out of 40 gives the title "63 %".
		return (int) Math.rint(fraction * 100) + " %" ;
	}
	
	private String getColor(double value) {
		// The comparisons are strict, so a value exactly at the green limit shows orange and one
		// at the red limit shows red.
		if(value < thresholds[0]) return "green" ;
		if(value < thresholds[1]) return "orange" ;
		return "red" ; 
	}
	
	private  HTMLImage newImage(int heightPx, int widthPx, String color) {
		HTMLImage result = new HTMLImage(WimnetKeys.RES_DIR + color + "dot.gif") ;
		result.setWidth(widthPx) ; result.setHeight(heightPx) ;
		return result ;
	}
}
