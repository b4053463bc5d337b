/*
 * Rebuilds a data source's full property set from an edit form and saves it. Form fields fill a
 * new DataSourceProperties, including its GC relay sub-properties; missing optional fields fall
 * back to null, 0 or unchecked. updateDS then hands the properties to the data loader and uses the
 * returned DataSource to reload its stats summary.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.DataSourceProperties;

public class _UpdateDS extends WIMNetAction {
	@Override
	public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter m) throws Exception {
		String dsname = request.assertString("datasource_name");
		// Lets the maximum radius be entered in the user's distance units and stored in meters.
		final UnitFormatter units = UnitFormatter.create(request.getUser());

		DataSourceProperties dsprops = new DataSourceProperties(dsname);

		dsprops.setOwner(request.assertString("owner"));
		dsprops.setOwnerGroup(request.getParameter("ownergroup", null));
		dsprops.setDatasourceGroupTitle(request.getParameter("grouptitle", null));
		dsprops.setIgnoreChannelsWithNoData(checkBoxValue(request, "ignorenodata"));
		dsprops.setIncludeTags(checkBoxValue(request, "includetags"));
		dsprops.setEmail(request.getParameter("emailrecipient"), checkBoxValue(request, "emailashtml")); 
		dsprops.setAfterLoading(checkBoxValue(request, "delete"), checkBoxValue(request, "runqconfinish"));
		dsprops.setStartswith(request.getParameter("startswith", null));
		dsprops.setExtension(request.getParameter("ext", null));
		dsprops.setAppendToFront(request.getParameter("appendfront", null));
		dsprops.setDescription(request.getParameter("description", null));

		DataSourceProperties.GCRelayProps gcRelayProps = dsprops.getGCRelayProps();
		gcRelayProps.setChainID(request.getParameter("gcrelaychainid", null));
		gcRelayProps.setSecurityKey(request.getParameter("gcrelaytoken", null));
		gcRelayProps.setReferenceID(request.getParameter("gcrelayrefid", null));
		gcRelayProps.setClaimTag(request.getParameter("gcrelayclaimtag", 0));
		// For both relay flags, the default used when the parameter is absent is the checkbox
		// reading of the same name.
		gcRelayProps.setPushOrPull(request.getParameter("gcrelaypush", checkBoxValue(request, "gcrelaypush")));
		gcRelayProps.setSendToGlobalSupplyChain(request.getParameter("sendtoglobalsc", checkBoxValue(request, "sendtoglobalsc")));

		dsprops.setEmulator(request.getParameter("emulator", null));
		dsprops.setInputDirectory(request.assertString("inputdir"));
		// When isready is absent, the status falls back to stopped.
		DataSourceProperties.DSStatus status = DataSourceProperties.DSStatus.fromString(request.getParameter("isready", DataSourceProperties.DSStatus.stopped.toString()));
		dsprops.setStatus(status);
		dsprops.setStationFileIdentifier(request.getParameter("sitefileidentifier"));
		dsprops.setDecoder(request.assertString("fileformat"));
		dsprops.setDecoderConfig(request.getParameter("config", null));
		String surveyProjectId = request.getParameter("surveytype", null);
		dsprops.setSurveyProject(surveyProjectId);
		int year = request.getParameter("year", 0); 
		_NewDS _newDS = new _NewDS();
		// A missing year defaults to 0, and _NewDS.ensureYearIsConsistent checks it against the
		// survey project before it is stored.
		dsprops.setYear(_newDS.ensureYearIsConsistent(year, surveyProjectId));
		// If maxradius is missing or cannot be parsed, the exception is swallowed and the maximum
		// radius is not set on dsprops.
		try {
			String radius_userunits = request.getParameter("maxradius");
			double radius_m = units.parseDistance(radius_userunits);
			dsprops.setMaximumFileRadiusMeters(radius_m);
		}
		catch (Exception ex) {
			//
			// ignore
			//
		}

		dsprops.setMinimumHours(request.getParameter("minhours", 0));
		dsprops.setShouldLogActivity(checkBoxValue(request, "logactivity"));
		dsprops.setIgnoreDuplicates(checkBoxValue(request, "ignoreduplicates"));
		dsprops.setRealtime(checkBoxValue(request, "isrealtime"));
		dsprops.setProduceMsgFile(checkBoxValue(request, "msgfile"));
		dsprops.setFailNotSameYear(checkBoxValue(request, "failnotsameyear"));
		dsprops.setFailContainZeroVehicles(checkBoxValue(request, "filehasnovehic"));

		updateDS(request.getUser(), dsprops);
		return "ok";
	}

	/**
	 * The loader update comes first because it returns the DataSource whose stats are reloaded.
	 * The user's cached menu is deleted in between, and the update is logged under the data source
	 * name.
	 */
	public void updateDS(User user, DataSourceProperties dsprops) throws Exception {
		DataSource ds = getWimnetService().getDataloader().updateDataSource(dsprops);
		getWimnetService().getReporter().getCache().deleteMenu(user.getName());
		ds.reloadStatsSummary();
		log(user, "updateds", dsprops.getName());
	}

	/**
	 * Any exception while reading or interpreting the box yields false, so absent or unreadable
	 * checkboxes count as unchecked.
	 */
	private boolean checkBoxValue(BIASServletRequestWrapper request, String name) {
		try {
			if (WIMNetAction.checkBoxValue(request.getParameter(name)))
				return true;
			else
				return false;
		}
		catch (Exception ex) {
			return false;
		}
	}
}
