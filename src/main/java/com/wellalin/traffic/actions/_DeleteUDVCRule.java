/*
 * Removes one rule from a user-defined vehicle classification stored as XML content. The content
 * item is found by name, parsed into a scheme and a rule list, and the rule with the requested
 * "ruleid" is removed. The scheme and the remaining rules are then written back to the same item,
 * and the change is logged.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.app.contman.WebContent;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.udvclass.UDVClassRuleList;
import com.wellalin.traffic.udvclass.UDVClassScheme;
import com.wellalin.traffic.udvclass.UDVClassXMLReader;
import com.wellalin.traffic.udvclass.UDVClassXMLWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class _DeleteUDVCRule extends WIMNetAction {
	/**
	 * do process
	 */
	public String doProcess(Application app, BIASServletRequestWrapper req, WimnetProgressMeter meter) throws Exception {

		/*
		 * get request
		 */
		String udvc = req.assertString("udvc");
		/*
		 * get UDVC file
		 */
		int topicid = app.getServices().getContentManagementService().getTopic("vehicleclassifierclass").getId();
		// The dictionary lookup by name gives the content item, and the topic id from the content
		// service locates its stored bytes.
		WebContent wc = app.getServices().getDictionaryService().lookup("vehicleclassifierclass", udvc);
		UDVClassXMLReader reader = new UDVClassXMLReader();
		ByteArrayInputStream bis = new ByteArrayInputStream(app.getServices().getContentManagementService().getData(topicid, wc.getId()));
		UDVClassRuleList itemlist = new UDVClassRuleList();
		UDVClassScheme scheme = new UDVClassScheme();
		reader.read(bis, scheme, itemlist);
		/*
		 * delete rule
		 */
		itemlist.deleteById(req.assertInt("ruleid"));
		/*
		 * Create data
		 */
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// The document is rebuilt in memory from the parsed scheme and list, then stored with
		// addData under the same topic and item.
		UDVClassXMLWriter writer = new UDVClassXMLWriter(data);
		writer.write(scheme, itemlist);
		/*
		 * store updated data
		 */
		app.getServices().getContentManagementService().addData(topicid, wc.getId(), data.toByteArray(), false);

		/*
		 * log change
		 */
		super.log(req.getUser(), "deleteudvcrule", udvc);
		
		return "ok";
	}
}
