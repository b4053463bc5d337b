/*
 * Creates a traffic survey project from a web request. doProcess normalises the request fields and
 * passes them to newContract. newContract resolves the client organisation and the contractor
 * group, optionally builds a datasource and its upload folder through _NewDS, and then stores the
 * project through the survey schedule. FieldDurationInfo turns either a site group or a request
 * value into a duration rule plus fallback hours, and newContract passes both on together.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.Group;
import bias.security.GroupList;
import bias.security.User;

import com.wellalin.traffic.CoBranding;
import com.wellalin.traffic.Datasource_Template;
import com.wellalin.traffic.TrafficServerDirectoryOffset;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficSurveyFieldRetrieveTimeComputer;
import com.wellalin.traffic.common.TrafficSurveyProject;
import com.wellalin.traffic.common.TrafficSurveyProjectCountTimeGranularity;
import com.wellalin.traffic.common.TrafficSurveyType;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class _SurveyNewProject extends WIMNetAction {

	private static final int DEFAULT_DURATION_HOURS = 48;

	/**
	 * Pairs a retrieve-time rule with fallback hours; getDurationHours uses the rule's own hours
	 * when they are positive, otherwise the fallback.
	 */
	public static class FieldDurationInfo {
		
		public TrafficSurveyFieldRetrieveTimeComputer durationRule;
		
		private int defaultDurationHours;
		
		public int getDurationHours() {
			return durationRule.hours > 0 ? durationRule.hours : defaultDurationHours;
		}
		
		/**
		 * Value for a selection control: with a rule of 0 hours and a fallback of 48 this returns
		 * "48", otherwise it returns the rule's id.
		 */
		public String getSelectedValue() {
			
			return this.durationRule.hours == 0 ? Integer.toString(this.defaultDurationHours) : this.durationRule.getId();
		}
		
		public FieldDurationInfo(SiteGroup grp) {
			this.durationRule = grp.getSurveyDurationRule();
			this.defaultDurationHours = grp.getSurveyDurationHrs();
		}
		
		/**
		 * The request value is tried first as a rule name through valueOf. If that throws, it is
		 * parsed as hours, so a numeric value such as "72" sets the fallback to 72 and keeps the
		 * getDefault(null) rule. If both fail, the getDefault(null) rule and defaultHours stay.
		 */
		public FieldDurationInfo(String surveyDurationParam, int defaultHours) {

			this.defaultDurationHours = defaultHours;
			// Set before the try so that a value rejected by both parsers still leaves a rule for
			// getDurationHours and getSelectedValue to read.
			this.durationRule = TrafficSurveyFieldRetrieveTimeComputer.getDefault(null);
			
			try {
				this.durationRule = TrafficSurveyFieldRetrieveTimeComputer.valueOf(surveyDurationParam);
				if (this.durationRule.hours == 0)
					this.defaultDurationHours = defaultHours;
			} catch (Exception ex) {
				try {
					this.defaultDurationHours = Integer.parseInt(surveyDurationParam);
				} catch (Exception ex2) {
				}
			} 
		}
	}
	
	@Override
	public String doProcess(Application app, BIASServletRequestWrapper req, WimnetProgressMeter meter)
			throws Exception {
		// Spaces and dots become underscores after trimming, so " my proj.1 " gives "my_proj_1";
		// an id shorter than two characters is replaced by a generated unique number.
		String contractId1 = req.assertString("projectid").trim().replace(' ','_').replace('.','_');
		if (contractId1.length() < 2)
			contractId1 = Long.toString(super.getWimnetService().uniqueId());
		SimpleDateFormat sdfISO8601 = TimeUtils.simpleDateFormat("yyyy-MM-dd");
		
		TrafficSurveyType dataType = TrafficSurveyType.fromID(req.getParameter("datatype"));
		
		// The duration parameter may be a rule name or an hour count; anything that neither parser
		// accepts falls back to DEFAULT_DURATION_HOURS.
		FieldDurationInfo durationInfo = new FieldDurationInfo(req.getParameter("duration"), DEFAULT_DURATION_HOURS);
		
		this.newContract(req.getUser(), 
				contractId1, 
				req.getParameter("surveyprojid2", null),
				req.getParameter("surveyprojid3", null),
				req.assertString("contractorid").trim(),
				req.getParameter("_description", "").trim(), 
				req.getParameter("dstemplate", "").trim(), 
				req.getParameter("clientid",null), 
				req.getParameter("_purpose"),
				dataType,
				req.getParameter("dstemplateparam", null),
				TrafficSurveyProjectCountTimeGranularity.decode(req.getParameter("countgranularity")), 
				durationInfo,
				convertDate(req.getParameter("surveystartafter"), sdfISO8601),
				convertDate(req.getParameter("surveyfinishbefore"), sdfISO8601),
				convertDate(req.getParameter("surveydueby"), sdfISO8601));
		
		return "ok";
	}
	
	/**
	 * Returns epoch milliseconds for a yyyy-MM-dd value, or 0 when the value is null or at most
	 * two characters long; a longer malformed value throws ParseException out of doProcess.
	 */
	public long convertDate(String value, SimpleDateFormat sdfISO8601) throws ParseException {
		if (value != null && value.length() > 2)
			return sdfISO8601.parse(value).getTime();
		else
			return 0L;		
	}
	
	public TrafficSurveyProject newContract(User user, String contractId1,
			String contractId_Client, String contractId3, 
			String contractorGroupName, String contractDescription,
			String dsTemplate, String clientOrgID, 
			String contractPurpose, TrafficSurveyType dataType,
			String templateFolderParam,
			TrafficSurveyProjectCountTimeGranularity ctg,
			FieldDurationInfo fieldDuration, 
			long earliestStartTime,
			long latestFinishTime,
			long resultsDueBy) throws Exception {
		
		// An empty or missing description becomes "Contract " plus the project id, e.g. "Contract
		// my_proj_1".
		contractDescription = notNull(contractDescription, "Contract "+ contractId1);
		String clientDesc = getClientDescription(clientOrgID);
		Group contractorGroup = getContractorGroupByDescription(contractorGroupName);
		dsTemplate = notNull(dsTemplate, "");
		// A datasource is built when a template was given, and always for totalvolumecount
		// granularity, which uses the default template's id when none was given.
		boolean createDatasource = dsTemplate.length() > 0;
		if (ctg == TrafficSurveyProjectCountTimeGranularity.totalvolumecount) {
			createDatasource = true;
			if (dsTemplate.length() <= 0) {
				dsTemplate = Datasource_Template.createDefault().getId();
			}
		}
		
		//
		// Create directory where contractors can put in their raw data:
		//
		if (createDatasource) {
			Datasource_Template options = null;
			
			// An unknown template id is accepted only if it contains '{'; it then becomes the
			// folder pattern of a default template, otherwise the lookup's exception propagates.
			try {
				options = getDSTemplate(dsTemplate, true);
			} catch (Exception ex) {
				if (dsTemplate.indexOf('{') > -1) {
					options = Datasource_Template.createDefault();
					options.datasourceFolderPattern = dsTemplate;
				} else throw ex;
			}
			// These fields are filled in before options is used below to derive the datasource
			// folder and the _NewDS settings.
			options.emailUser = user.getName();
			options.surveyProjectId1 = contractId1;
			options.surveyProjectId_Client = contractId_Client;
			options.surveyProjectId3 = contractId3;
			options.clientOrgID = clientOrgID;
			options.contractorGroupDesc = contractorGroup.getDescription();
			options.commandParam = templateFolderParam;
			options.surveystartafter = earliestStartTime;

			File root = super.getWimnetService().getConfiguration().getProgramOptions().getDataloaderRoot();
			File dsFolder = options.getDSFolder(root);
			// The folder is passed to TrafficServerDirectoryOffset as an absolute path together
			// with the dataloader root.
			TrafficServerDirectoryOffset tsdl = new TrafficServerDirectoryOffset(root, dsFolder.getAbsolutePath());
			
			_NewDS nds = new _NewDS();
			nds.doProcess(contractId1, user, 
					contractorGroup.getName(), null, null,
					options.endsWith,
					options.appendToFront,
					contractDescription, 
					options.year(), 
					options.surveyProjectId1, 
					0, 0, options.decoder,
					null,
					tsdl,
					null, null, null, 0, false, 
					options.siteFileId, options.decoderConfig,
					true, false, false, false, 
					true, true, false, false,
					false,
					options.emailUser,
					true, true, true);
			
			// Reached only after _NewDS.doProcess returns, so if that call throws, this mkdirs is
			// skipped and the project is not stored either.
			dsFolder.mkdirs();
		}
		
		//
		// Now add to database:
		//
		TrafficSurveyProject project = super.getWimnetService().getPs().getPsSurveySchedule()
			.newProject(user, contractorGroup, contractId1, contractId_Client, contractId3, contractDescription, 
				clientDesc, contractPurpose, dataType, fieldDuration.durationRule, fieldDuration.getDurationHours(), 
				earliestStartTime, latestFinishTime, resultsDueBy);
		
		return project;
		
	}

	/**
	 * Returns null for a null or empty id; otherwise looks the organisation up first by id, then
	 * by name, and returns its company name.
	 */
	private String getClientDescription(String orgID) throws Exception {
		if (orgID == null)
			return null;
		if (orgID.length() == 0)
			return null;
		
		CoBranding org = super.getWimnetService().getPs().getPsOrganizations().getOrganization(orgID, false);
		if (org == null) org = super.getWimnetService().getPs().getPsOrganizations().getOrganizationFromName(orgID);
		if (org == null) super.throwException("Organization not registered", orgID);
		return org.companyName;
	}

	/**
	 * Compares ids case-insensitively and returns the first match in list order; with failIfNull
	 * true a miss throws instead of returning null.
	 */
	private Datasource_Template getDSTemplate(String templateId, boolean failIfNull) throws Exception {
		List<Datasource_Template> dsTemplates = super.getWimnetService().getApplicationCustomizationFactory().getCustomDatasourceTemplates();
		for (Datasource_Template dst : dsTemplates) {
			if (dst.getId().equalsIgnoreCase(templateId))
				return dst;
		}
		
		if (failIfNull) throw new Exception("Template not found: " + templateId);
		
		return null;
		
	}

	/**
	 * Treats an empty string like null and substitutes the default; the value is not trimmed, so "
	 * " is kept as it is.
	 */
	private String notNull(String contractDescription, String defaultValue) {
		if (contractDescription != null && contractDescription.length() == 0) contractDescription = null;
		if (contractDescription == null)
			contractDescription = defaultValue;
		return contractDescription;
	}

	/**
	 * A group matches on either its name or its description, case-insensitively, and the first
	 * group in list order that matches wins; a null name or description compares as an empty
	 * string.
	 */
	private Group getContractorGroupByDescription(String desc) throws Exception {
		GroupList userGroups = super.getWimnetService().getPs().getRealm().getElementManager().getGroups();
		for (int i = 0; i < userGroups.size(); i++) {
			Group grp = userGroups.get(i);
			if (desc.equalsIgnoreCase(notNull(grp.getName(),"")))
				return grp;
			if (desc.equalsIgnoreCase(notNull(grp.getDescription(),""))) 
				return grp;
		}
		
		super.throwException("User group not found", desc);
		return null;
	}

}
