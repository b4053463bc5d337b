/*
 * Edits one station's published annual statistic for a year from a form of per-location, per-month
 * values. The public doProcess reads and asserts the request fields; the private doProcess checks
 * the year lock for the user, loads the publication record, applies each value through update, and
 * persists the station record once at the end. update changes only the in-memory summary or lane
 * record.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.AnnualPublicationLaneRecord;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.publish.PublishedAnnualRecord;

import java.util.Iterator;
import java.util.Map;

public class _UpdatePublishedStatistics extends WIMNetAction
{	
	@Override
	public String doProcess(Application app,BIASServletRequestWrapper req,WimnetProgressMeter meter)throws Exception 
	{
		boolean normal=req.assertBoolean("normalstatus");
		String property=req.assertString("key_property");
		int accuracy=req.assertInt("accuracy");
		// The fallback comment is a single space, which trim reduces to an empty string.
		String comment=req.getParameter("comment"," ").trim();
		String stationid=req.assertString("stationid");
		int year=req.assertInt("year");
		Map<String,String> values=req.getParameterMap("value_",true);
		doProcess(req.getUser(),stationid,property,values,accuracy,comment,year,normal);
		return "ok";
	}
	@SuppressWarnings("unused")
	private void doProcess(User user,String stationId,String stat,Map<String,String> values,int accuracy,String comment,int year,boolean normal)throws Exception
	{
		super.getWimnetService().getSecurityBroker().assertLockedDataYear(user,year);
		PsPublications psPubs=getWimnetService().getPs().getPsPublications();
		PublishedAnnualRecord rec=psPubs.getPublication(stationId,year,new String[]{stat},true);
		AnnualPublicationStationRecord statRec=rec.getStationRecord(stat);
		//update value as appropriate, and call update as last step
		Iterator<String> iter=values.keySet().iterator();
		while(iter.hasNext())
		{
			String name=iter.next();
			Object value=values.get(name);
			// Keys have the form <location>_<month>: 3_5 gives location 3, month 5, and -1_-1
			// targets the summary record's annual value. This parsing sits outside the try, so a
			// malformed key throws before psPubs.update.
			int locid=Integer.parseInt(name.substring(0,name.indexOf("_")));
			name=name.substring(name.indexOf("_")+1);
			int month=Integer.parseInt(name);
			try
			{
				update(statRec,locid,month,Double.parseDouble(value.toString()),normal,accuracy,comment);
			}
			catch(Exception ex)
			{
				// Null or non-numeric values land here; only a null value with a negative location
				// removes anything, either record locid when month is negative or one month value
				// otherwise, and all other failures are ignored.
				try
				{
					if(value==null && locid<0)
					{
						if(month<0)
							statRec.removeRecord(locid);
						else
							statRec.getLaneRecordAtLocation(locid).removeMonthValue(month);
					}
				}
				catch(Exception ex2){}
			}
		}
		psPubs.update(user,statRec,statRec.getJobKey());
	}
	@SuppressWarnings("unused")
	private void update(AnnualPublicationStationRecord statRec,int locid,int month,double value,boolean normal,int accuracy,String comment)throws Exception
	{
		// A negative location selects the summary record, others the lane record at that location;
		// a missing record is added with 0.0, and month -1 sets the overall value instead of one
		// month.
		AnnualPublicationLaneRecord rec=null;
		if(locid<0)
			rec=statRec.getSummaryRecord();
		else
			rec=statRec.getLaneRecordAtLocation(locid);
		if(rec==null)rec=statRec.addRecord(locid,0.0,accuracy);
		rec.accuracy=accuracy;
		rec.comment=comment;
		if(month==-1)
			rec.value=value;
		else
			rec.setMonthValue(month,value);
		//do not persist changes - just pass back
	}
}
