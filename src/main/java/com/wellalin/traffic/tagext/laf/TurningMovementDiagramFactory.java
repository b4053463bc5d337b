/*
 * Chooses between the canvas and table turning-movement diagram implementations, based on a
 * service compatibility setting. It also defines the shared diagram interface and its options,
 * whose public fields hold the defaults for sizes in pixels, fonts and colours.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TurningMovementIntersection;

public class TurningMovementDiagramFactory {

	private static boolean useCanvas_Or_Table(){
		// Any failure while reading the compatibility setting selects the table diagram.
		try{
			return WimnetWebHelper.getWimnetService().getCompatibility().useCanvasForTMD();
		}catch(Exception ex){
			return false;  // fall back to the table diagram
		}
	}

	/**
	 * The setting is read anew on each call, so a change in the service affects later diagrams.
	 */
	public static TurningMovementDiagram create(){
		return useCanvas_Or_Table() ? new TurningMovementDiagram_Canvas() : new TurningMovementDiagram_Table();
	}

	public static interface TurningMovementDiagram{
		HTMLObject toObject(TurningMovementIntersection i) throws Exception;
		TurningMovementDiagramOptions getOptions();  
	}

	public static class TurningMovementDiagramOptions {
		/**
		 * Defaults to true; the field name offers a US or GB choice.
		 */
		public boolean USA_Or_GB = true;
		public String onClickImage = null;
		public String onMouseOverImage = null;
		public String onMouseOutImage = null;
		public int fontSizeValues = 9;
		public int fontSizeTotals = 14;
		public int fontSizeDirId = 16;
		public int boxSize = 10;
		public int KERB_WIDTH = 6;
		public int ROAD_WIDTH = 20;
		public int sideLengthPx = 600;
		public String backgroundColor = "white";
		public String fontColor = "black";
		public String colorLand = "#CCB596";
		public String colorGutter_Median = "#A0A0A0";
		public String colorRoad = "#FFFFFF";
		public boolean showDirs = true;
	}


}
