/*
 * Static entry points that read and write traffic factor data in several file formats.
 * readTrafload fills one TrafficFactorsFile from a project's trafload files in a fixed order. The
 * write methods hand the file to the writer for the chosen format, and writeDGP takes its empty
 * template from the service configuration.
 */
package org.selvovan.dg2002;

import com.wellalin.traffic.WimnetWebHelper;

import java.io.File;
import java.util.ArrayList;

import org.selvovan.trafload.AxleGroupSpectraIO;
import org.selvovan.trafload.AxleGroupsPerVehicleIO;
import org.selvovan.trafload.GrowthFactorsFileIO;
import org.selvovan.trafload.TrafficFactorsFile;
import org.selvovan.trafload.TrafficFactorsFileIO;
import org.selvovan.trafload.TrafficFactorsFileWriter;
import org.selvovan.trafload.TrafficFactorsFilesWriter;

public class TrafficInputsIO
{
    /**
     * Every file is named from projectId inside directory: projectId.trfl, projectId2.trfl,
     * AGPV.projectId.txt and four axle group spectra files. All of them fill the same
     * TrafficFactorsFile, except the groups-per-vehicle file, which fills only its vehicle class
     * distribution.
     */
    public static void readTrafload(final String directory, final String projectId, final TrafficFactorsFile file) throws Exception
    {
        File dir = new File(directory);
        TrafficFactorsFileIO tfio = new TrafficFactorsFileIO();
        tfio.readFile(dir.getAbsolutePath() + "/" + projectId + ".trfl", file);

        GrowthFactorsFileIO gfio = new GrowthFactorsFileIO();
        gfio.readFile(dir.getAbsolutePath() + "/" + projectId + "2.trfl", file);

        AxleGroupsPerVehicleIO agpv = new AxleGroupsPerVehicleIO();
        agpv.readFile(dir.getAbsolutePath() + "/AGPV." + projectId + ".txt", file.getVehicleClassDistribution());

        AxleGroupSpectraIO ags = new AxleGroupSpectraIO();
        // Group indices 0 to 3, one spectra file each, with the name chosen by the spectra reader.
        for (int groupId = 0; groupId < 4; groupId++)
        {
            ags.readFile(ags.getFilename(dir, projectId, groupId), file);
        }
    }

    public static TrafficFactorsFilesWriter createTrafloadWriter() throws Exception
    {
        return new TrafloadFileWriter();
    }

    public static File[] writeDG2002Text(String directory, String projectId, TrafficFactorsFile file) throws Exception
    {
        TrafficFactorsFilesWriter io = new AxleLoadFileIO();
        return io.writeFiles(new File(directory), projectId, file);
    }

    public static void writeDG2002TrafficDefaults(File fileOutput, TrafficFactorsFile file) throws Exception
    {
        TrafficFactorsFileWriter tdfio = new TrafficDefaultFileIO();
        tdfio.writeFile(fileOutput, null, file);
    }

    public static void readDG2002TrafficDefaults(String fileName, TrafficFactorsFile file) throws Exception
    {
        TrafficDefaultFileIO tdfio = new TrafficDefaultFileIO();
        tdfio.read(fileName, file);
    }

    public static void readDGP(String filename, TrafficFactorsFile file) throws Exception
    {
        DGPReader.debugPrintALFStart(filename);
    }

    public static void writeDGP(File outputFile, TrafficFactorsFile file) throws Exception
    {
        // The DGP template comes from the running web service's configuration, not from a path
        // given by the caller.
        File templateFile = WimnetWebHelper.getWimnetService().getConfiguration().getEmptyTemplateFile("TrafficProject.dgp");
        TrafficFactorsFileWriter writer = new DGPWriter(templateFile);
        writer.writeFile(outputFile, null, file);
    }

    public static class TrafloadFileWriter implements TrafficFactorsFilesWriter
    {
        /**
         * Writes the factors file as projectID_out.txt, then AGPV.projectID.txt, then the axle
         * group spectra files, and returns all of them in that order.
         */
        public File[] writeFiles(File dir, String projectID, TrafficFactorsFile file) throws Exception
        {
            ArrayList<File> list = new ArrayList<File>();
            TrafficFactorsFileWriter tfio = new TrafficFactorsFileIO();
            File TF = new File(dir, projectID + "_out.txt");
            tfio.writeFile(TF, projectID, file);

            list.add(TF);

            TrafficFactorsFileWriter agpv = new AxleGroupsPerVehicleIO();
            File AGPV = new File(dir, "AGPV." + projectID + ".txt");
            agpv.writeFile(AGPV, projectID, file);
            list.add(AGPV);

            TrafficFactorsFilesWriter ags = new AxleGroupSpectraIO();
            File[] agsFiles = ags.writeFiles(dir, projectID, file);
            for (File f : agsFiles)
            {
                list.add(f);
            }

            File[] result = new File[list.size()];
            list.toArray(result);
            return result;
        }
    }
}
