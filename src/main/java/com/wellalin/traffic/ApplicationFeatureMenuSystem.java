package com.wellalin.traffic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

abstract public class ApplicationFeatureMenuSystem {

	/**
	 * The flag says whether custom links may be added to menus in this position.
	 */
	public static enum ApplicationFeatureMenuType {
		processing(false),
		surveys(false),
		networkobjects(true),
		reports(true),
		submittals(false),
		utilities(true),
		help(true);

		public final boolean canAddCustomLink;

		ApplicationFeatureMenuType(boolean cacl) {
			this.canAddCustomLink = cacl;
		}
	}
	
	public class ApplicationFeatureMenu {
		public final int labelID;
		public final String path;
		/**
		 * When false, the path is a JSP name that newMenu has already given a ".jsp" extension.
		 */
		public boolean pathIsScreenIDOrFullUrl = true;
		private ApplicationFeatureMenuType type;
		
		public ApplicationFeatureMenuType getType() {
			return type;
		}
		
		public ApplicationFeatureMenu(int lbid, String ref) {
			this.labelID = lbid;
			this.path = ref;
		}
	}

	public List<String> getTopLevelMenuLabels() {
		return new ArrayList<String>();
	}

	public Collection<ApplicationFeatureMenu> getMainMenuCustomItems(String topLevelLabel) {
		return new ArrayList<ApplicationFeatureMenu>();
	}

	// collects the menus for the given position and tags each with that position
	public final Collection<ApplicationFeatureMenu> getStandardMenus(ApplicationFeatureMenuType pos) {
		List<ApplicationFeatureMenu> result = new ArrayList<ApplicationFeatureMenu>();
		doGetStandardMenus(pos, result);
		for(ApplicationFeatureMenu mnu : result) {
			// The position is stamped here, so menus from doGetStandardMenus need not set it.
			mnu.type = pos;
		}
		
		return result;
	}

	protected abstract void doGetStandardMenus(ApplicationFeatureMenuType pos, Collection<ApplicationFeatureMenu> result);
	
	/**
	 * Menus come grouped by position, in the enum's declaration order.
	 */
	public final Collection<ApplicationFeatureMenu> getAllMenus() {
		Collection<ApplicationFeatureMenu> result = new ArrayList<ApplicationFeatureMenu>();
		for(ApplicationFeatureMenuType pos : ApplicationFeatureMenuType.values()) {
			result.addAll(getStandardMenus(pos));
		}
		
		return result;
	}

	// the series number of the label string IDs
	// e.g. with a series of 2, a label ID of 1 is
	// made into a string ID of 20001 = 2*10,000 + 1

	public int getLabelSeries() {
		// With the default series of 0, the string ID equals the feature label ID.
		return 0;
	}
	
	// map of string labels for menu labels of custom labels
	// if a language does not exist return null
	public String[] getLabels(String lan) {
		return null;
	}

	public final int getLabelID(int featureLabelID) {
		// Example: series 3 and label 12 give 30012; a label of 10000 or more would run into the
		// next series.
		return getLabelSeries() * 10000 + featureLabelID;
	}

	// paths that are not a screen ID or full URL get a ".jsp" extension
	public ApplicationFeatureMenu newMenu(int featureLabelID, String jspNameNoExtension, boolean pathIsScreenIDOrFullUrl) {
		// Example: "stations" with false becomes "stations.jsp".
		ApplicationFeatureMenu result = new ApplicationFeatureMenu(getLabelID(featureLabelID), pathIsScreenIDOrFullUrl ? jspNameNoExtension : (jspNameNoExtension+".jsp"));
		result.pathIsScreenIDOrFullUrl = pathIsScreenIDOrFullUrl;

		return result;
	}
}
