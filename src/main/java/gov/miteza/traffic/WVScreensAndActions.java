/*
 * Supplies the screens-and-actions extension hooks, contributing only a PAU command factory: init
 * creates it, getPAUCommands hands it out, and every other hook returns null.
 */
package gov.miteza.traffic;

import com.wellalin.traffic.ApplicationFeature;
import com.wellalin.traffic.ApplicationFeatureMenuSystem;
import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.ScreensAndActionsExtension;
import com.wellalin.traffic.actions.PAUCommandFactory;
import com.wellalin.traffic.actions.WIMNetAction;
import com.wellalin.traffic.actions.download.DownloadableItem;
import com.wellalin.traffic.actions.upload.UploadableItem;

import gov.miteza.traffic.pau.WVPAUCommandFactory;

import java.util.List;

public class WVScreensAndActions extends ScreensAndActionsExtension {
	/**
	 * Null until init runs; getPAUCommands returns whatever is stored here at the time of the
	 * call.
	 */
	private WVPAUCommandFactory pau;

	@Override
	public void init(Configuration conf) throws Exception {
		// The configuration argument is not read, and calling init again replaces the factory with
		// a new one.
		pau = new WVPAUCommandFactory();
	}

	@Override
	public List<WIMNetAction> createActions() {
		return null;
	}

	@Override
	public PAUCommandFactory getPAUCommands() {
		return pau;
	}

	@Override
	public ApplicationFeatureMenuSystem getMenus() {
		return null;
	}

	@Override
	public List<ApplicationFeature.ProgramOptionItem> getProgramOptions() {
		return null;
	}

	@Override
	public List<String> getDownloadKeys() {
		return null;
	}

	@Override
	public DownloadableItem getDownload(String downloadKey) {
		return null;
	}

	@Override
	public List<String> getUploadKeys() {
		return null;
	}

	@Override
	public UploadableItem getUpload(String uploadKey) {
		return null;
	}

}
