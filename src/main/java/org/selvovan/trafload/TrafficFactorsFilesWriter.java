package org.selvovan.trafload;

import java.io.File;

/**
 * interface for writing Files with TrafficFactors
 *
 */
public interface TrafficFactorsFilesWriter {

    /**
     * @param destDir usually used to set the destination Directory
     * @param projectID usually used as a file prefix
     * @param trafficData the TrafficFactors
     * @return File[] containing the created Files
     * @throws Exception if something goes wrong
     */
    File[] writeFiles(File destDir, String projectID, TrafficFactorsFile trafficData) throws Exception;
}
