/*
 * Provides network-level operations by fanning each call out to the per-layer stores the factory
 * holds (points, stations, segments, routes and others), and keeps one network definition per
 * properties file in the factory's data directory. NetworkDefInDirs reads these files by scanning
 * the directory and parsing org ID, region name and bounds. getRoadNetworkFromOrgID first moves
 * any legacy networks.csv rows into those files through NetworkDefInFile. lazyCreate writes a
 * definition if none exists, creates every layer, then fills unset bounds from the layers' bounds
 * and rewrites the file. Regional station names come from a REGION_STATION_LAYERS.properties file,
 * keyed by region string.
 */
package solvedex.opengeodb.psimpl;

import com.ixnovia.apputils.CopyUtils;
import com.ixnovia.apputils.Nullifier;
import com.ixnovia.apputils.jdbc.PooledConnection;

import solvedex.gcfuri.protocol.GCFDomain;
import solvedex.opengeodb.OpenGeoNetworkDefinition;
import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.opengeodb.OpenNetworkImportEvent;
import solvedex.opengeodb.PsOpenNetworkOperations;
import solvedex.traffic.formats.CoordinateBoundingBox;
import solvedex.traffic.formats.RawFmtUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.LongFunction;
import java.util.function.Predicate;

public class PsOpenNetworkOperationsDBImpl implements PsOpenNetworkOperations {

    private final PsOpenGeoDBFactory parent;

    public PsOpenNetworkOperationsDBImpl(PsOpenGeoDBFactory p) {
        this.parent = p;
    }

    @Override
    public List<OpenNetworkImportEvent> getChains(OpenGeoNetworkID networkID) throws Exception {
        // Results are concatenated in a fixed order: points, stations, segments, routes; other
        // layers such as route groups or urban areas are not included.
        List<OpenNetworkImportEvent> pointChains = parent.points.getChains(networkID);
        List<OpenNetworkImportEvent> stationChains = parent.stations.getChains(networkID);
        List<OpenNetworkImportEvent> segmentChains = parent.segments.getChains(networkID);
        List<OpenNetworkImportEvent> routeChains = parent.routes.getChains(networkID);
        List<OpenNetworkImportEvent> result = new ArrayList<OpenNetworkImportEvent>();
        result.addAll(pointChains);
        result.addAll(stationChains);
        result.addAll(segmentChains);
        result.addAll(routeChains);
        return result;
    }

    public Consumer<OpenGeoNetworkID> getAction(int routineID) throws Exception {
        return null;
    }

    @Override
    public boolean hasRoadNetwork(long orgID) throws Exception {
        // A null region skips the regional station lookup, so this only asks whether a definition
        // exists and its bounds have been set.
        OpenGeoNetworkDefinition result = getRoadNetworkFromOrgID(orgID, null);
        if (result == null) {
            return false;
        }
        return result.bounds.isSet();
    }

    @Override
    public OpenGeoNetworkDefinition getRoadNetworkFromOrgID(long orgID, GCFDomain regionID) throws Exception {
        // Migration runs on every lookup, but it is only an existence check once networks.csv is
        // gone.
        migrateOpenGeoNetworkDefinitions();
        NetworkDefInDirs dirs = new NetworkDefInDirs(parent.getDataDir());
        // apply scans the directory's properties files and returns the first with a matching
        // orgid, or null.
        OpenGeoNetworkDefinition result = dirs.apply(orgID);
        if (result != null && regionID != null) {
            // Looks up the region's station layer by regionID.toString(); a missing key or missing
            // file leaves regionStations null.
            result.regionStations = dirs.getRegionalStationLayerID().getProperty(regionID.toString());
        }
        return result;
    }

    @Override
    public List<OpenGeoNetworkDefinition> getRoadNetworks(GCFDomain regionID) throws Exception {
        ArrayList<OpenGeoNetworkDefinition> result = new ArrayList<OpenGeoNetworkDefinition>();
        NetworkDefInDirs dirs = new NetworkDefInDirs(parent.getDataDir());
        // Iterating parses every properties file in the directory; regionID must be non-null
        // because equals is called on it.
        for (OpenGeoNetworkDefinition ond : dirs) {
            if (regionID.equals(ond.ID.domain)) {
                // The regional properties file is reloaded from disk once for each matching
                // definition.
                ond.regionStations = dirs.getRegionalStationLayerID().getProperty(regionID.toString());
                result.add(ond);
            }
        }
        return result;
    }

    @Override
    public boolean lazyCreate(OpenGeoNetworkDefinition network) throws Exception {
        NetworkDefInDirs dirs = new NetworkDefInDirs(parent.getDataDir());
        boolean hasNewNetworkDef = false;
        // The check and store both use the file name localGovID + ".properties", so an existing
        // file is never overwritten here.
        if (!dirs.exists(network.ID.getLocalGovID())) {
            dirs.store(network);
            hasNewNetworkDef = true;
        }
        // Each layer is created and its result kept in its own variable before combining, so all
        // seven run even if an earlier one returns false.
        boolean _pts = parent.points.lazyCreate(network.ID);
        boolean _stn = parent.stations.lazyCreate(network.ID);
        boolean _seg = parent.segments.lazyCreate(network.ID);
        boolean _rts = parent.routes.lazyCreate(network.ID);
        boolean _rtg = parent.routegroups.lazyCreate(network.ID);
        boolean _urb = parent.urbanareas.lazyCreate(network.ID);
        boolean _pra = parent.propertyaddresses.lazyCreate(network.ID);

        // Re-reads the definition from disk so bounds already stored in an existing file are
        // respected rather than those on the passed-in network.
        OpenGeoNetworkDefinition existingDef = dirs.apply(network.orgID());
        // Bounds are computed only when the stored ones are unset; intersections contribute bounds
        // here even though they are not lazily created above.
        if (existingDef != null && !existingDef.bounds.isSet()) {
            CoordinateBoundingBox stn = parent.stations.getBounds(network.ID);
            CoordinateBoundingBox seg = parent.segments.getBounds(network.ID);
            CoordinateBoundingBox pts = parent.points.getBounds(network.ID);
            CoordinateBoundingBox itn = parent.intersections.getBounds(network.ID);
            CoordinateBoundingBox pra = parent.propertyaddresses.getBounds(network.ID);
            // Each accept widens the definition's box to include the given corner, so the result
            // covers the corners of all five layers.
            existingDef.bounds.accept(stn.bottomLeft());
            existingDef.bounds.accept(stn.topRight());
            existingDef.bounds.accept(seg.bottomLeft());
            existingDef.bounds.accept(seg.topRight());
            existingDef.bounds.accept(pts.bottomLeft());
            existingDef.bounds.accept(pts.topRight());
            existingDef.bounds.accept(itn.bottomLeft());
            existingDef.bounds.accept(itn.topRight());
            existingDef.bounds.accept(pra.bottomLeft());
            existingDef.bounds.accept(pra.topRight());
            // Rewrites the whole properties file with the merged bounds.
            dirs.store(existingDef);
        }

        // True only when every one of the seven layer calls returned true; the definition store
        // does not affect it.
        return _pts && _stn && _seg && _rts && _rtg && _urb && _pra;
    }

    @Override
    public int deleteFromChain(OpenGeoNetworkID networkID, final String chainID) throws Exception {
        int result = 0;
        // One connection is shared by the four layer deletions and released in finally even if a
        // deletion throws; the return is the sum of their counts.
        final PooledConnection conn = parent.connect();
        try {
            result += parent.points.deleteFromChain(conn, networkID, chainID);
            result += parent.stations.deleteFromChain(conn, networkID, chainID);
            result += parent.segments.deleteFromChain(conn, networkID, chainID);
            result += parent.routes.deleteFromChain(conn, networkID, chainID);
        } finally {
            parent.release(conn, null, null);
        }
        return result;
    }

    /**
     * Moves definitions from networks.csv into per-network properties files
     * and deletes the csv file.
     *
     * @return true if the csv file was deleted
     */
    private boolean migrateOpenGeoNetworkDefinitions() throws IOException {
        // Without a data directory there is nothing to read or migrate.
        if (parent.getDataDir() == null) {
            return false;
        }

        NetworkDefInFile ndF = new NetworkDefInFile(parent.getDataDir());
        if (ndF.dataFile.exists()) {
            NetworkDefInDirs dirs = new NetworkDefInDirs(parent.getDataDir());
            // Iteration loads the whole csv eagerly and sets ndF.incomplete on any read or parse
            // failure, so the flag is only meaningful after this loop.
            for (OpenGeoNetworkDefinition d : ndF) {
                dirs.store(d);
            }
            // The csv is deleted only after every row is read and stored; if reading fails or a
            // store throws, the csv stays and migration repeats next time.
            if (ndF.incomplete) {
                return false;
            }
            return ndF.dataFile.delete();
        }
        return false;
    }

    /**
     * Base for definition sources: lookup by org ID through apply and iteration over all
     * definitions.
     */
    abstract static class PsNetworkDefinitions implements LongFunction<OpenGeoNetworkDefinition>, Iterable<OpenGeoNetworkDefinition> {

        /**
         * True only when a definition is found and its bounds are set.
         */
        public final boolean hasRoadNetwork(long orgID) throws Exception {
            OpenGeoNetworkDefinition result = apply(orgID);
            if (result == null) {
                return false;
            }
            return result.bounds.isSet();
        }
    }

    /**
     * Legacy csv source: field 0 is the org ID, field 1 the network ID, fields 2 to 5 are
     * bottom-left latitude, bottom-left longitude, top-right latitude and top-right longitude.
     */
    static class NetworkDefInFile extends PsNetworkDefinitions {

        private final File dataFile;

        /**
         * Set by iterator when the file or a line fails to parse and never reset, so each
         * migration uses a fresh instance.
         */
        private boolean incomplete;

        private NetworkDefInFile(File dataDir) {
            this.dataFile = new File(dataDir, "networks.csv");
        }

        @Override
        public OpenGeoNetworkDefinition apply(long orgID) {
            // Returns the first line whose first field equals the org ID in decimal; any read or
            // parse error yields null, as does no match.
            if (!dataFile.exists()) {
                return null;
            }
            String orgIDStr = Long.toString(orgID);
            try {
                List<String> lines = CopyUtils.loadStrings(dataFile);
                for (String line : lines) {
                    String[] fields = RawFmtUtils.split(line, ',');
                    if (fields[0].equals(orgIDStr)) {
                        return parse(fields);
                    }
                }
            } catch (Exception ex) {
            }
            return null;
        }

        /**
         * Network ID parsing is outside the try, so a bad ID propagates to the caller; a bad
         * bounds field stops parsing there and keeps the values set before it.
         */
        private OpenGeoNetworkDefinition parse(String[] fields) {
            OpenGeoNetworkID networkID = OpenGeoNetworkID.fromString(fields[1]);
            OpenGeoNetworkDefinition result = new OpenGeoNetworkDefinition(networkID);
            try {
                result.bounds.bottomLeft().latitude = Double.parseDouble(fields[2]);
                result.bounds.bottomLeft().longitude = Double.parseDouble(fields[3]);
                result.bounds.topRight.latitude = Double.parseDouble(fields[4]);
                result.bounds.topRight.longitude = Double.parseDouble(fields[5]);
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        public Iterator<OpenGeoNetworkDefinition> iterator() {
            // Builds the full list before returning; a line that throws is skipped and marks the
            // source incomplete.
            ArrayList<OpenGeoNetworkDefinition> result = new ArrayList<OpenGeoNetworkDefinition>();
            try {
                List<String> lines = CopyUtils.loadStrings(dataFile);
                for (String line : lines) {
                    try {
                        String[] fields = RawFmtUtils.split(line, ',');
                        OpenGeoNetworkDefinition d = parse(fields);
                        result.add(d);
                    } catch (Exception ex) {
                        incomplete = true;
                    }
                }
            } catch (Exception ex) {
                incomplete = true;
            }
            return result.iterator();
        }
    }

    /**
     * Directory source: each network is one properties file directly inside dataDir.
     */
    static class NetworkDefInDirs extends PsNetworkDefinitions {

        private final File dataDir;

        protected NetworkDefInDirs(File dir) {
            this.dataDir = dir;
        }

        @Override
        public String toString() {
            return dataDir.getAbsolutePath();
        }

        /**
         * Scanning stops at the first file whose orgid matches.
         */
        @Override
        public OpenGeoNetworkDefinition apply(long orgID) {
            GetOrgInFile m = new GetOrgInFile(this, orgID);
            listPropertiesFiles(m);
            return m.ond;
        }

        private OpenGeoNetworkDefinition parseLocalGovIDInFilename(File propsFile) throws IOException {
            String state_country = propsFile.getParentFile().getName();
            String localGovID = propsFile.getName().substring(0, propsFile.getName().indexOf('.'));
            Properties p = CopyUtils.loadProperties(propsFile);
            OpenGeoNetworkDefinition result = parse(state_country, localGovID, p);
            result.created = propsFile.lastModified();
            return result;
        }

        /**
         * The name before the first '.' must hold '_': the part before '_' is the local gov ID,
         * the rest the state/country; for example "123_ab.properties" gives "123" and "ab".
         */
        private OpenGeoNetworkDefinition parseFullIDInFilename(File propsFile) throws IOException {
            String ID = propsFile.getName().substring(0, propsFile.getName().indexOf('.'));
            int pos = ID.indexOf('_');
            String localGovID = ID.substring(0, pos);
            String state_country = ID.substring(pos + 1);
            Properties p = CopyUtils.loadProperties(propsFile);
            OpenGeoNetworkDefinition result = parse(state_country, localGovID, p);
            result.created = propsFile.lastModified();

            // Without a stored region name, the local gov ID is used as the region name in the
            // station layer.
            if (result.regionNameInStationLayer == null) {
                result.regionNameInStationLayer = localGovID;
            }
            return result;
        }

        private OpenGeoNetworkDefinition parse(String state_country, String localGovID, Properties p) {
            // The orgid property is required; a missing or non-numeric value throws
            // NumberFormatException, which the file scanners do not catch.
            long orgID = Long.parseLong(p.getProperty("orgid"));
            String networkIDStr = orgID + "_" + state_country;
            // The network ID is built as orgid_statecountry, then its local gov ID is set from the
            // file name.
            OpenGeoNetworkID networkID = OpenGeoNetworkID.fromString(networkIDStr);
            networkID.localGovID = localGovID;

            OpenGeoNetworkDefinition result = new OpenGeoNetworkDefinition(networkID);
            result.regionNameInStationLayer = Nullifier.nullify(p.getProperty("regionname"));
            // Bounds parsing stops at the first missing or invalid value, leaving the rest at the
            // definition's defaults.
            try {
                result.bounds.bottomLeft().latitude = Double.parseDouble(p.getProperty("bounds.bottomleft.latitude"));
                result.bounds.bottomLeft().longitude = Double.parseDouble(p.getProperty("bounds.bottomleft.longitude"));
                result.bounds.topRight.latitude = Double.parseDouble(p.getProperty("bounds.topright.latitude"));
                result.bounds.topRight.longitude = Double.parseDouble(p.getProperty("bounds.topright.longitude"));
            } catch (Exception e) {
            }
            return result;
        }

        private boolean exists(String localGovID) {
            File f = new File(dataDir, localGovID + ".properties");
            return f.exists();
        }

        /**
         * Writes orgid, an optional region name and four bounds values; mkdir creates only dataDir
         * itself, not missing parents.
         */
        private File store(OpenGeoNetworkDefinition def) throws IOException {
            Properties p = new Properties();
            p.setProperty("orgid", Long.toString(def.orgID()));
            if (def.regionNameInStationLayer != null) {
                p.setProperty("regionname", def.regionNameInStationLayer);
            }
            p.setProperty("bounds.bottomleft.latitude", Double.toString(def.bounds.bottomLeft().latitude));
            p.setProperty("bounds.bottomleft.longitude", Double.toString(def.bounds.bottomLeft().longitude));
            p.setProperty("bounds.topright.latitude", Double.toString(def.bounds.topRight().latitude));
            p.setProperty("bounds.topright.longitude", Double.toString(def.bounds.topRight().longitude));
            File f = new File(dataDir, def.ID.getLocalGovID() + ".properties");
            dataDir.mkdir();
            CopyUtils.storeProperties(p, f, null);
            return f;
        }

        @Override
        public Iterator<OpenGeoNetworkDefinition> iterator() {
            GetAllOrgsInFile o = new GetAllOrgsInFile(this);
            listPropertiesFiles(o);
            return o.result.iterator();
        }

        /**
         * The file sits in dataDir's parent; a missing or unreadable file yields empty Properties,
         * so every lookup returns null.
         */
        public Properties getRegionalStationLayerID() {
            File propsFile = new File(dataDir.getParentFile(), "REGION_STATION_LAYERS.properties");
            if (!propsFile.exists()) {
                return new Properties();
            }
            try {
                return CopyUtils.loadProperties(propsFile);
            } catch (Exception ex) {
                return new Properties();
            }
        }

        /**
         * Collects every parseable definition; an IOException skips that file, and returning true
         * keeps the scan going.
         */
        static class GetAllOrgsInFile implements Predicate<File> {

            final List<OpenGeoNetworkDefinition> result = new ArrayList<OpenGeoNetworkDefinition>();

            private final NetworkDefInDirs parent;

            private GetAllOrgsInFile(NetworkDefInDirs p) {
                this.parent = p;
            }

            @Override
            public boolean test(File f) {
                try {
                    OpenGeoNetworkDefinition ond = parent.parseFullIDInFilename(f);
                    result.add(ond);
                } catch (IOException ex) {
                }
                return true;
            }
        }

        /**
         * Holds the first definition with the requested org ID; returning false on a match ends
         * the scan.
         */
        static class GetOrgInFile implements Predicate<File> {

            OpenGeoNetworkDefinition ond = null;

            private final long orgID;
            private final NetworkDefInDirs parent;

            private GetOrgInFile(NetworkDefInDirs p, long o) {
                this.parent = p;
                this.orgID = o;
            }

            @Override
            public boolean test(File f) {
                try {
                    OpenGeoNetworkDefinition nextOnd = parent.parseFullIDInFilename(f);
                    if (nextOnd.orgID() != orgID) {
                        return true;
                    }
                    ond = nextOnd;
                    return false;
                } catch (IOException ex) {
                }
                return true;
            }
        }

        /**
         * Hands each regular .properties file to the receiver until it returns false;
         * subdirectories and other files are ignored.
         */
        private void listPropertiesFiles(Predicate<File> receiver) {
            if (!dataDir.exists()) {
                return;
            }
            // File.listFiles gives no order guarantee, so when two files share an orgid, which one
            // apply returns is not fixed.
            for (File f : dataDir.listFiles()) {
                if (f.isFile() && f.getName().endsWith(".properties")) {

                    boolean shouldContinue = receiver.test(f);
                    if (!shouldContinue) {
                        return;
                    }
                }
            }
        }
    }
}
