package org.selvovan.trafload;

import java.io.File;

/**
 * interface for writing a File with TrafficFactors
 *
 */
public interface TrafficFactorsFileWriter {

    /**
     * writes database to a file
     *
     * @param result File to write to
     * @param projectID usually used as a file prefix
     * @param trafficData the TrafficFactors
     * @throws Exception if something goes wrong
     */
    void writeFile(File result, String projectID, TrafficFactorsFile trafficData) throws Exception;
}
