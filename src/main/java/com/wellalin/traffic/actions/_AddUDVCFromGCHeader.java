/*
 * Builds a classification scheme from the header of decoded raw traffic data and stores it through
 * _AddUDVC.upload. The header must carry a TC station label and a recording classification system,
 * otherwise throwException is called. One by-axle rule is created per class ID, each described
 * from the station label's class labels where available.
 */
package com.wellalin.traffic.actions;

import bias.app.contman.ContentManagementService;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.udvclass.UDVClassRuleList;
import com.wellalin.traffic.udvclass.UDVClassRule_ByAxle;
import com.wellalin.traffic.udvclass.UDVClassScheme;

import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.StationLabelElementField;

public class _AddUDVCFromGCHeader extends GCDataAction
{
	public String doProcess(bias.app.Application app, bias.jsp.BIASServletRequestWrapper request, WimnetProgressMeter progressMeter) throws Exception
	{
		RawTrafficData rawData = decode(request.getParameter("data"));
		create(rawData.header, request.getUser());
		return "ok";
	}
	
	public void create(RawTrafficDataHeader header, User user) throws Exception
	{
		String tc = header.S.SL.getStationLabel(StationLabelElementField.TC);
		if (tc == null) super.throwException("No station label found in header", "TC");
		if (!header.T.TC.isRecording()) super.throwException("No classification system found in header", "TC");
		
		UDVClassScheme scheme = new UDVClassScheme();
		scheme.setName(header.T.TC.getName());
		scheme.setDescription(header.T.TC.getName());
		// The header's classification ID is kept on the scheme, and its name serves as both name
		// and description.
		scheme.setGCID(header.T.TC.getID());
		scheme.setOwner(user.getName());
		String[] classFields = StationLabelElementField.TC.getLabels(header.S.SL);
		UDVClassRuleList rules = new UDVClassRuleList();
		// The bound is inclusive. For example, HighestClassID 3 with 2 labels gives descriptions
		// label0, label1, "Class 2" and "Class 3".
		for (int i = 0; i <= header.T.TC.HighestClassID; i++) {
			String desc = i < classFields.length ? classFields[i] : ("Class " + i);
			// Every rule gets the same fixed arguments apart from its description and class ID i.
			rules.add(new UDVClassRule_ByAxle(desc, 0, i, VehicleClassificationSuperType.passenger_cars, 2));
		}
		ContentManagementService cms = super.getWimnetService().getApplication().getServices().getContentManagementService();
		_AddUDVC action = new _AddUDVC();
		action.upload(scheme, rules, cms, user);
		super.log(user, "addudvc", scheme.getName());		
	}	
}
