/*
 * Fills in days that have fewer than minhours of data, using one of two 24-hour profiles chosen by
 * the day of the week. The rule returns the indices of the days it touched.
 */
package com.wellalin.traffic.adt.rules;

import java.util.Calendar;

import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.adt.AnnualTallyGrid;
import com.wellalin.traffic.adt.EstimatorRule;

public class AttachWeekdayWeekendProfile extends EstimatorRule{

	/**
	 * Both profiles are stored already multiplied by their scale, so doPerform applies them
	 * without any further arithmetic.
	 */
	private double wdProfile[]=new double[24];
	private double weProfile[]=new double[24];
	private int minhours;
	
	public AttachWeekdayWeekendProfile(double weekdayProfile[],double weekdayScale, double weekendProfile[],double weekendScale,int minhours){
		// Both input profiles need at least 24 entries, or indexing fails here.
		for(int i=0;i<wdProfile.length;i++){
			wdProfile[i]=weekdayProfile[i]*weekdayScale;
			weProfile[i]=weekendProfile[i]*weekendScale;
		}
		this.minhours=minhours;
	}
	
	@Override
	public String getName() {
		return "attach weekday and weekend profiles to days with less than "+minhours+" hours";
	}

	@Override
	protected int[] doPerform(AnnualTallyGrid grid) throws WimnetException {
		// partialDays decides which days fall below minhours; only those days are changed.
		int days[]=grid.partialDays(minhours);
		for(int d=0;d<days.length;d++){
			// getDayOfWeek is compared with the java.util.Calendar constants, so Saturday and
			// Sunday get the weekend profile.
			if (grid.getDayOfWeek(days[d])==Calendar.SUNDAY || grid.getDayOfWeek(days[d])==Calendar.SATURDAY){
				replaceWith(days[d],grid,weProfile);
			}else{
				replaceWith(days[d],grid,wdProfile);
			}
		}
		return days;
	}
	
	private void replaceWith(int day,AnnualTallyGrid grid,double profile[]) throws WimnetException{
		for(int h=0;h<24;h++){
			// only hours without data get the profile value
			if (grid.getTallyStatus(day, h)==0) {
				// Hours that already have a non-zero status keep their counts; only hours with
				// status 0 are overwritten.
				grid.place(day, h, profile[h], true, (short)-1, null);
			}
		}
	}

}
