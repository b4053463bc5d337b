/*
 * Fills the screens-and-actions extension point with nothing to add: init does no work, and every
 * other override returns null rather than an empty list or object.
 */
package gov.obnera.traffic;

import com.wellalin.traffic.ApplicationFeature;
import com.wellalin.traffic.ApplicationFeatureMenuSystem;
import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.ScreensAndActionsExtension;
import com.wellalin.traffic.actions.PAUCommandFactory;
import com.wellalin.traffic.actions.WIMNetAction;
import com.wellalin.traffic.actions.download.DownloadableItem;
import com.wellalin.traffic.actions.upload.UploadableItem;

import java.util.List;

/**
 * ObneRa has no extensions.
 */
public class ObneRaScreensAndActionsExtension  extends ScreensAndActionsExtension {

    /**
     * No configuration is read, so nothing here throws even though Exception is declared.
     */
    @Override
    public void init(Configuration conf) throws Exception {
        
    }
    
    @Override
    public List<WIMNetAction> createActions() {
        // Callers get null, not an empty list, so code looping over any of these lists must check
        // for null first.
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

    @Override
    public List<String> getDownloadKeys() {
        return null;
    }

    /**
     * Returns null for every key, including unknown ones, since getDownloadKeys offers none.
     */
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
