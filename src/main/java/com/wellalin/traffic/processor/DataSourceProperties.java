/*
 * Keeps a data source's settings in one Properties cache, with each key prefixed by
 * "processor.datasource.<name>.", and converts them to and from a WebContent record whose key
 * parts carry the same values. The WebContent constructor reads each part through the typed
 * setters and toContent writes them back, so a part renamed in one place must be renamed in the
 * other. The typed getters and setters go through the private getProperty/setProperty helpers: a
 * null or empty value removes the key, and a missing or unparseable value reads back as the
 * getter's default. Owner, owner group, name and content key live in fields outside the cache, so
 * asProperties does not carry them. GCRelayProps and DSStatus are views over keys in the same
 * cache.
 */
package com.wellalin.traffic.processor;

import bias.app.contman.ContentKey;
import bias.app.contman.WebContent;

import com.wellalin.traffic.TrafficServerDirectoryOffset;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.MessageLabel;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TrafficDataFileList;

import java.io.File;
import java.io.Serializable;
import java.util.Properties;

/**
 * Stores the settings of a data source, such as the input directory, file
 * format and relay options, as prefixed properties.
 */
public class DataSourceProperties implements Serializable,
        NameDescriptionInterface {
    /**
     * Used only by getTSDL to resolve the input directory; it is looked up from WimnetWebHelper or
     * passed in by the WebContent constructor.
     */
    private final WimnetServiceImpl svc;

    /**
     * The name is set first because setName builds the prefix that every later key uses. The input
     * directory is set to empty before data is merged, so an "input" entry in data is kept.
     */
    public DataSourceProperties(String _name, Properties data) {
        svc = WimnetWebHelper.getWimnetService();
        setName(_name);
        setInputDirectory("");
        if (data != null)
            cache.putAll(data);
    }

    public DataSourceProperties(String _name) {
        this(_name, (Properties) null);
    }

    /**
     * Rebuilds the settings from a stored record; wc and its key must not be null because both are
     * dereferenced. Each key part goes through the matching setter, so empty parts leave the
     * property absent.
     */
    public DataSourceProperties(WimnetServiceImpl _wimsvc, WebContent wc) {
        svc = _wimsvc;

        key = wc.getId();
        ContentKey ck = wc.getKey();

        setName(wc.getHeading());
        setDescription(wc.getDescription());
        setOwner(wc.getOwner());
        setOwnerGroup(ck.getPart("ownergroup"));
        setDatasourceGroupTitle(ck.getPart("grouptitle"));
        // The part "ignorenodata" is kept as the property "ignorechannelsnodata".
        setIgnoreChannelsWithNoData(ck.getPartAsBoolean("ignorenodata"));
        setIncludeTags(ck.getPartAsBoolean("includetags"));
        setEmail(ck.getPart("emailrecipient"), ck.getPartAsBoolean("emailashtml"));
        setAfterLoading(ck.getPartAsBoolean("deleteonfinish"),
                ck.getPartAsBoolean("runqconfinish"));
        setStartswith(notNull(ck.getPart("startswith")));
        setExtension(ck.getPart("extension"));
        setAppendToFront(ck.getPart("appendfront"));

        // The wrapper writes straight into this instance's cache, so the relay settings land in
        // the same property set as the others.
        final GCRelayProps gcRelay = getGCRelayProps();
        gcRelay.setChainID(ck.getPart("gcrelaychainid"));
        gcRelay.setSecurityKey(ck.getPart("gcrelaytoken"));
        gcRelay.setReferenceID(ck.getPart("gcrelayrefid"));
        // If reading the part throws, for example because it is absent, no claim tag is stored and
        // getClaimTag returns 0.
        try {
            gcRelay.setClaimTag(ck.getPartAsInt("gcrelayclaimtag"));
        } catch (Exception ex) {
        }
        gcRelay.setPushOrPull(ck.getPartAsBoolean("gcrelaypush"));
        // The part is named "sendtoglobalsc", but GCRelayProps stores it under the property
        // "gcsendtoglbsply".
        gcRelay.setSendToGlobalSupplyChain(ck.getPartAsBoolean("sendtoglobalsc"));

        setEmulator(ck.getPart("emulator"));
        setInputDirectory(ck.getPart("input"));
        // Uses the string form, so an unknown value reads back as stopped and an absent one as
        // active.
        setStatus(ck.getPart("active"));
        // The part "sitefileid" is stored under the property "sitefileidentifier".
        setStationFileIdentifier(ck.getPart("sitefileid"));
        setDecoder(ck.getPart("fileformat"));
        setDecoderConfig(ck.getPart("config"));
        setFailNotSameYear(ck.getPartAsBoolean("failnotsameyear"));
        // When the part can't be read, the property stays absent and getFailContainZeroVehicles
        // returns true.
        try {
            setFailContainZeroVehicles(ck.getPartAsBoolean("filehasnovehic"));
        } catch (Exception rr) {
        }
        // Each try below skips only its own setter, so a bad or missing number leaves that getter
        // at its default of 0 while later parts are still read.
        try {
            setYear(ck.getPartAsInt("year"));
        } catch (Exception rr) {
        }
        try {
            setMaximumFileRadiusMeters(ck.getPartAsInt("maxradius"));
        } catch (Exception rr) {
        }
        try {
            setMinimumHours(ck.getPartAsInt("minhours"));
        } catch (Exception rr) {
        }
        setSurveyProject(ck.getPart("surveytype"));
        try {
            setShouldLogActivity(ck.getPartAsBoolean("logactivity"));
        } catch (Exception rr) {
        }
        try {
            setIgnoreDuplicates(ck.getPartAsBoolean("ignoreduplicates"));
        } catch (Exception rr) {
        }

        try {

            setRealtime(ck.getPartAsBoolean("isrealtime"));
        } catch (Exception ex) {
        }

        setProduceMsgFile(ck.getPart("msgfile"));

    }

    public void setFailNotSameYear(boolean value) {
        setProperty("failnotsameyear", value);
    }

    /**
     * Defaults to true, so a source without this setting rejects files from another year unless it
     * is explicitly set to false.
     */
    public boolean getFailNotSameYear() {
        return getProperty("failnotsameyear", true);
    }

    public boolean getFailContainZeroVehicles() {
        // Also defaults to true when the property is absent.
        return getProperty("filehasnovehic", true);
    }

    public void setFailContainZeroVehicles(boolean value) {
        setProperty("filehasnovehic", value);
    }

    /**
     * Builds a new record from the current settings, using the same part names the WebContent
     * constructor reads. String parts pass through notNull, so absent settings are written as
     * empty strings. Reading them back through setProperty removes them again, so a round trip
     * keeps them absent.
     */
    public WebContent toContent() {
        WebContent wc = new WebContent();
        wc.setOwner(getOwner());
        wc.setName(getName());
        wc.setDescription(getDescription());

        // Because the getter defaults to true, a missing setting is written out explicitly as
        // true.
        wc.getKey().addPart("failnotsameyear", getFailNotSameYear());
        wc.getKey().addPart("filehasnovehic", getFailContainZeroVehicles());
        wc.getKey().addPart("ownergroup", getOwnerGroup());
        wc.getKey().addPart("grouptitle", notNull(getDatasourceGroupTitle()));
        wc.getKey().addPart("ignorenodata", getIgnoreChannelsWithNoData());
        wc.getKey().addPart("includetags", getIncludeTags());
        wc.getKey().addPart("emailrecipient", notNull(getEmailRecipient()));
        wc.getKey().addPart("emailashtml", getEmailAsAttachment());
        wc.getKey().addPart("deleteonfinish", getAfterLoading_Delete());
        wc.getKey().addPart("runqconfinish", getAfterLoading_RunDailyQC());
        wc.getKey().addPart("startswith", notNull(getStartswith()));
        wc.getKey().addPart("extension", notNull(getExtension()));
        wc.getKey().addPart("appendfront", notNull(getAppendToFront()));

        wc.getKey().addPart("emulator", notNull(getEmulator()));
        wc.getKey().addPart("input", notNull(getInputDirectory()));
        wc.getKey().addPart("active", notNull(getStatus()));
        wc.getKey().addPart("sitefileid", notNull(getStationFileIdentifier()));
        wc.getKey().addPart("fileformat", notNull(getDecoder()));
        wc.getKey().addPart("config", notNull(getDecoderConfig()));

        // getYear returns 0 when unset, so 0 is written; reading it back stores "0", which
        // isSurveyData treats as no year.
        wc.getKey().addPart("year", getYear());
        // Written as a double; the constructor reads it back with getPartAsInt, in whole meters.
        wc.getKey().addPart("maxradius", getMaximumFileRadiusMeters());
        wc.getKey().addPart("minhours", getMinimumHours());
        wc.getKey().addPart("surveytype", notNull(getSurveyProject()));
        wc.getKey().addPart("logactivity", getShouldLogActivity());
        wc.getKey().addPart("ignoreduplicates", getIgnoreDuplicateFiles());
        wc.getKey().addPart("isrealtime", getRealtime());

        final GCRelayProps gcRelay = getGCRelayProps();
        wc.getKey().addPart("gcrelaychainid", gcRelay.getChainID());
        wc.getKey().addPart("gcrelaytoken", gcRelay.getSecurityKey());
        wc.getKey().addPart("gcrelayrefid", gcRelay.getReferenceID());
        wc.getKey().addPart("gcrelayclaimtag", gcRelay.getClaimTag());
        wc.getKey().addPart("gcrelaypush", gcRelay.isPush());
        wc.getKey().addPart("sendtoglobalsc", gcRelay.getSendToGlobalSupplyChain());

        wc.getKey().addPart("msgfile", getProduceMsgFile());

        wc.setShouldIndex(false); // Not indexed for search
        return wc;
    }

    public void setKey(int value) {
        key = value;
    }

    public int getKey() {
        return key;
    }

    /**
     * Each property key depends on the name, e.g. name "north" makes the input key
     * "processor.datasource.north.input". Renaming does not move existing keys, so values stored
     * under the old prefix stop being visible.
     */
    private void setName(String _name) {
        m_Name = _name;
        this.configprefix = "processor.datasource." + m_Name + ".";
    }

    private String notNull(String value) {
        if (value == null) {
            return "";
        } else {
            return value;
        }
    }

    // C L O N E
    public Properties asProperties() {
        // Returns the cache object itself, so any change a caller makes alters this instance's
        // settings.
        return this.cache;
    }

    /**
     * Copies the properties, owner and owner group into a new instance with
     * the given name.
     */
    public DataSourceProperties clone(String newname) {
        // The clone's keys are moved from the old name's prefix to the new one, so the new
        // instance reads them under its own prefix.
        Properties newprops = new Properties();
        final String newprefix = "processor.datasource." + newname + ".";
        // For example, "processor.datasource.a.input" becomes "processor.datasource.b.input" when
        // cloning "a" to "b". Keys without the old prefix are copied unchanged.
        for (String k : this.cache.stringPropertyNames()) {
            String nk = k.startsWith(configprefix) ? newprefix
                    + k.substring(configprefix.length()) : k;
            newprops.setProperty(nk, this.cache.getProperty(k));
        }
        // The constructor looks up the service again; the content key is not copied and stays 0.
        DataSourceProperties result = new DataSourceProperties(newname,
                newprops);
        result.owner = this.owner;
        result.ownerGroup = this.ownerGroup;
        return result;
    }

    /**
     * Replaces name, prefix, owner, owner group and all cached properties with those of value; key
     * and svc are left unchanged. The cache is cleared first so that keys absent from value don't
     * survive.
     */
    public void copyFrom(DataSourceProperties value) {
        m_Name = value.getName();
        configprefix = value.configprefix;
        owner = value.owner;
        ownerGroup = value.ownerGroup;
        cache.clear();
        cache.putAll(value.cache);
    }
    
    // A C C E S S O R S
    @Override
    public String getId() {
        // The name serves as the identifier required by NameDescriptionInterface.
        return m_Name;
    }

    public String getName() {
        return m_Name;
    }

    /**
     * Specifies whether to delete the file once processing has completed. True
     * if use wants to delete the file after loading.
     */
    public boolean getAfterLoading_Delete() {
        return getProperty("deleteonfinish", false);
    }

    /**
     * Specifies whether to run daily Quality Control when file processing has
     * completed.
     */
    public boolean getAfterLoading_RunDailyQC() {
        return getProperty("runqconfinish", false);
    }

    public void setAfterLoading(boolean delete, boolean runQC) {
        setProperty("deleteonfinish", delete);
        setProperty("runqconfinish", runQC);
    }

    public boolean getIgnoreChannelsWithNoData() {
        return getProperty("ignorechannelsnodata", false);
    }

    public void setIgnoreChannelsWithNoData(boolean value) {
        setProperty("ignorechannelsnodata", value);
    }

    public boolean getIncludeTags() {
        return getProperty("includetags", false);
    }

    public void setIncludeTags(boolean value) {
        setProperty("includetags", value);
    }

    /**
     * Reads the same "emailashtml" key that setEmail writes from its asAttachment argument.
     */
    public boolean getEmailAsAttachment() {
        return getProperty("emailashtml", false);
    }

    public String getEmailRecipient() {
        return getProperty("emailrecipient");
    }

    public void setEmail(String recipient, boolean asAttachment) {
        setProperty("emailrecipient", recipient);
        setProperty("emailashtml", asAttachment);
    }

    public boolean getShouldLogActivity() {
        return getProperty("logactivity", false);
    }

    public void setShouldLogActivity(boolean value) {
        setProperty("logactivity", value);
    }

    public boolean getIgnoreDuplicateFiles() {
        return getProperty("ignoreduplicates", false);
    }
    public boolean getFailOnDuplicateFiles() {
        // The inverse of getIgnoreDuplicateFiles, so an unset value means duplicate files fail.
        return !getIgnoreDuplicateFiles();
    }

    public void setIgnoreDuplicates(boolean value) {
        setProperty("ignoreduplicates", value);
    }

    public boolean getRealtime() {
        return getProperty("isrealtime", false);
    }

    public void setRealtime(boolean value) {
        setProperty("isrealtime", value);
    }
    
    /** Relay settings, stored in the properties of the parent data source. */
    public static class GCRelayProps {
        private final DataSourceProperties parent;

        private GCRelayProps(DataSourceProperties p) {
            parent = p;
        }

        /**
         * A chain id needs at least two characters: "7" is inactive and "AB" is active. setChainID
         * trims its value, so surrounding spaces don't count.
         */
        public boolean active() {
            final String value = getChainID();
            if (value == null) {
                return false;
            }
            if (value.length() < 2) {
                return false; // Too short to be a valid chain id
            }
            return true;
        }

        public String getChainID() {
            return parent.getProperty("gcrelaychainid");
        }

        /**
         * A value of only spaces trims to empty, which removes the chain id and makes active()
         * false.
         */
        public void setChainID(String value) {
            if (value != null) {
                value = value.trim();
            }
            parent.setProperty("gcrelaychainid", value);
        }

        /** User supplied descriptive library reference number. */
        public String getReferenceID() {
            return parent.getProperty("gcrelayrefid");
        }
        // True only when the reference ID is the literal "YEAR"
        public boolean isReferenceIDCurrentYear() {
            final String referenceID = getReferenceID();
            if(referenceID==null) return false;
            return referenceID.equals("YEAR");
        }
        public void setReferenceID(String value) {
            if (value != null) {
                value = value.trim();
            }
            parent.setProperty("gcrelayrefid", value);
        }

        /** Important: The SecurityKey must not change. */
        public String getSecurityKey() {
            return parent.getProperty("gcrelaytoken");
        }

        /** This property should be set only once, manually. */
        public void setSecurityKey(String value) {
            parent.setProperty("gcrelaytoken", value);
        }

        /** Serves as claim tag when pulling; do not ever change this. */
        public int getClaimTag() {
            // Stored as a decimal string; returns 0 when absent or unparseable.
            return parent.getProperty("gcrelayclaimtag", 0);
        }

        /**
         * User MUST NOT set claim tag manually. It must be generated by system,
         * never to change.
         */
        public void setClaimTag(int value) {
            parent.setProperty("gcrelayclaimtag", Integer.toString(value));
        }

        /** Push if true, otherwise pull. */
        public boolean isPush() {
            return parent.getProperty("gcrelaypush", false);
        }

        public boolean isPull() {
            return !isPush();
        }

        public void setPushOrPull(boolean value) {
            parent.setProperty("gcrelaypush", value);
        }

        public void setSendToGlobalSupplyChain(boolean value) {
            parent.setProperty("gcsendtoglbsply", value);
        }
        public boolean getSendToGlobalSupplyChain() {
            return parent.getProperty("gcsendtoglbsply", false);
        }
    }

    public GCRelayProps getGCRelayProps() {
        // Creates a new view on each call; the view keeps no state of its own.
        return new DataSourceProperties.GCRelayProps(this);
    }

    public String getStartswith() {
        return getProperty("startswith");
    }

    public void setStartswith(String value) {
        setProperty("startswith", value);
    }

    @Override
    public String getDescription() {
        // Falls back to the name when the description is missing or blank, e.g. "  ".
        String result = getProperty("description");
        if (result == null) {
            return getName();
        }
        if (result.trim().length() == 0) {
            return getName();
        }
        return result;
    }

    public void setDescription(String value) {
        setProperty("description", value);
    }

    public String getEmulator() {
        return getProperty("emulator");
    }

    public void setEmulator(String value) {
        setProperty("emulator", value);
    }

    /**
     * Only files with this extension (actually appending this string) are
     * processed.
     */
    public String getExtension() {
        return getProperty("extension");
    }

    public void setExtension(String value) {
        setProperty("extension", value);
    }

    /** Prefix added to the file names of this data source. */
    public String getAppendToFront() {
        return getProperty("appendfront");
    }

    /**
     * Optionally add a string as prefix to all file names seen on this port.
     */
    public void setAppendToFront(String value) {
        setProperty("appendfront", value);
    }

    /**
     * Enforce that files are from this year only, if the year is present. A
     * value of zero or less means any year is ok.
     */
    public void setYear(int value) {
        // Stored as a decimal string, so a value of 0 is kept as "0" rather than removed.
        setProperty("year", Integer.toString(value));
    }

    public int getYear() {
        try {
            return Integer.parseInt(getProperty("year"));
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * If this is a survey datasource, specifies the maximum allowable distance
     * that the Start and End GPS fixes can be apart (meters).
     */
    public double getMaximumFileRadiusMeters() {
        try {
            // A stored value such as "250.0" parses to 250.0; an absent value makes parseDouble
            // throw, which returns 0.0.
            return Double.parseDouble(getProperty("maxradius"));
        } catch (Exception ex) {
            return 0.0;
        }
    }

    public void setMaximumFileRadiusMeters(double meters) {
        setProperty("maxradius", Double.toString(meters));
    }

    /**
     * If this is a permanent datasource, specifies the minimum run time of data
     * required.
     */
    public int getMinimumHours() {
        try {
            return Integer.parseInt(getProperty("minhours"));
        } catch (Exception ex) {
            return 0;
        }
    }

    public void setMinimumHours(int hours) {
        setProperty("minhours", Integer.toString(hours));
    }

    public String getSurveyProject() {
        return getProperty("surveytype");
    }
    
    public void setSurveyProject(String value) {
        setProperty("surveytype", value);
    }
    
    public boolean isSurveyData() {
        String proj = getSurveyProject();
        // Survey data needs both a non-empty project and a positive year: project "A" with year
        // 2020 is survey data, while the same project with year 0 counts as permanent data.
        return ((proj != null) && (proj.length() > 0) && (getYear() > 0));
    }

    public int getCountsPerSurvey() {
        // Derived from isSurveyData: 1 for survey sources and 0 for permanent ones.
        if (isSurveyData()) {
            return 1;
        } else {
            return 0;
        }
    }
    
    public boolean isPermData() {
        return !isSurveyData();
    }

    /**
     * @return group title or null.
     */
    public String getDatasourceGroupTitle() {
        String dsGroupTitle = getProperty("grouptitle");
        // setProperty already removes empty values; the extra check also maps any empty stored
        // entry to null.
        if ((dsGroupTitle == null) || (dsGroupTitle.length() == 0)) {
            return null;
        }
        return dsGroupTitle;
    }

    public void setDatasourceGroupTitle(String value) {
        setProperty("grouptitle", value);
    }
    
    public boolean matchesDatasourceGroupTitle(String value) {
        // A null argument matches when no title is set, because the getter returns null for both
        // absent and empty titles. An empty argument never matches, since the getter never returns
        // "".
        String gt = getDatasourceGroupTitle();
        if (value == gt)
            return true;
        if (value == null)
            return false;
        return value.equals(gt);
    }

    public String getDecoder() {
        return getProperty("fileformat");
    }

    public void setDecoder(String value) {
        setProperty("fileformat", value);
    }

    public String getDecoderConfig() {
        return getProperty("config");
    }

    public void setDecoderConfig(String value) {
        setProperty("config", value);
    }

    public void setOwner(String value) {
        owner = value;
    }

    public String getOwner() {
        return owner;
    }

    /** Sets the owner group; null is stored as an empty string. */
    public void setOwnerGroup(String value) {
        if (value == null) {
            value = "";
        }
        ownerGroup = value;
    }

    public String getOwnerGroup() {
        return ownerGroup;
    }

    public boolean isActive() {
        return (getStatusEnum() == DSStatus.active);
    }

    public boolean isArchived() {
        return (getStatusEnum() == DSStatus.archived);
    }

    public boolean getProduceMsgFile() {
        try {
            // An absent value throws on the null reference and returns false; the comparison
            // ignores case, so "TRUE" also counts.
            return getProperty("msgfile").equalsIgnoreCase("true");
        } catch (Exception ex) {
            return false;
        }
    }
    public boolean getDeleteMsgFile() {
        return !getProduceMsgFile();
    }

    public void setProduceMsgFile(boolean value) {
        setProduceMsgFile(Boolean.toString(value));
    }
    public void setProduceMsgFile(String value) {
        setProperty("msgfile", value);
    }

    @Override
    public String toString() {
        return getDescription();
    }

    /**
     * Stored under the "active" property; the enum has string labels so the
     * stored values stay readable.
     */
    public static enum DSStatus implements MessageLabel {
        /**
         * Each constant keeps the string stored under "active" and a message label id returned by
         * getMessageID.
         */
        active("true", 1601), // True-active, false-disabled, archive-archived
        stopped("false", 1600), archived("archive", 1602);
        private String id;
        public final int labelID;

        /**
         * Matching ignores case: null maps to active, "TRUE" to active, "archive" to archived, and
         * any other string such as "paused" to stopped.
         */
        public static DSStatus fromString(String value) {
            if (value == null) {
                return DSStatus.active;
            }
            try {
                if (value.equalsIgnoreCase(DSStatus.active.id)) {
                    return DSStatus.active;
                }
                if (value.equalsIgnoreCase(DSStatus.stopped.id)) {
                    return DSStatus.stopped;
                }
                if (value.equalsIgnoreCase(DSStatus.archived.id)) {
                    return DSStatus.archived;
                }
            } catch (Exception ex) {
            }
            return DSStatus.stopped;
        }

        @Override
        public int getMessageID() {
            return this.labelID;
        }

        DSStatus(String str, int lb) {
            id = str;
            labelID = lb;
        }

        @Override
        public String toString() {
            // Returns the stored string, so setStatus(DSStatus) writes "true", "false" or
            // "archive".
            return id;
        }
    }

    public void setStatus(DSStatus value) {
        setProperty("active", value.toString());
    }

    /**
     * Used to set status from a string form; unknown values read back as
     * stopped.
     */
    public void setStatus(String value) {
        // An empty value removes the property, which getStatusEnum then reads back as active.
        setProperty("active", value);
    }

    /** Sets status from the older boolean form. */
    public void setStatus(boolean value) {
        // true is stored as "true" and false as "false", the same strings as active and stopped.
        setStatus(value ? DSStatus.active : DSStatus.stopped);
    }

    public String getStatus() {
        return getProperty("active");
    }

    public DSStatus getStatusEnum() {
        return DSStatus.fromString(getProperty("active"));
    }

    /** Discard raw files smaller than this. */
    public int getMinRawFileLengthBytes() {
        return 5;
    }

    public File getSourceFolder() {
        // Null when no input directory is set.
        TrafficServerDirectoryOffset tsdo = getTSDL();
        return tsdo != null ? tsdo.getAbsoluteFile() : null;
    }

    /**
     * Input directory as a server directory offset, or null if none is set.
     */
    public TrafficServerDirectoryOffset getTSDL() {
        // A new offset is built on every call. The constructors store "" for the input, which
        // removes the key, so this returns null until an input is set.
        final String input = getInputDirectory();
        if (input == null) {
            return null;
        }
        final TrafficServerDirectoryOffset tsdo = new TrafficServerDirectoryOffset(
                svc, input);
        return tsdo;
    }


    public void setSourceFolder(String offset) {
        // The offset string is converted through createAsOffset, and its toString form is what
        // gets stored.
        setSourceFolder(TrafficServerDirectoryOffset.createAsOffset(offset));
    }

    /**
     * Sets the input directory from a directory offset.
     */
    public void setSourceFolder(TrafficServerDirectoryOffset tsdl) {
        setInputDirectory(tsdl.toString());
    }

    public String getInputDirectory() {
        return getProperty("input");
    }

    /**
     * Null becomes empty; backslashes become forward slashes.
     */
    public void setInputDirectory(String value) {
        if (value == null) {
            value = "";
        }
        // Backslashes are replaced before trimming, e.g. " C:\data\in " becomes "C:/data/in". An
        // empty result removes the property.
        value = value.replace('\\', '/');
        value = value.trim();
        setProperty("input", value);
    }

    public String getStationFileIdentifier() {
        return getProperty("sitefileidentifier");
    }

    public void setStationFileIdentifier(String value) {
        setProperty("sitefileidentifier", value);
    }

    /**
     * Returns a sort key for loaded files
     */
    public TrafficDataFileList.TrafficDataFileSortOrder getSortKey_Loaded() {
        return TrafficDataFileList.TrafficDataFileSortOrder.SORTBY_STATIONID;
    }

    /**
     * Returns a sort key for unloaded files, sorting by load error first.
     */
    public TrafficDataFileList.TrafficDataFileSortOrder getSortKey_NotLoaded() {
        return TrafficDataFileList.TrafficDataFileSortOrder.SORT_LOADERROR_STATIONID_DATE;
    }

    // P R O P E R T Y
    private String getProperty(String name) {
        // Returns null when the key for this prefix is absent.
        return cache.getProperty(configprefix + name);
    }

    private boolean getProperty(String name, boolean defaultValue) {
        try {
            // An absent key throws on the null reference, which returns the default; any stored
            // string other than "true" (ignoring case) reads as false.
            return getProperty(name).equalsIgnoreCase("true");
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    private int getProperty(String name, int defaultValue) {
        try {
            // Both absent keys (a null argument) and non-numeric text make parseInt throw, which
            // returns the default.
            return Integer.parseInt(getProperty(name));
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    private void setProperty(String name, boolean value) {
        // Always stores a non-empty string, so boolean settings are never removed once set.
        setProperty(name, value ? "true" : "false");
    }

    private void setProperty(String name, String value) {
        // Removing on null or empty keeps the cache free of blank entries, so absent and empty
        // mean the same thing to every getter.
        if ((value == null) || (value.length() == 0)) {
            cache.remove(configprefix + name);
        } else {
            cache.setProperty(configprefix + name, value);
        }
    }

    // M E M B E R S
    public static final long serialVersionUID = 5L;
    /**
     * Holds every setting except name, owner, owner group and key, each under the configprefix of
     * this instance.
     */
    private final Properties cache = new Properties(); // All properties
    private int key; // Content id
    private String m_Name;
    private String owner; // datasource owner
    private String ownerGroup = ""; // Never null.
    /**
     * Set by setName and copyFrom; it must be set before any property is read or written, or keys
     * would begin with "null".
     */
    private String configprefix;
}
