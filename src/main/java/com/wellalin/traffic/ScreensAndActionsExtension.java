package com.wellalin.traffic;

import bias.security.User;

import com.wellalin.traffic.actions.PAUCommandFactory;
import com.wellalin.traffic.actions.WIMNetAction;
import com.wellalin.traffic.actions.download.DownloadableItem;
import com.wellalin.traffic.actions.upload.UploadableItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 
 * An extension that provides actions, menus, program options, downloads and uploads.
 *
 */
public abstract class ScreensAndActionsExtension 
{ 
	public abstract void init(Configuration config) throws Exception;
	
	/**
	 * Create the actions
	 * @return a list of actions
	 */
	public abstract List<WIMNetAction> createActions();
	
	
	/**
	 * Provide commands for pavement analysis units - see PAUCommandFactory for more detail 
	 * @return the command factory of this extension
	 */
	public abstract PAUCommandFactory getPAUCommands();
	

	/**
	 * Menus for this extension.
	 * @return null if the extension has no menus
	 */
	public abstract ApplicationFeatureMenuSystem getMenus();
	
	/**
	 * May return null; getProgramOption treats that as having no options.
	 */
	public abstract List<ApplicationFeature.ProgramOptionItem> getProgramOptions();
	
	/**
	 * Finds the program option with the given variable name
	 * @param varName
	 * @return null if not found
	 */
	public final ApplicationFeature.ProgramOptionItem getProgramOption(String varName)
	{
		
		List<ApplicationFeature.ProgramOptionItem> items=getProgramOptions();
		if(items==null)
			return null;
		
		for(ApplicationFeature.ProgramOptionItem i: items)
		{
			// A null varName on an item throws here; lookups are exact and case-sensitive.
			if(i.varName.equals(varName))
				return i;
		}
		return null;
	}
	
	
	/**
	 * Get the extension's menu items 
	 * @param user
	 * @param menuType
	 * @return an empty list if the extension has no menus
	 */
	public final Collection<ApplicationFeatureMenuSystem.ApplicationFeatureMenu> getMenus(User user, ApplicationFeatureMenuSystem.ApplicationFeatureMenuType menuType)
	{
		ApplicationFeatureMenuSystem ext=getMenus();
		if(ext==null)
			return new ArrayList<ApplicationFeatureMenuSystem.ApplicationFeatureMenu>();
		
		return ext.getStandardMenus(menuType);
	}

	
	/**
	 * return a list of download keys identifying any downloads you have. 
	 * @return a list of download identifiers
	 */
	public abstract List<String> getDownloadKeys();
	
	/**
	 * Based on the download key returned
	 * @param id
	 * @return 
	 */
	public abstract DownloadableItem getDownload(String id);
	
	/**
	 * return a list of upload keys identifying any uploads you have. 
	 * @return a list of upload identifiers
	 */	
	public abstract List<String> getUploadKeys();
	
	/**
	 * Based on the upload key returned
	 * @param id
	 * @return 
	 */
	public abstract UploadableItem getUpload(String id);
	
	/**
	 * In here you can return specific overrides for core lang translations
	 * @return map of integer core language codes -> strings . Return null for no custom language codes
	 */
	public Map<Integer,String> getCoreLanguageOverrides()
	{
		return null;
	}

	/**
	 * list all custom datasources that must be loaded, if any exist
	 * @param result
	 */
	protected void addCustomDatasourceClasses(List<String> result) {
	}
}
