/*
 * Draws per-lane volumes as a one-column HTML table of vertical bars, each an image whose height
 * is the lane's share of the total volume scaled to a configured pixel height. The options object
 * made in the constructor supplies the DOM id, style class, bar colour, thickness and total height
 * that toTable reads.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.common.LoggingPositionList;

public class LaneSplitCandlestick
{
	public class CellValue {
		public int vol;
		public int lane;
		public int dir;
	}

	public static class LaneSplitCandlestickOptions extends WidgetOptions
	{
		private LaneSplitCandlestickOptions(User user)
		{
			super(user);
			styleClass ="candlestick";
		}
		
		public int totalHeightPx = 100;
		public int thicknessPx = 10;

		/** Gets the table classname. */
		public String tableClassname(){ return styleClass; }
		
		public String graphColor = "green";
		

	}
	
	public final LaneSplitCandlestickOptions options;

	public LaneSplitCandlestick(User user)
	{
		this.options = new LaneSplitCandlestickOptions(user);
	}
	
	/**
	 * Row 0 holds the total, rows 1 to n one bar per lane, row n+1 the split text, left null;
	 * returns null when the volumes sum to zero, including an empty array. lps must give a
	 * position for every index of vols.
	 */
	public HTMLTable toTable(LoggingPositionList lps, int[] vols)
	{
		int totalVol = 0;

		for(int l=0; l<vols.length; l++)
		{
			totalVol += vols[l];
		}
		
		if(totalVol == 0)
			return null;
		

		HTMLTable result = new HTMLTable(0, vols.length + 2, 0, 1);
		result.setId(options.domID);
		result.setStyleClass(options.tableClassname());

		for(int l=0; l<vols.length; l++)
		{
			// The image name joins the resource directory, the colour and "dot.gif", e.g. "green"
			// gives "greendot.gif".
			HTMLImage img = new HTMLImage(WimnetKeys.RES_DIR+options.graphColor+"dot.gif");
			img.setWidth(options.thicknessPx);
			img.setHeight(getHeight(vols[l], totalVol));
			img.setTitle(LocationLabeling.getLaneDirString(lps.getPosition(l), false, options.user)+" = "+vols[l]);
			result.setBodyCell(l+1, 0, img);
		}

		String splitText = null;
		
		result.setBodyCell(0, 0, totalVol);
		result.setBodyCell(vols.length + 1, 0, splitText);
		
		return result;
	}

	/** Scales a lane volume to a bar height in pixels. */
	private int getHeight(int vol, double totalVol)
	{
		if(totalVol == 0)
			return 1;
		
		// totalVol is a double, so this divides in floating point: vols {1, 2} with a height of
		// 100 give 33.3 and 66.7, rounded to 33 and 67 px.
		double fraction = vol/totalVol;
		return (int)Math.rint(fraction * options.totalHeightPx);
	}
}
