/*
 * Fills a two-class time series from tallies, adding each tally's counts to the histogram bin that
 * covers the tally's time.
 */
package com.wellalin.traffic.ps;

import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.qa.QaVehClassTimeSeries;
import com.ixnovia.math.Histogram;

class TallyObserverImpl extends VehicleFilter
{
	public QaVehClassTimeSeries result = null;
	private int class1;
	private int class2;
	
	public TallyObserverImpl(long from, long to, int daybinwidth, int class1, int class2) throws Exception
	{
		this.class1 = class1;
		this.class2 = class2;
		result = new QaVehClassTimeSeries(from, to, daybinwidth, class1, class2);
	}
	
	@Override
	public boolean doFilter(WimnetTally tally) throws Exception
	{
		// Category 0 receives the first class's count and the last category receives the second
		// class's count, so the histogram needs at least one category.
		Histogram h = result.getCategoryAt(tally.getTime());

		h.getCategory(0).add(tally.getVehClassCount(class1));
		h.getCategory(h.size() - 1).add(tally.getVehClassCount(class2));		
		
		// Every tally is accepted, so filtering never stops here.
		return true;
	}
}
