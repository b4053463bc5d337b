/*
 * Builds an HTML drop-down of tally properties for one monitoring station, with an option to
 * render it straight to a writer. The list is built in a fixed order: vehicle count, optional
 * truck count, general logger properties, then option groups for vehicle classes, logger-specific
 * properties and vendor status codes. Labels come from the shared dictionary or the station's
 * vehicle classifier. Selection is applied last, after every item exists.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.traffic.WimnetDictionary;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.StandardTallyProperties;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.VehicleStatusRecordEnum;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.queries.FileReadersQuery;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.Writer;
import java.util.List;

public class TallyPropertyListWidget {

	private final User user ;
	
	private final WimnetServiceImpl service ;
	
	public TallyPropertyListWidget(User u) {
		user = u ;
		service = WimnetWebHelper.getWimnetService() ;
	}
	
	
	/**
	 * Builds the select with every category enabled except trucks, and writes it to the writer
	 * only when one is given.
	 */
	public HTMLSelect printBox(TrafficMonitoringStation spn, String paramName, boolean multiselect, String[] selected, Writer jsp) throws Exception {
		HTMLSelect select = toSelect(paramName, spn, selected, false, true, true, true, true, multiselect) ;
		if(jsp != null) HTMLRenderer.render(jsp, select) ;
		return select ;
	}
	
	public HTMLSelect toSelect(String paramName, TrafficMonitoringStation spn, String[] selected, 
			boolean addTrucks,
			boolean addGeneralTallyProps,
			boolean addVehClasses, 
			boolean addLoggerSpecific,
			boolean addVendorCodes,
			boolean multiselect
			)  
		throws Exception 
	{
		WimnetDictionary dict = service.getDictionary() ;
		FileReadersQuery frq = service.getFileReaders() ;
		// Defaults 1 and 17 stay in force for any bound not yet read when the classifier lookup
		// below throws.
		int minclass = 1 ;
		int maxclass = 17 ;
		
		VehicleClassifier classifier = null ;
		try {
			classifier = service.getUDVCQuery().getClassifier(spn.getVehicleClassifier()) ;
			minclass = classifier.getMinimum() ;
			maxclass = classifier.getMaximum() ;
		} catch (Exception e) {}
		
		String actualVehs = "numvehs" ;
		// With no selection passed in, the vehicle-count entry is preselected.
		if(selected == null) selected = new String[] {actualVehs} ;
		
		HTMLSelect select = new HTMLSelect(paramName) ;
		if(multiselect) {
			select.setSize(8) ;
			select.setMultiselect(true) ;
		}
		select.addItem(actualVehs, dict.lookup(user, actualVehs), false) ;
		
		if(addTrucks) {
			select.addItem("numtrucks", LanguageLabel.getMessage(1742, user), false) ;
		}
		
		if(addGeneralTallyProps) {
			List<String> standardProps = frq.doQueryLoggerTallyProps(null, true) ;
			for(int i = 0 ; i < standardProps.size() ; i ++) {
				String option = standardProps.get(i) ;
				select.addItem(option, dict.lookup(user, option), false) ;
			}
		}

		// These arrays are reused by each option group, but every group allocates fresh arrays
		// before filling them.
		String[] names = null ;
		String[] values = null ;
		
		if(addVehClasses) {
			// The range is inclusive, so a classifier spanning 4..13 gives 10 slots, and class 4
			// lands at index 0.
			names = new String[maxclass + 1 - minclass] ;
			values = new String[names.length] ;
			for(int i = minclass ; i < maxclass + 1 ; i ++) {
				try {
					names[i - minclass] = StandardTallyProperties.CLASS_TALLY_TAGS[i] ;
					String desc = (classifier != null) ? i + ": " + classifier.getVehicleDescription(i) : dict.lookup(user, names[i - minclass]) ;
					values[i - minclass] = desc ;
				} catch (Exception e) {}
			}
			select.addOptGroup(LanguageLabel.getMessage(39, user), names, values, null) ;  // Vehicle Classes
		}
		
		if(addLoggerSpecific) {
			List<String> loggerSpecific = frq.doQueryLoggerTallyProps(spn.getFileFormatReader(), false) ;
			// An empty logger-specific list adds no group at all.
			if(loggerSpecific.size() > 0) {
				names = new String[loggerSpecific.size()] ;
				values = new String[names.length] ;
				for(int i = 0 ; i < loggerSpecific.size() ; i ++) {
					names[i] = loggerSpecific.get(i) ;
					values[i] = dict.lookup(user, names[i]) ;
				}
				select.addOptGroup(LanguageLabel.getMessage(427, user), names, values, null) ; // Logger Specific
			}
		}

		if(addVendorCodes) {
			VehicleStatusRecordEnum[] vcodes = frq.doQueryLoggerSiteVendorCodes(spn.getFileFormatReader()) ;
			if(vcodes != null) {
				names = new String[vcodes.length] ;
				values = new String[names.length] ;
				
				int i = 0 ;
				for(VehicleStatusRecordEnum vc : vcodes) {
					names[i] = StandardTallyProperties.VENDOR_CODES[i] ;
					// The index is read before the post-increment but the label after it, so
					// labels are 1-based: the first code shows as "1: description".
					values[i ++] = Integer.toString(i) + ": " + vc.getDescription() ;
				}
				select.addOptGroup(LanguageLabel.getMessage(1342, user), names, values, null) ; // Vendor Specific Status Codes	
			}
		}

		// Runs after all groups are added so that selected values in any group can match.
		select.selectValues(selected) ;

		return select ;
	}

}
