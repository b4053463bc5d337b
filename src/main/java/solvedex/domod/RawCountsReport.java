/*
 * One report inside a raw counts file, with its key, source and owning file.
 */
package solvedex.domod;

import java.io.File;

public interface RawCountsReport {
    public File getSource();
    public String getKey();
    public RawCountsFile getFile() ;

}
