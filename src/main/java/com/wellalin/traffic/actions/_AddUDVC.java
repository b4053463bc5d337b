/*
 * Creates or updates a user-defined vehicle classification scheme stored in the content management
 * service under topic "vehicleclassifierclass". The request either carries a whole classifier as
 * XML in "udvcdata", which is parsed and uploaded, or separate fields. From separate fields, a new
 * scheme with no rules is created, or an existing scheme's attributes are rewritten. Each stored
 * entry is WebContent metadata filled by toContent, plus the scheme and its rules serialised to
 * XML and attached as data.
 */
package com.wellalin.traffic.actions;

import bias.app.contman.ContentManagementService;
import bias.app.contman.WebContent;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.udvclass.UDVClassFilter;
import com.wellalin.traffic.udvclass.UDVClassRuleList;
import com.wellalin.traffic.udvclass.UDVClassScheme;
import com.wellalin.traffic.udvclass.UDVClassXMLReader;
import com.wellalin.traffic.udvclass.UDVClassXMLWriter;

import java.io.ByteArrayOutputStream;

public class _AddUDVC extends WIMNetAction
{
	public String doProcess(bias.app.Application app, bias.jsp.BIASServletRequestWrapper request, WimnetProgressMeter progressMeter) throws Exception
	{
		User user = request.getUser();
		UnitFormatter format = UnitFormatter.create(user);
		String udvcdata = request.getParameter("udvcdata"); 

		// Whether "udvcdata" is present alone decides the path; the separate fields are read only
		// when it is absent.
		if (udvcdata != null) 
			addFromSinglePostParam(udvcdata, user, app);
		else
			addFromSeparateParams(request, format, user, app);

		return "ok";
	}
	
	private void addFromSinglePostParam(String udvcdata, User user, bias.app.Application app) throws Exception
	{
		UDVClassXMLReader reader = new UDVClassXMLReader(super.getWimnetService().getConfiguration());
		UDVClassFilter filter = reader.readClassifier(udvcdata.getBytes());
		// The owner is set to the requesting user, whatever the XML contained.
		filter.getScheme().setOwner(user.getName());
		upload(filter.getScheme(), filter.getRules(), app.getServices().getContentManagementService(), user);
	}
	
	private void addFromSeparateParams(BIASServletRequestWrapper request, UnitFormatter format, User user, bias.app.Application app) throws Exception
	{
		String desc = request.assertString("description");
		int unclassified = request.getParameter("unclassified", 0);
		double groupLength = format.parseDistance(request.assertString("grouplength"));
		ContentManagementService cms = app.getServices().getContentManagementService();
		// true, the default, creates a new scheme; false updates the scheme named by "udvcname".
		boolean createOrUpdate = request.getParameter("addorupdate", true);	// standard = create

		if (createOrUpdate) {
			UDVClassScheme scheme = doCreate(cms, desc, unclassified, groupLength, user);
			// Only creation is logged.
			super.log(request.getUser(), "addudvc", scheme.getName());
		} else {
			String name = request.assertString("udvcname");
			doUpdate(cms, name, desc, unclassified, groupLength, user);
		}
	}

	protected UDVClassScheme doCreate(ContentManagementService cms, String desc, int unclassified, double groupLength, User user) throws Exception
	{
		UDVClassScheme scheme = new UDVClassScheme();
		// The name comes from the current time in milliseconds, so two creations in the same
		// millisecond would get the same name.
		scheme.setName("udvc_" + System.currentTimeMillis());
		scheme.setDescription(desc);
		scheme.setGrouplength(groupLength);
		scheme.setUnclassified(unclassified);
		scheme.setOwner(user.getName());
		upload(scheme, new UDVClassRuleList(), cms, user);		
		return scheme;
	}
	
	public int upload(UDVClassScheme scheme, UDVClassRuleList rules, ContentManagementService cms, User user) throws Exception
	{
		WebContent wc = new WebContent();
		toContent(scheme, user.getName(), wc);
		int topicID = cms.getTopic("vehicleclassifierclass").getId();
		// put creates the entry and returns its ID, which addData then uses to attach the XML.
		int id = cms.put(topicID, wc);
		byte[] bytes = toXML(scheme, rules);
		cms.addData(topicID, id, bytes, false);
		return id;
	}
	
	public UDVClassScheme doUpdate(ContentManagementService cms, String name, String desc, int unclassified, double groupLength, User user) throws Exception
	{
		// The existing rules are read here and written back unchanged with the new attributes.
		UDVClassFilter udvc = (UDVClassFilter)super.getWimnetService().getUDVCQuery().getClassifier(name);
		UDVClassScheme scheme = udvc.getScheme();
		scheme.setName(name);
		scheme.setDescription(desc);
		scheme.setGrouplength(groupLength);
		scheme.setUnclassified(unclassified);
		scheme.setOwner(user.getName());

		int topicID = cms.getTopic("vehicleclassifierclass").getId();
		// The first search result for the name is taken as the entry to update.
		WebContent wc = cms.search(topicID, name).getContent(0);
		toContent(scheme, user.getName(), wc);
		cms.update(topicID, wc);
		
		byte[] bytes = toXML(scheme, udvc.getRules());
		cms.addData(topicID, wc.getId(), bytes, false);

		return scheme;
	}

	/**
	 * Copies the name, description and owner into the content entry, adds the "udvc" key part and
	 * turns indexing off; used for both new and updated entries.
	 */
	private void toContent(UDVClassScheme in_scheme, String in_username, WebContent out_wc)
	{
		out_wc.setOwner(in_username);
		out_wc.setName(in_scheme.getName());
		out_wc.setDescription(in_scheme.getDescription());
		out_wc.getKey().addPart("udvc", true);
		out_wc.setShouldIndex(false);
	}
	
	private byte[] toXML(UDVClassScheme scheme, UDVClassRuleList rules) throws Exception
	{
		byte[] bytes = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try 
		{
			UDVClassXMLWriter writer = new UDVClassXMLWriter(out);
			writer.write(scheme, rules);
			bytes = out.toByteArray();
		} 
		finally 
		{
			// The stream is closed in finally, so it is closed even if writing fails.
			out.close();
		}
		return bytes;
	}
}
