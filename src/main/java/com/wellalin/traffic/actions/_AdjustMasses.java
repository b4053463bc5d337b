/*
 * Applies a mass correction to vehicle records at a location over a day range, using one of three
 * alteration methods from the quality service, and can clear vehicle tags afterwards. The request
 * handler converts the dates and the user-unit masses. The overloaded doProcess then builds the
 * alteration object, sets its warning-or-error flag, executes it and optionally clears tags over
 * the same range.
 */
package com.wellalin.traffic.actions;

import bias.security.User;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TargetSteerAxleVehicle;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.ps.PsQCAlterMasses;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class _AdjustMasses extends WIMNetAction
{
	private String TAG_METHOD = "method";
	private String TAG_RESET = "resettags";	
	
	/**
	 * Each constant carries a language ID. The "method" parameter must match a constant name
	 * exactly for valueOf to accept it.
	 */
	public enum AdjustMasses_METHOD implements NameDescriptionInterface
	{
		regular(1229), extreme(1230), scalefactor(418);
		public final int languageID;
		AdjustMasses_METHOD(int languageID) {
			this.languageID = languageID;
		}
		@Override
		public String getId() {
			return name();
		}
		@Override
		public String getDescription() {
			return name().toUpperCase();
		}
	};
	
	public String doProcess(bias.app.Application application, bias.jsp.BIASServletRequestWrapper request, WimnetProgressMeter progressMeter) throws Exception
	{
		int locid = request.assertInt("_locid");

		User user = request.getUser();

		// Request months are 1-based, while the calendar expects 0-based months, hence the
		// subtraction.
		Date from = TimeUtils.newCalendar(request.assertInt("fromyear"), request.assertInt("frommonth") - 1, request.assertInt("fromday")).getTime();
		GregorianCalendar toCal = TimeUtils.newCalendar(request.assertInt("toyear"), request.assertInt("tomonth") - 1, request.assertInt("today"));
		// Adding one day makes the end exclusive and covers the whole last day: a range ending on
		// day 5 stops at the start of day 6.
		toCal.add(Calendar.DATE, 1);
		Date to = toCal.getTime();

		UnitFormatter format = UnitFormatter.create(user);
		// Both masses default to 0.0, so the scalefactor method without a "startmass" parameter is
		// rejected further on.
		double startmass = format.parseMass(request.getParameter("startmass", "0.0"));
		double endmass = format.parseMass(request.getParameter("endmass", "0.0"));
		double targetmass = format.parseMass(request.assertString("targetmass"));
		TargetSteerAxleVehicle targetvehicle = TargetSteerAxleVehicle.fromVehId(request.getParameter("targetvehicle", TargetSteerAxleVehicle.FiveAxleSemi.name()));
		
		boolean resetTags = request.getParameter(TAG_RESET, false);
		boolean WarningOrError = true; 
		
		String method = request.getParameter(TAG_METHOD, AdjustMasses_METHOD.regular.name());
		// An unknown method name makes valueOf throw IllegalArgumentException.
		final AdjustMasses_METHOD regularOrExtremeMethod = AdjustMasses_METHOD.valueOf(method);
		
		doProcess(user, locid, from.getTime(), to.getTime(), regularOrExtremeMethod, startmass, endmass, targetmass, WarningOrError, targetvehicle,  resetTags);

		String commentInfo = startmass + ":" + endmass + ":" + targetmass + ":" + regularOrExtremeMethod.name();
		log(user, "adjustmasses", locid + ":" + from + ":" + to + ":" + commentInfo);

		return "ok";
	}

	public String doProcess(User user, int locid, long from, long to, AdjustMasses_METHOD method, double startmass, double endmass, double targetmass
			, boolean WarningOrError, TargetSteerAxleVehicle targetvehicle, boolean resetTags) throws Exception
	{
		// An empty range does nothing and still replies "ok".
		if (from == to)
			return "ok";
		
		PsQCAlterMasses r = null;
		switch (method) {
		case regular:
			r = getWimnetService().getPs().getPsQuality().createAlterMasses(user, locid, from, to, startmass, endmass, targetmass);
			break;
		case extreme:
			r = getWimnetService().getPs().getPsQuality().createAlterMassesExtreme(user, locid, from, to, targetmass, targetvehicle);
			break;
		case scalefactor:
			if (startmass == 0)
				throw new IllegalArgumentException("startmass must not be zero for method scalefactor");
			// The factor is target over start, for example 8 over 10 gives 0.8. Only the start
			// time is passed, so this method covers a single day.
			r = getWimnetService().getPs().getPsQuality().createAlterMassesFactorOneDay(user, locid, from, targetmass / startmass);
			break;
		}
		r.setIfSomeCannotBeComputed(WarningOrError);
		
		r.exec();
		
		if (resetTags) {
			// Tags are cleared after the alteration has run, for the same location and range.
			getWimnetService().getPs().getPsVehicle().clearTags(user, new int[]{locid}, from, to, null);
		}
		
		return "ok";
	}
	
}
