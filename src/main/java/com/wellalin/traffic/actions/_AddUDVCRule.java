/*
 * Adds a rule to a stored classification scheme, optionally replacing the rule whose ID is given
 * in "ruleid". The scheme's XML is fetched from the content service, with the entry found by a
 * dictionary lookup of the udvc name. It is parsed into a scheme and a rule list, changed,
 * serialised again and written back with addData. The "ruletype" string picks which rule class is
 * built and which request parameters are required. When "useextralength" is set, min/max
 * axle-distance pairs from the request are attached to the rule.
 */
package com.wellalin.traffic.actions;

import bias.app.contman.ContentManagementService;
import bias.app.contman.WebContent;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.udvclass.ScriptedRuleClassWriter;
import com.wellalin.traffic.udvclass.UDVClassRule;
import com.wellalin.traffic.udvclass.UDVClassRuleList;
import com.wellalin.traffic.udvclass.UDVClassRuleSuperType;
import com.wellalin.traffic.udvclass.UDVClassRule_ByAxle;
import com.wellalin.traffic.udvclass.UDVClassRule_ByAxleAndGroup;
import com.wellalin.traffic.udvclass.UDVClassRule_ByAxleAndGroupMin;
import com.wellalin.traffic.udvclass.UDVClassRule_ByGroup;
import com.wellalin.traffic.udvclass.UDVClassRule_ByGroupPattern;
import com.wellalin.traffic.udvclass.UDVClassRule_ExtraAxleInfo;
import com.wellalin.traffic.udvclass.UDVClassScheme;
import com.wellalin.traffic.udvclass.UDVClassXMLReader;
import com.wellalin.traffic.udvclass.UDVClassXMLWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class _AddUDVCRule extends WIMNetAction
{
	public String doProcess(bias.app.Application app, bias.jsp.BIASServletRequestWrapper request, WimnetProgressMeter progressMeter) throws Exception
	{
		String udvc = request.assertString("udvc");
		// "iscommercial" defaults to "true" and is converted through its XML code to a vehicle
		// supertype.
		doAdd(udvc, request.assertInt("classificationid"), 
			UDVClassRuleSuperType.fromXMLCode(request.getParameter("iscommercial", "true")).toST(),
			request.getParameter("ruleid"), 
			request.assertString("ruletype"), 
			request.getParameter("useextralength", false),
			request.getParameter("description", ""),
			request, app);
		super.log(request.getUser(), "addudvcrule", udvc);
		return "ok";
	}

	public void doAdd(String udvc, int classification, VehicleClassificationSuperType tp, String ruleid, String ruletype, boolean useExtraLength, String description, BIASServletRequestWrapper request, bias.app.Application app) throws Exception
	{
		ContentManagementService cms = app.getServices().getContentManagementService();
		int topicID = cms.getTopic("vehicleclassifierclass").getId();
		WebContent wc = app.getServices().getDictionaryService().lookup("vehicleclassifierclass", udvc);
		UDVClassXMLReader reader = new UDVClassXMLReader();
		ByteArrayInputStream bis = new ByteArrayInputStream(cms.getData(topicID, wc.getId()));
		UDVClassRuleList itemlist = new UDVClassRuleList();
		UDVClassScheme scheme = new UDVClassScheme();
		reader.read(bis, scheme, itemlist);

		// delete old rule if necessary
		if (ruleid != null)
		{
			// Deleting before adding means an edit replaces the old rule. A ruleid that is not an
			// integer makes parseInt throw.
			itemlist.deleteById(Integer.parseInt(ruleid));
		}
		
		// add the rule
		UDVClassRule item = null;
		// Rule types are matched ignoring case.
		if (ruletype.equalsIgnoreCase("ByScript"))
		{
			ScriptedRuleClassWriter writer = new ScriptedRuleClassWriter();
			// The compiled script rule receives its description, class, supertype and unclassified
			// value through init afterwards. "costscript" defaults to "0".
			item = writer.compileRule(null, null, request.assertString("script"), request.getParameter("costscript", "0"));
			item.init(description, classification, tp, scheme.getUnclassified());
		}
		else if (ruletype.equalsIgnoreCase("ByAxle"))
		{
			item = new UDVClassRule_ByAxle(description, scheme.getUnclassified(), classification, tp, request.assertInt("numaxles"), request.getParameter("mingroups", 0));
		}
		else if (ruletype.equalsIgnoreCase("ByGroup"))
		{
			item = new UDVClassRule_ByGroup(description, scheme.getUnclassified(), classification, tp, request.assertInt("numgroups"), request.getParameter("minaxles", 0));
		}
		else if (ruletype.equalsIgnoreCase("ByAxleAndGroup"))
		{
			item = new UDVClassRule_ByAxleAndGroup(description, scheme.getUnclassified(), classification, tp, request.assertInt("numaxles"), request.assertInt("numgroups"));
		}
		else if (ruletype.equalsIgnoreCase("ByAxleAndGroupMin"))
		{
			item = new UDVClassRule_ByAxleAndGroupMin(description, scheme.getUnclassified(), classification, tp, request.assertInt("minaxles"), request.assertInt("mingroups"));
		}
		else if (ruletype.equalsIgnoreCase("ByGroupPattern"))
		{
			String grouppattern = request.assertString("grouppattern");
			item = new UDVClassRule_ByGroupPattern(description, scheme.getUnclassified(), classification, tp, grouppattern);
		}
		else
		{
			// Any unrecognised rule type is passed to vehicleClassifierNotFound.
			ThrowWimnetException.vehicleClassifierNotFound(ruletype);
		}

		// add infor on used axle distances
		if (useExtraLength)
		{
			UnitFormatter uf = UnitFormatter.create(request.getUser());
			int numlengths = 0;
			// Counts consecutive "minlengthN" parameters from N=1 up to 19, stopping at the first
			// one that is missing or fails to parse. For example, minlength1 and minlength2
			// present but minlength3 absent gives 2.
			for (int i = 1; i < 20; i++)
			{
				try
				{
					uf.parseDistance(request.assertString("minlength"+i));
				}
				catch (Exception e)
				{
					break;
				}
				numlengths++;
			}
			
			if (numlengths > 0)
			{
				double[] minlength = new double[numlengths];
				double[] maxlength = new double[numlengths];
				// process min
				for (int i = 1; i < numlengths+1; i++)
				{
					// Each pair is clamped. A negative min becomes 0. A missing, non-positive or
					// too-large max becomes MAX_LENGTH. A max below its min is raised to it, so
					// min 5 with max 3 gives 5 and 5.
					minlength[i-1] = uf.parseDistance(request.assertString("minlength"+i));
					if (minlength[i-1] < 0) minlength[i-1] = 0;
					maxlength[i-1] = uf.parseDistance(request.getParameter("maxlength"+i, Double.toString(UDVClassRule_ExtraAxleInfo.MAX_LENGTH)));
					if (maxlength[i-1] <= 0) maxlength[i-1] = UDVClassRule_ExtraAxleInfo.MAX_LENGTH;
					if (maxlength[i-1] > UDVClassRule_ExtraAxleInfo.MAX_LENGTH) maxlength[i-1] = UDVClassRule_ExtraAxleInfo.MAX_LENGTH;
					if (maxlength[i-1] < minlength[i-1]) maxlength[i-1] = minlength[i-1];
				}
				
				item.addExtraAxleInfo(minlength, maxlength);
			}

		}
		
		// The new rule is appended after any deletion, and the whole scheme is then rewritten.
		itemlist.add(item);
		
		// write out to stream
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		UDVClassXMLWriter writer = new UDVClassXMLWriter(data);
		writer.write(scheme, itemlist);
		// save new UDVC
		cms.addData(topicID, wc.getId(), data.toByteArray(), false);
	}}
