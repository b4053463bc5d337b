/*
 * Rebuilds the machine schedule from the submitted checkboxes and hands it to the data loader,
 * after first refusing while the realtime mode lock is held.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.LockableOperation;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.processor.MachineSchedule;

import java.util.Iterator;

public class _UpdateSchedule extends WIMNetAction
{	
	public String doProcess(Application app,BIASServletRequestWrapper request,WimnetProgressMeter meter)throws Exception 
	{
		super.getWimnetService().getLockManager().assertNotLocked(LockableOperation.realtimemode,null);
		// The schedule starts new and is filled only from cb_ boxes whose value checkBoxValue
		// accepts; cb_3_12 marks day index 2, record 12 active, because the day is the single
		// character after cb_.
		MachineSchedule schedule=new MachineSchedule();
		Iterator<String> props=request.getParameterNames();
		String name,value;
		int dayid,recid;
		while(props.hasNext())
		{
			name=props.next();
			value=request.getParameter(name);
			//checkbox names are cb_<day>_<record>
			if(name.startsWith("cb_") && checkBoxValue(value))
			{
				dayid=Integer.parseInt(name.substring(3,4));
				recid=Integer.parseInt(name.substring(5));
				schedule.setIsActive(dayid-1,recid,true);
			}
		}
		getWimnetService().getDataloader().updateSchedule(schedule);
		return "ok";
	}
}
