/*
 * Supplies NPS screens-and-actions hooks whose only non-null contribution is one
 * NPSPAUCommandFactory, made with the object and returned from every getPAUCommands call. The
 * action, menu, option, download and upload hooks all return null, not empty lists or items.
 */
package gov.fendabex.traffic;

import com.wellalin.traffic.ApplicationFeature;
import com.wellalin.traffic.ApplicationFeatureMenuSystem;
import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.ScreensAndActionsExtension;
import com.wellalin.traffic.actions.PAUCommandFactory;
import com.wellalin.traffic.actions.WIMNetAction;
import com.wellalin.traffic.actions.download.DownloadableItem;
import com.wellalin.traffic.actions.upload.UploadableItem;

import gov.fendabex.traffic.pau.NPSPAUCommandFactory;

import java.util.List;

public class NPSScreensAndActions extends ScreensAndActionsExtension {

    /**
     * One factory per instance; nothing in this class replaces it.
     */
    private final NPSPAUCommandFactory pau = new NPSPAUCommandFactory();
     
    @Override public void init(Configuration conf) throws Exception {
        // Nothing to do
    }

    @Override public List<WIMNetAction> createActions() {
        // Callers get null here, not an empty list, as they do from getProgramOptions,
        // getDownloadKeys and getUploadKeys.
        return null;
    }

    @Override public PAUCommandFactory getPAUCommands() {
        return pau;
    }

    @Override public ApplicationFeatureMenuSystem getMenus() {
        return null;
    }

    @Override public List<ApplicationFeature.ProgramOptionItem> getProgramOptions() {
        return null;
    }

    @Override public List<String> getDownloadKeys() {
        return null;
    }

    @Override public DownloadableItem getDownload(String downloadKey) {
        return null;
    }

    @Override public List<String> getUploadKeys() {
        return null;
    }

    @Override public UploadableItem getUpload(String uploadKey) {
        return null;
    }
}
