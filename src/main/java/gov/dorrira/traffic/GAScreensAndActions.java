/*
 * Supplies this extension's screens and actions. Only the PAU command set is non-empty, and every
 * other getter returns null. The inner factory is created once, held in a field and returned on
 * each call. It registers three command classes under the id tpas.
 */
package gov.dorrira.traffic;

import com.wellalin.traffic.ApplicationFeature;
import com.wellalin.traffic.ApplicationFeatureMenuSystem;
import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.ScreensAndActionsExtension;
import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.actions.PAUCommandFactory;
import com.wellalin.traffic.actions.WIMNetAction;
import com.wellalin.traffic.actions.download.DownloadableItem;
import com.wellalin.traffic.actions.pau.RoundPublications;
import com.wellalin.traffic.actions.upload.UploadableItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Georgia specific actions
 *
 */
public class GAScreensAndActions extends ScreensAndActionsExtension
{
	@Override
	public void init(Configuration conf) throws Exception
	{
		
	}
	
	@Override
	public List<ApplicationFeature.ProgramOptionItem> getProgramOptions()
	{
		return null;
	}
	
	@Override
	public List<WIMNetAction> createActions()
	{
		return null;
	}
	
	/**
	 * Built once together with the extension, so getPAUCommands returns the same factory every
	 * time. As a non-static inner class, it keeps a reference to this extension.
	 */
	private GAPAUCommandFactory tpas_pau = new GAPAUCommandFactory();
	@Override
	public PAUCommandFactory getPAUCommands()
	{
		return this.tpas_pau;
	}
	
	@Override
	public ApplicationFeatureMenuSystem getMenus()
	{
		return null;
	}
	
	
	@Override
	public List<String> getDownloadKeys()
	{
		return null;
	}
	
	@Override
	public DownloadableItem getDownload(String downloadKey)
	{
		return null;
	}
	
	@Override
	public List<String> getUploadKeys()
	{
		return null;
	}
	
	@Override
	public UploadableItem getUpload(String uploadKey)
	{
		return null;
	}
	
	
	public class GAPAUCommandFactory implements PAUCommandFactory
	{
		public GAPAUCommandFactory() { }

		@Override
		public String getId() 
		{
			return "tpas";
		}

		@Override
		public String getDescription() 
		{
			return "TPAS Migration";
		}

		@Override
		public void init(Configuration conf, TrafficServerLicense license) throws Exception {}

		@Override
		public List<String> getClassnames() 
		{
			// A new list is built on each call, so a caller can change it without affecting later
			// calls. Classes appear in the order they are added.
			ArrayList<String> result = new ArrayList<String>();
			result.add(PAULoadQCStatus.class.getName());
			result.add(RoundPublications.class.getName());
			result.add(DumpBulkData.class.getName());
			return result;
		}
	}
}
