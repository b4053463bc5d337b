package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.queries.UDVCQuery;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.wellalin.traffic.udvclass.UDVClassFilter;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Widget whose job is to display a selection box of all the categories 
 * available for the currently logged on user and let the user select one.
 *  
 * Constructor parameters, in sequence: 
 * 1) the name of the field, 2) the value to highlight as preselected,
 * 3) whether to include the UDVC options (true/false), if the license is not licensed for it,
 *    it will not be displayed regardless. 4) whether to include system classifiers(True/False)
 *    5) whether to show classifiers that are not assignable to a site 6) on change JS action
 *    
 * 
 */
public class UDVCSelectWidget extends LookAndFeelWidget {
	
	private String name = "_classifier";

	private String selectedValue = null;
	
	/**
	 * Holds the three flags in order: include UDVC options, include system classifiers, and show
	 * classifiers not assignable to a site.
	 */
	private boolean[] showWhat = new boolean[3];
	
	private String onChange;
	
    /**
     * Initialize the widget from its parameters.
     * @throws java.lang.Exception if something goes astray.
     */
    @Override
    public void doInit() throws Exception {
    	// Needs at least five entries: name, selected value and the three flags. A sixth entry,
    	// the onChange action, is optional.
    	String[] param = (String[]) this.getParam();
    	if ( param[0] != null) name = param[0];
    	if ( param[1] != null) selectedValue = param[1];
    	for (int i=0;i<3;i++) {
    		// A null entry keeps the default of false. Any text other than "true" (any case) turns
    		// the flag off.
    		if (param[2+i] != null) showWhat[0+i] = Boolean.valueOf(param[2+i]);
    	}
    	if (param.length > 5) onChange = param[5];
    }
    
    public void setParams(String _name, String sel) {
    	name = _name;
    	selectedValue = sel;
    }
    
    /**
     * Render the selection box as html.
     * 
     * @param   jsp      a writer to output the html to.
     * @exception Exception if something goes wrong.
     */
    @Override
    public void print(final Writer jsp) throws Exception {
    	// The UDVC group shows only when it was requested and the license has UDVC.
    	final HTMLSelect select = getSelect(this.getUser(), showWhat[0] && WimnetWebHelper.getWimnetService().getLicense().hasUDVC(), showWhat[1], showWhat[2]);
    	HTMLRenderer.render(jsp, select);
    }

	/**
	 * Builds up to two option groups, system classifiers first, then user-defined classes. An
	 * empty list adds no group, so the select can have no options.
	 */
	public HTMLSelect getSelect(User user, boolean addUDVC, boolean addSystem, boolean showIfNotAssignableToSite) throws Exception {
		final UDVCQuery qry = WimnetWebHelper.getWimnetService().getUDVCQuery();
		final HTMLSelect result = new HTMLSelect(name);
		
		if (onChange != null) result.getActions().setOnChange(onChange);
		if (addSystem) {
			final List<VehicleClassifier> sys = qry.getSystemClassifiers(true, showIfNotAssignableToSite);
			if (sys.size() > 0) {
	    		final List<String> names = new ArrayList<String>();
	    		final List<String> values = new ArrayList<String>();
				for (int i=0;i<sys.size();i++) {
					VehicleClassifier vc = sys.get(i);
					names.add(vc.getName());
					values.add(vc.getShortDesc());
				}
				// Each option pairs a classifier name with its short description. The
				// selectedValue is passed on so the matching option can be shown as preselected.
				result.addOptGroup(LanguageLabel.getMessage(1020, user), names, values, selectedValue);
			}
		}
		if (addUDVC)
		{
			final List<UDVClassFilter> udvc = qry.getUserDefined();
			if (udvc.size() > 0) {
	    		final List<String> names = new ArrayList<String>();
	    		final List<String> values = new ArrayList<String>();
				for (UDVClassFilter uc: udvc)
				{
					names.add(uc.getName());
					values.add(uc.getDescription());
				}
				result.addOptGroup(LanguageLabel.getMessage(1021, user), names, values, selectedValue);
			}

		}
		return result;
	}
}
