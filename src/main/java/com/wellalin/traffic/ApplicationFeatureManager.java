/*
 * Holds the installed application features, keyed by the id from each feature's info, and spreads
 * queries across them. Menus, custom decoder classes and station link selectors are gathered from
 * every feature. Downloads, uploads, service output and widgets stop at the first feature that
 * answers. Station deletion and station id changes go to each feature that has station management.
 * The id change runs as a transaction that undoes features already changed if a later one fails.
 */
package com.wellalin.traffic;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.actions.download.DownloadableItem;
import com.wellalin.traffic.actions.upload.UploadableItem;
import com.wellalin.traffic.ps.PsPrimaryKeyChangeTransaction;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

// ApplicationFeatureManager class
// a list of and manager for all application features
public final class ApplicationFeatureManager implements Iterable<ApplicationFeature> {

	private final HashMap<String, ApplicationFeature> applicationFeatures = new HashMap<String, ApplicationFeature>();
	
	protected ApplicationFeatureManager() {
	}

	protected void addFeatures(ApplicationFeature f) {
		// A second feature with the same id replaces the earlier one, because put overwrites the
		// existing key.
		applicationFeatures.put(f.getInfo().getId(), f);
	}
	
	public Iterator<ApplicationFeature> iterator() {
		// Iterates the map's values, so the order is not fixed; the first-match methods below
		// depend on this order when several features could answer.
		return applicationFeatures.values().iterator();
	}
	
	public ApplicationFeature getFeaturePack(String key) {
		return applicationFeatures.get(key);
	}

	public boolean hasFeaturePack(String key) {
		return getFeaturePack(key) != null;
	}
	
	public boolean hasMobileSurveys() {
		return hasFeaturePack("tsmobsurv");
	}

	public boolean hasPolling() {
		return hasFeaturePack("tps");
	}

	public boolean hasSOLVEDEX() {
		return hasFeaturePack("solvedex");
	}
	
	public boolean hasTCDB() {
		return hasFeaturePack("tcdb");
	}
	
	public boolean hasRaH() {
		return hasFeaturePack("esrirah");
	}
	
	public ApplicationFeature getMobileSurveys() {
		return getFeaturePack("tsmobsurv");
	}
	
	/**
	 * Appends the standard menus for the given position from every feature that has both
	 * screens-and-actions and a menu system. The user argument is not used. The result is empty
	 * when no feature contributes.
	 */
	public Collection<ApplicationFeatureMenuSystem.ApplicationFeatureMenu> getMenus(User user, ApplicationFeatureMenuSystem.ApplicationFeatureMenuType pos) {
		ArrayList<ApplicationFeatureMenuSystem.ApplicationFeatureMenu> result = new ArrayList<ApplicationFeatureMenuSystem.ApplicationFeatureMenu>();
		
		for(ApplicationFeature f : this) {
			ScreensAndActionsExtension saae = f.getScreensAndActions();
			if (saae != null) {
				ApplicationFeatureMenuSystem m = saae.getMenus();
				if (m != null) {
					result.addAll(m.getStandardMenus(pos));
				}
			}
		}
		
		return result;
	}

	/**
	 * Returns the first non-null download for the format, in iteration order, or null if no
	 * feature provides one.
	 */
	public DownloadableItem getDownload(String format) {
		for(ApplicationFeature f : this) {
			ScreensAndActionsExtension saae = f.getScreensAndActions();
			if (saae != null) {
				DownloadableItem result = saae.getDownload(format);
				if (result != null) {
					return result;
				}
			}
		}

		return null;
	}

	/**
	 * Same first-match search as getDownload, for upload handlers.
	 */
	public UploadableItem getUpload(String format) {
		for(ApplicationFeature f : this) {
			ScreensAndActionsExtension saae = f.getScreensAndActions();
			if (saae != null) {
				UploadableItem result = saae.getUpload(format);
				if (result != null) {
					return result;
				}
			}
		}

		return null;
	}

	/**
	 * Features are asked in turn, and the first that returns true has written the output, so at
	 * most one feature writes. False means none handled the format. An exception from a feature
	 * propagates and ends the search.
	 */
	public boolean printXMLServiceDownload(
		String format,
		BIASServletRequestWrapper request,
		User user,
		PrintWriter out) throws Exception {
		
		for(ApplicationFeature f : this) {
			boolean result = f.printXMLServiceDownload(format,request,user,out);
			if (result) {
				return true;
			}
		}
		
		return false;
	}

	public final boolean printJSONServiceDownload(
		String data,
		BIASServletRequestWrapper request,
		User user,
		SimpleJSONWriter out) throws Exception {
		
		for(ApplicationFeature f : this) {
			boolean result = f.printJSONServiceDownload(data,request,user,out);
			if (result) {
				return true;
			}
		}
		
		return false;
	}

	public final boolean printWidget(
		String name,
		BIASServletRequestWrapper request,
		User user,
		PrintWriter out) throws Exception {
		
		for(ApplicationFeature f : this) {
			boolean result = f.printWidget(name,request,user,out);
			if (result) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Each feature appends its class names to the one shared list; duplicates are kept.
	 */
	public List<String> getCustomDecoderClasses() {
		List<String> result = new ArrayList<String>();

		for(ApplicationFeature f : this) {
			ScreensAndActionsExtension sac = f.getScreensAndActions();
			if (sac != null) {
				sac.addCustomDatasourceClasses(result);
			}
		}
		
		return result;
	}
	
	/**
	 * An exception from one feature stops the loop, leaving earlier features already changed and
	 * later ones untouched.
	 */
	public void deleteStation(User user, String stationID) throws Exception {
		for(ApplicationFeature f : this) {
			ApplicationFeature.AFStationManagement sm = f.getStationManagement();
			if (sm != null) {
				sm.deleteStation(user, stationID);
			}
		}
	}
	
	public List<ApplicationFeature.StationLinkSelector> getStationLinkSelectors(String hookID, long fromDate, long toDate, User user) {
		List<ApplicationFeature.StationLinkSelector> result = new ArrayList<ApplicationFeature.StationLinkSelector>();

		for(ApplicationFeature f : this) {
			ApplicationFeature.AFStationManagement sm = f.getStationManagement();
			if (sm != null) {
				// A feature that throws is skipped, so one failure does not lose the selectors of
				// the others.
				try {
					ApplicationFeature.StationLinkSelector sl = sm.getLinkSelector(hookID, fromDate, toDate, user);
					if (sl != null) {
						result.add(sl);
					}
				}
				catch(Exception ignore) {
				}
			}
		}

		return result;
	}

	/**
	 * request is outside the try, so a null id throws from here. A failure during commit is
	 * caught, rolled back and reported as false, and the exception itself is dropped.
	 */
	public boolean updateStationId(User user, String oldId, String newId) throws Exception {
		PsPrimaryKeyChangeTransactionImpl txn = new PsPrimaryKeyChangeTransactionImpl(user, this);
		
		txn.request(oldId, newId);
		try {
			txn.commit();
			return true;
		}
		catch(Exception ex) {
			txn.rollback();
			return false;
		}
	}
	
	/**
	 * Per-feature record of the station management it targets and whether its id change has been
	 * applied; rollback reads the flag to know what to undo.
	 */
	class PsPrimaryKeyChange {
		ApplicationFeature.AFStationManagement sm;
		boolean changed = false;
	}

	class PsPrimaryKeyChangeTransactionImpl implements PsPrimaryKeyChangeTransaction {
			
		private List<PsPrimaryKeyChange> x = new ArrayList<PsPrimaryKeyChange>();
		private User user;
		private String oldID;
		private String newID;
		
		/**
		 * Takes the features that have station management, in iteration order, and fixes them for
		 * the life of the transaction.
		 */
		public PsPrimaryKeyChangeTransactionImpl(User user, Iterable<ApplicationFeature> it) {
			this.user = user;
			for(ApplicationFeature f : it) {
				ApplicationFeature.AFStationManagement sm = f.getStationManagement();
				if (sm != null) {
					PsPrimaryKeyChange c = new PsPrimaryKeyChange();
					c.sm = sm;
					x.add(c);
				}
			}
		}
	
		/**
		 * Only stores the ids as strings; nothing changes until commit.
		 */
		public void request(Object oldId, Object newId) throws Exception {
			this.oldID = oldId.toString();
			this.newID = newId.toString();
		}
		
		public void commit() throws Exception {
			Iterator<PsPrimaryKeyChange> it = x.iterator();
			while(it.hasNext()) {
				PsPrimaryKeyChange c = it.next();
				c.sm.changeStationID(user, oldID, newID);
				// The flag is set only after the call returns, so a feature whose change threw is
				// not rolled back.
				c.changed = true;
			}
		}
		
		public void rollback() throws Exception {
			Iterator<PsPrimaryKeyChange> it = x.iterator();
			while(it.hasNext()) {
				PsPrimaryKeyChange c = it.next();
				if (c.changed) {
					// Reverses the change by swapping the ids. Clearing the flag stops a second
					// rollback from applying it twice.
					c.sm.changeStationID(user, newID, oldID);
					c.changed = false;
				}
			}
		}

	}

}
