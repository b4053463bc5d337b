package solvedex.relayapi;

import com.ixnovia.apputils.CopyUtils;

import solvedex.traffic.formats.RawFmtUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.function.UnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/** Just a few static methods for writing and reading a {@link DeliveryMetaData} to a properties file. */
public class DeliveryMetaDataIO {

    public static final String META = "META.PROPERTIES";

    public static DeliveryMetaData load(File propsFile) throws Exception {
        return load(CopyUtils.loadProperties(propsFile));
    }

    /**
     * Both 'files' and a non-empty 'deliveryref' are required; every other key is optional and
     * stays null when absent.
     */
    public static DeliveryMetaData load(Properties p) throws Exception {
        String files = p.getProperty("files");
        if (files == null) {
            throw new Exception("META.PROPERTIES is missing the 'files' entry");
        }

        String refid = p.getProperty("deliveryref");
        if (refid == null || refid.length() == 0) {
            throw new Exception("META.PROPERTIES is missing the 'deliveryref' entry");
        }

        DeliveryMetaData result = new DeliveryMetaData();
        result.refID.set(refid);

        result.chainID = p.getProperty("chainid");
        result.serviceID = p.getProperty("serviceid");
        result.countryCode = p.getProperty("countrycode");
        result.senderOrgname = p.getProperty("senderorgname");
        result.title = p.getProperty("title");

        // A non-numeric 'files' value throws NumberFormatException. The count of 3 reads keys
        // file.1 to file.3, so indices are 1-based.
        int numberFiles = Integer.parseInt(files);

        for (int i=1; i<numberFiles+1; i++) {
            String fileName = p.getProperty("file." + i);
            String geoid = p.getProperty("geoid." + i);
            String geotype = p.getProperty("geotype." + i);
            String gcuri = p.getProperty("gcuri." + i);
            String date = p.getProperty("date." + i);

            // Both values start at zero, so if 'lat' parses but 'lng' does not, the latitude is
            // kept and the longitude stays zero.
            double[] latng = new double[2];
            try {
                //lat and lng are not mandatory, so missing or malformed values are left as zero.
                latng[0] = Double.parseDouble(p.getProperty("lat." + i));
                latng[1] = Double.parseDouble(p.getProperty("lng." + i));
            } 
            catch (Exception e) {}
            // A missing or malformed date gives null rather than failing the load.
            int[] ymd = parseDate(date);

            // An index without a 'file.N' key is skipped, so the result may hold fewer entries
            // than 'files' says.
            if (fileName != null) {
                result.addEntry(fileName, geoid, geotype, latng, ymd, gcuri);
            }
        }

        return result;
    }

    /** It is a good idea to name the file {@link DeliveryMetaDataIO#META} */
    public static void store(DeliveryMetaData meta, File dataFile) throws IOException {
        Properties props = new Properties();

        // The count equals the number of entries written below, because numbering starts at 1 and
        // rises once per entry.
        props.setProperty("files", Integer.toString(meta.size()));
        // 'load' rejects an empty 'deliveryref', so an unset refID is written as "UNKNOWN" to keep
        // the file loadable.
        props.setProperty("deliveryref",meta.refID.isSet() ? meta.refID.toString() : "UNKNOWN");
        if (meta.chainID != null)
            props.setProperty("chainid",meta.chainID);
        if (meta.serviceID != null)
            props.setProperty("serviceid",meta.serviceID);
        if (meta.countryCode != null)
            props.setProperty("countrycode",meta.countryCode);
        if (meta.senderOrgname != null)
            props.setProperty("senderorgname",meta.senderOrgname);

        if (meta.title != null)
            props.setProperty("title",meta.title);

        int i=1;
        for (DeliveryMetaData.DeliveryMetaDataEntry e : meta) {
            props.setProperty("file." + i, e.originalFileName);
            props.setProperty("geoid." + i, e.geo.getValue());
            props.setProperty("geotype." + i, e.geo.geoType.name());
            // A gcuri without an object ID is not written, so it reads back as null.
            if (e.gcuri != null && e.gcuri.getObjectID() != null) {
                props.setProperty("gcuri." + i, e.gcuri.toURIPathString(true));
            }
            // Unlike parseDate, formatting is not guarded: a null date here throws.
            props.setProperty("date." + i, formatDate(e.ymdJanEq1));

            // Coordinates are written only when set; on reload the missing keys give zero.
            if (e.latlng.isSet()) {
                props.setProperty("lat." + i, Double.toString(e.latlng.getLatitude()));
                props.setProperty("lng." + i, Double.toString(e.latlng.getLongitude()));
            }
            i++;
        }

        CopyUtils.storeProperties(props, dataFile, null);
    }

    private static int[] parseDate(String value) {
        try {
            return RawFmtUtils.splitInt(value, '-');
        }
        catch (Exception e) {return null;}
    }

    /**
     * Pads month and day to two digits but not the year, e.g. {2023, 4, 7} gives "2023-04-07".
     * Needs at least three elements.
     */
    public static String formatDate(int[] args) {
        StringBuilder result = new StringBuilder();
        result.append(args[0]);
        result.append('-');
        if (args[1] < 10)
            result.append('0');
        result.append(args[1]);
        result.append('-');
        if (args[2] < 10)
            result.append('0');
        result.append(args[2]);

        return result.toString();
    }


    /**Builds the meta data from the files directly inside dir.

       Directories and files named META.PROPERTIES are ignored.

       The resulting data is stored to {@link DeliveryMetaDataIO#META} inside dir.

       The name of the directory is used as the refID, and each file gets a sequential station ID.
     */
    public static DeliveryMetaData buildFromDir(File dir) throws Exception {
        return buildFromDir(dir, null, null, null);
    }

    /**Builds the meta data from the files directly inside dir.
       If refID is null, the name of the directory is used. If getStationID is given,
       it maps the source file names to station ids; files it maps to null are skipped.

     Directories and files named META.PROPERTIES are ignored.

     The resulting data is stored to dataFile, or to {@link DeliveryMetaDataIO#META} when dataFile
     is null or a directory.
     */

     public static DeliveryMetaData buildFromDir(File dir, String refID, 
                                                    File dataFile, UnaryOperator<String> getStationID) throws Exception {

        // A dataFile that does not exist yet is not a directory, so it is used as the target file
        // name.
        if (dataFile == null) 
            dataFile = new File(dir,META);
        else if(dataFile.isDirectory()) 
            dataFile = new File(dataFile,META);

        DeliveryMetaData result = loadFromDir(dir,refID,getStationID);

        store(result,dataFile);
        return result;
    }

    public static DeliveryMetaData loadFromDir(File dir, String refID, UnaryOperator<String> getStationID) {
        if (refID == null)
            refID = dir.getName();

        DeliveryMetaData result = new DeliveryMetaData();
        result.refID.set(refID);

        // Counts every regular file, including those getStationID skips, so default IDs follow the
        // listing position.
        int geoID = 1;

        // The listing order is whatever listFiles returns, so sequential IDs are not tied to file
        // names.
        File[] files = dir.listFiles();
        if (files == null)
            return result; //Not a readable directory, so there are no entries.

        //Then, for each file in the dir, create an entry. Assign item number as ID.
        for (File f : files) {
            if (f.isFile() && !f.getName().equalsIgnoreCase(META)) {

                String stationID = null;

                if (getStationID != null) {
                    // With a mapper there is no sequential fallback: a null result skips the file.
                    String newStationID = getStationID.apply(f.getName());
                    if (newStationID != null)
                        stationID = newStationID;
                }
                else {
                    //Default behaviour is to assign sequential.
                    stationID = "ID" + geoID;
                }

                if (stationID != null)
                    result.addEntry(f).geo.set(stationID);
                
                geoID++;
            }
        }

        return result;
    }


    /** Returns null if there is no {@link DeliveryMetaDataIO#META} in the zip. */
    public static DeliveryMetaData getMetaDataFromZip(File zip) throws Exception {
        // Looks up META by exact name, while the stream version below matches it ignoring case.
        ZipFile zf = new ZipFile(zip);
        try {
            //There must be a META.PROPERTIES with a refID
            ZipEntry ze = zf.getEntry(DeliveryMetaDataIO.META);
            if (ze == null)
                return null;

            InputStream in = zf.getInputStream(ze);
            try {
                Properties p = new Properties();
                p.load(in);
                return load(p);
            }
            finally {
                // Closing the entry stream before the ZipFile, in the nested finally blocks,
                // releases both even if loading throws.
                in.close();
            }
        }
        finally {
            zf.close();
        }
    }

    public static DeliveryMetaData getMetaDataFromZip(InputStream zipstream) throws Exception {
        ZipInputStream zis = new ZipInputStream(zipstream);
        ZipEntry ze = null;

        try {
            //Returns the first ZIP entry, so loop to look at each entry
            while((ze = zis.getNextEntry()) != null) {

                //META property entry
                if(ze.getName().equalsIgnoreCase(DeliveryMetaDataIO.META)){
                    Properties p = new Properties();
                    // Reads from the zip stream, which ends at the current entry's end, so only
                    // this entry's bytes are parsed.
                    p.load(zis);
                    return load(p);
                }
             }
        }
        finally {
            // The caller's stream is not closed here; only the current entry is closed.
            if (zis != null) {
                zis.closeEntry();
            }        
        }

        return null;
    }
    
}
