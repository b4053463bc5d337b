/*
 * Renders a data loader's performance check as optional cycle-timing text followed by up to three
 * coloured bars for the idle, searching and loading shares of time, whose pixel widths equal their
 * percentages.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.processor.DataLoader;

import java.io.Writer;

public class DataloaderPerformanceWidget {

	/**
	 * Height in pixels of every bar.
	 */
	private int HEIGHTPX = 10;
	
	public void print(DataLoader._DataloaderPerformanceCheck check
					, boolean showTextLabel, User user, Writer out) throws Exception
	{
		HTMLObjectList list = new HTMLObjectList();
		
		if (showTextLabel)
		{
			HTMLObject object = addTextLabels(check, user);
			list.addHTML(object);
		}
		
		// Expects at least three fractions, in the order idle, searching, loading; each is scaled
		// to a percentage before toImg.
		double[] performanceTimeFractions = check.getTimeFractions();
        HTMLImage img = null;
        img = toImg("green", performanceTimeFractions[0] * 100, "idle");
        if (img != null) list.addHTML(img);
        img = toImg("orange", performanceTimeFractions[1] * 100, "searching");
        if (img != null) list.addHTML(img);
        img = toImg("red", performanceTimeFractions[2] * 100, "loading");
        if (img != null) list.addHTML(img);

        HTMLRenderer.render(out, list);

	}

	private HTMLObject addTextLabels(DataLoader._DataloaderPerformanceCheck performanceCheck, User user) {
	
        HTMLObjectList o = new HTMLObjectList("small");
        // While a cycle is running only its elapsed time is shown; otherwise the last cycle's
        // duration and its time since start appear as "duration/elapsed msec".
        if (performanceCheck.isCycling()) {
	        o.addText("Current Cycle: ");
	        o.addText(Long.toString(performanceCheck.getLastCycleTimeSinceStart()));
	        o.addText(" msec");
        } else {
	        o.addText("Last Cycle: ");
	        o.addText(Long.toString(performanceCheck.getLastCycleDuration()));
	        o.addText("/");
	        o.addText(Long.toString(performanceCheck.getLastCycleTimeSinceStart()));
	        o.addText(" msec");
        }
        o.addBR();
		return o;
	}

	private HTMLImage toImg(String color, double fraction, String alt) throws Exception {
		// Shares under 0.5 percent would round to zero pixels, so no bar is made. Math.rint rounds
		// halves to even: 12.5 gives 12 px and 13.5 gives 14 px.
		if (fraction < 0.5)
			return null;
			
    	int pct = (int) Math.rint(fraction);
		HTMLImage result = new HTMLImage(WimnetKeys.RES_DIR + color + "dot.gif");
        result.setWidth(pct);
        result.setHeight(HEIGHTPX);
        result.setTitle(alt + ": " + pct + "%");
        return result;
	}

}
