/*
 * Fallback screens-and-actions extension that adds nothing: the constructor ignores its factory,
 * init does nothing, and each action, command, menu, download, upload and program-option method
 * returns null rather than an empty list or object.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.actions.PAUCommandFactory;
import com.wellalin.traffic.actions.WIMNetAction;
import com.wellalin.traffic.actions.download.DownloadableItem;
import com.wellalin.traffic.actions.upload.UploadableItem;

import java.util.List;

final class DefaultScreensAndActionsExtension extends ScreensAndActionsExtension {
	
    public DefaultScreensAndActionsExtension(ApplicationCustomizationFactory factory) {}
    
	@Override
	public void init(Configuration conf) throws Exception {
	}

	@Override
	public List<WIMNetAction> createActions() {
		return null;
	}

	@Override
	public PAUCommandFactory getPAUCommands() {
		return null;
	}

	@Override
	public ApplicationFeatureMenuSystem getMenus() {
		return null;
	}

	/**
	 * Null here, not an empty list, so iterating the result without a null check throws
	 * NullPointerException.
	 */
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

	@Override
	public List<ApplicationFeature.ProgramOptionItem> getProgramOptions() {
		return null;
	}
}
