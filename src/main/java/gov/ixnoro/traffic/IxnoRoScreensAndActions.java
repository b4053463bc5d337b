/*
 * Hands the traffic server one command factory and adds nothing else. The factory is created with
 * the extension and the same instance is returned on every getPAUCommands call. init ignores the
 * configuration, and the other hooks return null.
 */
package gov.ixnoro.traffic;

import com.wellalin.traffic.ApplicationFeature;
import com.wellalin.traffic.ApplicationFeatureMenuSystem;
import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.ScreensAndActionsExtension;
import com.wellalin.traffic.actions.PAUCommandFactory;
import com.wellalin.traffic.actions.WIMNetAction;
import com.wellalin.traffic.actions.download.DownloadableItem;
import com.wellalin.traffic.actions.upload.UploadableItem;

import gov.ixnoro.traffic.pau.MnDOTPAUCommandFactory;

import java.util.List;

/**
 * Extension that adds IxnoRo commands to the traffic server. Only the command factory is supplied;
 * every other hook returns null and adds nothing.
 */
public class IxnoRoScreensAndActions extends ScreensAndActionsExtension {
    
    /**
     * One factory per extension object; getPAUCommands returns this same instance each time
     * instead of building a new one.
     */
    private final MnDOTPAUCommandFactory pau = new MnDOTPAUCommandFactory();

    /**
     * No setup is needed here, so the configuration passed in is not read or stored.
     */
    @Override
    public void init(Configuration conf) throws Exception {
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
