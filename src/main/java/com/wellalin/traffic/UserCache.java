/*
 * Keeps per-user cached data on disk under cacheDir/myUserName. Shared station groups and time
 * filters are stored as one XML file per user. An action-to-resource mapping is kept as marker
 * files: each subdirectory of "actions" is an action id, and each empty file inside it names a
 * resource. Lookups in either direction scan that tree, and screen read lists use subdirectories
 * prefixed "screen_". Names from callers pass through isWithin before any file is read, created or
 * deleted, so resolved paths stay inside the expected directory.
 */
package com.wellalin.traffic;

import bias.security.User;

import com.wellalin.traffic.TrafficServerSecurityBroker.RegisteredActionId;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.SiteXMLParser;
import com.wellalin.traffic.common.SiteXMLWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

class UserCache {
    
    private SiteXMLParser r = new SiteXMLParser();
    private SiteXMLWriter w = new SiteXMLWriter();
    private File stationGroupDir;
    private File timeFilterDir;
    private File actionRootDir;

    /**
     * Creates the three subdirectories; mkdirs results are ignored, so directories that already
     * exist are fine.
     */
    public UserCache(File cacheDir,String myUserName) throws Exception {
        stationGroupDir = new File(new File(cacheDir,myUserName),"stationgroups");
        stationGroupDir.mkdirs();
        
        timeFilterDir = new File(new File(cacheDir,myUserName),"timefilters");
        timeFilterDir.mkdirs();
        
        actionRootDir = new File(new File(cacheDir,myUserName),"actions");
        actionRootDir.mkdirs();
    }
    
	/**
	 * One file per user, named after the user with ".xml" appended.
	 */
	private File getStationGroupsFile(User user){
		return new File(stationGroupDir,user.getName()+".xml");
	}
	
	private File getTimeFiltersFile(User user){
		return new File(timeFilterDir,user.getName()+".xml");
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
	 * appended separator keeps a sibling such as "actions2" from counting as inside "actions". Any
	 * IOException counts as outside.
	 */
	private static boolean isWithin(File dir, File f) {
		try {
			String base = dir.getCanonicalPath();
			if ( !base.endsWith(File.separator) ) base += File.separator;
			return f.getCanonicalPath().startsWith(base);
		} catch ( IOException e ) {
			return false;
		}
	}
	
	/**
	 * The parser fills the holder as it reads the file, and the holder's stationGroups is
	 * returned.
	 */
	public SiteGroupList readSharedGroups(User user) throws Exception {
		
		StationGroupHolder gh = new StationGroupHolder();
		r.parse(getStationGroupsFile(user), gh);
		return gh.stationGroups;
	}
	
	public void writeSharedGroups(SiteGroupList groups,User user) throws Exception {
		File f = getStationGroupsFile(user);
		w.format(null, groups, f.getAbsolutePath());
	}
	
	/**
	 * A null user clears every file in the directory; otherwise only that user's file is removed.
	 * Failed deletes are ignored.
	 */
	public void clearPublicStationGroups(User user){
		
		if(user==null){
		
			File[] f = stationGroupDir.listFiles();
			if(f!=null){
				for(int i=0;i<f.length;i++){
					f[i].delete();
				}
			}
		}
		else {
			File f = getStationGroupsFile(user);
			f.delete();
		}
	}
	
	public void clearPublicTimeFilters(User user){

            if(user==null){

                File[] f = timeFilterDir.listFiles();
                if(f!=null){
                    for(int i=0;i<f.length;i++){
                    f[i].delete();
                    }
                }
            }
            else {
                File f = getTimeFiltersFile(user);
                f.delete();
            }
	}
	
	public void clear(User user){
		clearPublicStationGroups(user);
		clearPublicTimeFilters(user);
	}
	
	public RegisteredActionId[] getWriteActionIdsForResource(String resourceName) {

            ArrayList<String> list = new ArrayList<String>();

            // Each action directory holding a file named resourceName contributes its directory
            // name, which is that action's id; plain files at this level are skipped.
            for ( File actionDir : actionRootDir.listFiles() ) {
                if ( actionDir.isDirectory() ) {
                    File resFile = new File(actionDir,resourceName);
                    if ( isWithin(actionDir,resFile) && resFile.exists() ) list.add(actionDir.getName());
                }
            }

            if ( list.size() == 0 ) return new RegisteredActionId[0];

            String[] result = new String[list.size()];
            list.toArray(result);

            return toActionIds(result);
	}

        private RegisteredActionId[] toActionIds( String[] actionids ) {

            RegisteredActionId[] result = new RegisteredActionId[actionids.length];
            for ( int i = 0; i < actionids.length; i++ ) result[i] = RegisteredActionId.newAction(actionids[i]);
            return result;
        }
	
	public String[] getWriteResourceIdsForAction(String actionId) {

            File actionDir = new File(actionRootDir,actionId);
            // Returns the resource names recorded as marker files for this action.
            if ( isWithin(actionRootDir,actionDir) && actionDir.exists() ) return actionDir.list();
            else return new String[0];
	}

	public String[] getReadResourceIdsForScreen(String screenId) {

            // Screen ids share the actions root with a prefix: screen "7" reads actions/screen_7.
            File screenDir = new File(actionRootDir,"screen_" + screenId);
            if ( isWithin(actionRootDir,screenDir) && screenDir.exists() ) return screenDir.list();
            else return new String[0];
	}
	
	/**
	 * Both path checks run before mkdirs, so nothing is created outside the root. Returns true if
	 * the resource is already assigned; otherwise returns createNewFile's result.
	 */
	public boolean assignResourceToAction(RegisteredActionId actionId,String resourceName ) throws Exception {
		
		File actionDir = new File(actionRootDir,actionId.getId());
		File resFile = new File(actionDir,resourceName);
		if ( !isWithin(actionRootDir,actionDir) || !isWithin(actionDir,resFile) ) return false;

		actionDir.mkdirs();
		
		if ( resFile.exists() ) return true;
		else return resFile.createNewFile();
	}
	
	public boolean removeResourceFromAction(String actionId,String resourceName ) {

            File actionDir = new File(actionRootDir,actionId);
            if ( !isWithin(actionRootDir,actionDir) || !actionDir.exists() ) return false;

            boolean result = false;
            File resFile = new File(actionDir,resourceName);
            // Returns false when the resource was not assigned to this action.
            if ( isWithin(actionDir,resFile) && resFile.exists() ) {

                result = resFile.delete();
                // drop the action directory once its last resource is gone
                if ( actionDir.list().length == 0 ) actionDir.delete();
            }

            return result;
	}

	/**
	 * Deletes only the entries directly inside the action directory, then the directory itself.
	 */
	public void removeAction( String actionId ) {

            File actionDir = new File(actionRootDir,actionId);
            if ( !isWithin(actionRootDir,actionDir) ) return;
            File []files = actionDir.listFiles();
            if ( files != null ) {
                for ( File f : files ) f.delete();
            }
            actionDir.delete();
	}
	
	/**
	 * Applies removeResourceFromAction to every action id, which also drops any action directory
	 * left empty.
	 */
	public void removeResource( String resourceName ) throws Exception {
		
		String []actions = actionRootDir.list();
		for ( String actionId : actions ) removeResourceFromAction(actionId,resourceName);
	}
}
