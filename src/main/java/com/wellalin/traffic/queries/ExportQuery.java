/*
 * Lists the vehicle-by-vehicle export formats a caller may pick, as WebContent entries built from
 * the VehicleExportFormat table. query() reads _querytype and _careabout from the tag and returns
 * one of four things: the group list, one group's formats, one format, or every format. getAll
 * walks the licence-dependent group list and gathers each group's formats, and getFormat and
 * getEmulatorClassName search that gathered list. Each group method decides by licence which
 * formats appear and converts each enum entry into a WebContent carrying writer, emulator and file
 * type as key parts. It then passes the entry through add, which applies the _careabout filter.
 * HTMLWriterEnum maps HTML writer names to classes and builds writer instances.
 */
package com.wellalin.traffic.queries;

import bias.app.contman.ContentTopic;
import bias.app.contman.WebContent;
import bias.app.contman.WebContentList;
import bias.security.User;

import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.filters.VehicleHTMLWriter;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.wellalin.traffic.tagext.laf.VehicleListDisplay;

/**
 * export query from Wimnet
 * <p>
 * The parameter _querytype selects what is returned:
 * <ul>
 * <li>by_formatgroups - the available format groups
 * <li>by_formatgroup - the formats of the group given in _format
 * <li>by_format - the format whose heading matches _format
 * <li>anything else - all formats, sorted by heading
 * </ul>
 * The parameter _careabout (one of the CARE_ABOUT_ constants) restricts the
 * returned formats to those with a writer and/or an emulator.
 * <p>
 * Each returned format has the format key as name, its description, and the
 * key parts _writer, _emulator and _filetype.
 */
public class ExportQuery extends WimnetQuery
{
    /**
     * only return a format if it has a writer
     */
    final public static int CARE_ABOUT_WRITER=0;

    /**
     * only return a format if it has an emulator
     */
    final public static int CARE_ABOUT_EMULATOR=1;

    /**
     * only return a format if it has both a writer and an emulator
     */
    final public static int CARE_ABOUT_BOTH=2;

    /**
     * return every format
     */
    final public static int CARE_ABOUT_NEITHER=3;

    /**
     * VBV format types.
     */
    public enum VehicleExportFormatGroups
    {
    	/**
    	 * ID is the value callers send in _format and that getVBVQueryFormatTypes stores as each
    	 * group's name; desc becomes the group's description.
    	 */
    	FHWA("fhwa", "TMG formats"),
    	USER("dot", "User formats"),
    	VENDOR("vendor", "Vendor formats"),
    	OTHER("other", "Other formats"),
    	;

        public final String ID;
        public final String desc;
    	VehicleExportFormatGroups(String id, String _desc)
        {
            this.ID = id;
            this.desc = _desc;
        }

        /**
         * Exact, case-sensitive match on ID, so "fhwa" gives FHWA while "FHWA" or any unknown id
         * gives null.
         */
        public static VehicleExportFormatGroups fromID(String id)
        {
            for (VehicleExportFormatGroups g : values())
            {
                if (g.ID.equals(id))
                    return g;
            }

            return null;
        }
    }

    /**
     * VBV formats.
     */
    public enum VehicleExportFormat
    {
        /**
         * Each entry holds key, description (text or label id), file extension, writer class name
         * and emulator class name; a null emulator means the format is dropped whenever _careabout
         * asks for an emulator.
         */
        GR69_KEY("gr69", "Golden River 69 text", "txt", "com.caldelin.wim.goldenriver.GR69Consumer", "com.caldelin.wim.goldenriver.GR69Emulator"),
        GR51_KEY("gr51", "Golden River 51 text", "txt", "com.caldelin.wim.goldenriver.GR51Consumer",		"com.caldelin.wim.goldenriver.GR51Emulator"),
    	QMRQTDF_KEY("qldqtdf","Queensland Main Roads QTDF", "txt", "org.solrinix.wimnet.QTDFWriter", null),
        BRALEVAN_KEY("bralevan","BRALEVAN Standard V2.00", "rsa", "org.bralevan.wimnet.BRALEVANWriter", "org.bralevan.wimnet.BRALEVANEmulator"),
        VICSDF_KEY("vicroadssdf","ElnoRel SDF format", "sdf", "org.elnorel.wimnet.SDFExportWriter", null),
        VICTIS_KEY("vicroadstis","ElnoRel TIS per-vehicle format", "csv", "gov.elnorel.traffic.tis.TIS_VehicleFileWriter", null),
        VICF60_KEY("vicroadsf60","ElnoRel F60 format", "csv", "org.elnorel.wimnet.F60CSVConsumer", null),
        NSWACCESS_KEY("nswrtaaccess","RMS MS Access Format", "mdb", "org.obdeza.wimnet.RTAAccessFormat", null),
        GR51KLUDGE_KEY("gr51kludge", "Golden River 51 text - loops emulation","txt", "com.caldelin.wim.goldenriver.GR51ConsumerKludge", null),
        MIKROSA05_KEY("mikrosa05","Mikros A05 text", "A05", "com.caldelin.wim.mikros.MikrosA05Formatter", null),
        PHOENIXTXT_KEY("phoenixtxt", "Diamond Phoenix text", "txt", "com.caldelin.wim.phoenix.PhoenixTextWriter", null),
        DCDNOTALLY_KEY("dcdnotally","Culway DCD without tallies", "dcd", "com.caldelin.wim.culway.DCDWriter", null),
        DCDTALLY_KEY("dcdtally","Culway DCD with tallies", "dcd", "com.caldelin.wim.culway.DCDWithTallyWriter", null),
        DCDOLDTALLY_KEY("dcdoldtally","Culway DCD file with 2 digit year", "dcd", "com.caldelin.wim.culway.DCDWriter_Old", null),
        FHWAC3_KEY("fhwac3", "TMG 2001 '3' record", "txt", "com.caldelin.wim.fhwa.FHWAC3Writer", null),
        FHWAC4_KEY("fhwac4", "TMG 2001 'C' record", "txt", "com.caldelin.wim.fhwa.FHWAC4Writer", null),
        FHWAC7_KEY("fhwac7", "TMG 2001 'W' record", "txt", "com.caldelin.wim.fhwa.FHWAC7Writer", null),
        /**
         * Entries given a number instead of text get their description through LanguageLabel when
         * converted, looked up for the admin user.
         */
        XMLAUS_KEY("xmlaus",745,"xml", "com.wellalin.traffic.filters.VehicleXMLWriter2", null),
        VDAS_KEY("vdas", "VDAS F and S", "vfs", "com.caldelin.wim.vdas.VDASConsumer", "com.caldelin.wim.vdas.VDASEmulator"),
        DAO_TALLY_KEY("dao_tally","Tally archive", "tly", "com.wellalin.traffic.dao.IMDTallyConsumer", null),
        DAO_VEHICLE_KEY("dao_vehicle","Vehicle archive", "vbv", "com.wellalin.traffic.dao.IMDVehicleConsumer", null),
        UNIDATA_KEY("unidata", "Uni Data (bi-directional)", "txt", "com.caldelin.wim.unidata.UniDataConsumer", null),
        PAU_KEY("pauraw",1896,"pau", "com.wellalin.traffic.filters.PAURawDataWriter", null),
        IRDTEXT_KEY("ird_t1", "IRD text", "txt", "com.caldelin.wim.ird.IRDTextFileWriter", null),

        /**
         * The HTML entries take their writer class names from HTMLWriterEnum, so both enums name
         * the same writer classes.
         */
        HTML_SIDE("html_side", "HTML - large","html", HTMLWriterEnum.htmlfull.writerClassname, null),
        HTML_SIDESMALL("html_sidesmall", "HTML - small", "html", HTMLWriterEnum.htmlcondensed.writerClassname, null),
        HTML_SIDETINY("html_sidetiny", "HTML - tiny", "html", HTMLWriterEnum.htmltiny.writerClassname, null),
        HTML_TOP("html_top", "HTML - plan view", "html", HTMLWriterEnum.htmltop.writerClassname, null),
    	DELIMITED("delim",1897,"csv", "com.wellalin.traffic.filters.VehicleDelimitedWriter", null),
    	DELIMITED_TALLY("delimtly","Delimited Tallies","csv", "com.wellalin.traffic.filters.WimnetTallyWriter", null),
    	DELIMITED_BASIC("delimbasic",1898,"csv", "com.wellalin.traffic.filters.VehicleDelimitedBasicWriter", null),
        DELIMITEDAUS_KEY("delimaus","Delimited AUS", "csv", "com.wellalin.traffic.filters.VehicleDelimitedAUSWriter", null),
        AUS_LOAD_SPECTRA("ausspectra","Australian load spectra", "txt", "org.ixdalin.wimnet.LoadSpectraByDay", null),

        MC_TEXT("mcpvrtxt", "Metrocount Individual Vehicles", "txt", "com.wellalin.traffic.codecs.metrocount.MetrocountTextFileWriter",null),
        VIPER1_TEXT("viper1txt", "Viper 1 Individual Vehicles", "txt", "com.caldelin.wim.viper.ViperFileEncoderASCII",null),
        ;

        /**
         * Only one of desc and descID carries the description: desc is null for entries built with
         * a label id, and descID stays 0 for entries built with text.
         */
        public final String key, ext, writer, emulator, desc;
        public int descID;
        // description is looked up by label id
        VehicleExportFormat(String _key, int _descID, String _ext, String className, String _emulator)
        {
            // Delegating with a null description is what makes convert(VehicleExportFormat) take
            // the label lookup path for these entries.
            this(_key, null, _ext, className, _emulator);
            this.descID = _descID;
        }

        VehicleExportFormat(String _key, String _desc, String _ext, String className, String _emulator)
        {
            this.key = _key;
            this.ext = _ext;
            this.writer = className;
            this.emulator = _emulator;
            this.desc = _desc;
        }

        public String getId()
        {
            return this.key;
        }

        public String getDescription()
        {
            return this.desc;
        }
    }

    public ExportQuery()
    {
    }

    public ExportQuery(WimnetServiceImpl s) {
		super(s);
	}

    public WebContentList query() throws Exception
    {
        // An absent _querytype defaults to "bystream", which matches none of the branches below
        // and so returns every format; _careabout defaults to CARE_ABOUT_NEITHER, which applies no
        // filtering.
        String _queryType = tag.getParameter("_querytype","bystream");
        int careAbout = tag.getParameter("_careabout", CARE_ABOUT_NEITHER);

        // return the format groups
        if (_queryType.equalsIgnoreCase("by_formatgroups"))
        {
            return this.getVBVQueryFormatTypes();
        }
        else if (_queryType.equalsIgnoreCase("by_formatgroup"))
        {
            // _format must be present here, and its value is turned into a group by fromID, so it
            // has to be a group ID such as "vendor".
            return this.getVBVQueryFormats(VehicleExportFormatGroups.fromID(tag.assertString("_format")), careAbout);
        }
        // return a single format
        else if (_queryType.equalsIgnoreCase("by_format"))
        {
            // getFormat returns null when no heading matches, which yields an empty list rather
            // than null.
            WebContent wc = this.getFormat(tag.assertString("_format"), careAbout);

            WebContentList result = new WebContentList();
            if (wc != null)
                result.add(wc);

            return result;
        }
        else
        {
            return this.getAll(careAbout);
        }
    }

    /**
     * Export formats have no stream topic, so an empty topic is returned.
     */
    public ContentTopic getStream() throws Exception
    {
        // nothing
        return new ContentTopic();
    }

    /**
     * Builds the full filtered, sorted list and returns the first entry whose heading equals
     * format ignoring case, or null. The list is rebuilt on every call, including the licence
     * checks and label lookups.
     */
    public WebContent getFormat(String format, int careAbout) throws Exception
    {
        WebContentList all = this.getAll(careAbout);
        WebContent wc;
        for (int j=0; j<all.size(); j++)
        {
            wc = all.getContent(j);
            if (wc.getHeading().equalsIgnoreCase(format))
            {
                return all.getContent(j);
            }
        }

        return null;
    }

    /**
     * Emulators.
     */
    public String getEmulatorClassName(String format) throws Exception
    {
        // Searching with CARE_ABOUT_EMULATOR means a format without an emulator is not found at
        // all. The result is therefore null both for an unknown format and for one with no
        // emulator, such as the QTDF entry.
        WebContent wc = this.getFormat(format, ExportQuery.CARE_ABOUT_EMULATOR);

        if (wc == null)
            return null;
        return wc.getKey().getPart("_emulator");
    }

    /**
     * Uses the same licence-dependent group list as by_formatgroups, so without the FHWA licence
     * the FHWA formats are absent here too. Each group's name is turned back into the enum by
     * fromID, that group's list is added, and the whole result is sorted by heading.
     */
    private WebContentList getAll(int careAbout) throws Exception
    {
        WebContentList all = new WebContentList();
        WebContentList types = this.getVBVQueryFormatTypes();
        for (int i = 0; i < types.size(); i++)
        {
            all.add(this.getVBVQueryFormats(VehicleExportFormatGroups.fromID(types.getContent(i).getName()), careAbout));
        }

        return all.sortByHeading(true);
    }

    /**
     * The FHWA group is listed only when the licence has FHWA; the user, vendor and other groups
     * are always listed, in that order.
     */
    private WebContentList getVBVQueryFormatTypes()
    {
        WebContentList result = new WebContentList();

        if (getWimnetService().getLicense().hasFHWA())
        {
            WebContent fhwa = new WebContent();
            fhwa.setName(VehicleExportFormatGroups.FHWA.ID);
            fhwa.setDescription(VehicleExportFormatGroups.FHWA.desc);
            result.add(fhwa);
        }

        WebContent dot = new WebContent();
        dot.setName(VehicleExportFormatGroups.USER.ID);
        dot.setDescription(VehicleExportFormatGroups.USER.desc);
        result.add(dot);

        WebContent vendor = new WebContent();
        vendor.setName(VehicleExportFormatGroups.VENDOR.ID);
        vendor.setDescription(VehicleExportFormatGroups.VENDOR.desc);
        result.add(vendor);

        WebContent other = new WebContent();
        other.setName(VehicleExportFormatGroups.OTHER.ID);
        other.setDescription(VehicleExportFormatGroups.OTHER.desc);
        result.add(other);

        return result;
    }

    /**
     * Downloads by file format.
     */
    public WebContentList getVBVQueryFormats(int careAbout) throws Exception
    {
        // Covers all four groups without checking the FHWA licence, adding one list per group in
        // FHWA, user, vendor, other order, and does not sort.
        WebContentList result = new WebContentList();
        result.add(this.getVBVQueryFormats(VehicleExportFormatGroups.FHWA, careAbout));
        result.add(this.getVBVQueryFormats(VehicleExportFormatGroups.USER, careAbout));
        result.add(this.getVBVQueryFormats(VehicleExportFormatGroups.VENDOR, careAbout));
        result.add(this.getVBVQueryFormats(VehicleExportFormatGroups.OTHER, careAbout));
        return result;
    }

    /**
     * Downloads by file format.
     */
    private WebContentList getVBVQueryFormats(VehicleExportFormatGroups type, int careAbout)
        throws Exception
    {
        // Dispatches one group to its builder; each builder applies its own licence checks and the
        // careAbout filter.
        switch (type)
        {
        case FHWA:
            return this.getFHWAFormats(careAbout);
        case USER:
            return this.getUserFormats(careAbout);
    	case VENDOR:
            return this.getVendorFormats(careAbout);
        case OTHER:
            return this.getOtherFormats(careAbout);
        }

        return null;
    }

    /**
     * FHWA formats.
     */
    private WebContentList getFHWAFormats(int careAbout) throws Exception
    {
        WebContentList result = new WebContentList();
        // Only the C and W record writers are offered; FHWAC3_KEY is not offered by any group.
        this.add(result, convert(VehicleExportFormat.FHWAC4_KEY), careAbout);
        this.add(result, convert(VehicleExportFormat.FHWAC7_KEY), careAbout);
        return result;
    }

    /**
     * Vendor formats.
     */
    private WebContentList getVendorFormats(int careAbout) throws Exception
    {
        WebContentList result = new WebContentList();
        // Entries are added in call order, so the group's list follows this order, with the
        // Aus-licensed formats between Metrocount and the Golden River ones; only getAll sorts by
        // heading.
        this.add(result, convert(VehicleExportFormat.MC_TEXT), careAbout);

        if (getWimnetService().getLicense().hasAus())
        {
            this.add(result, convert(VehicleExportFormat.DCDNOTALLY_KEY), careAbout);
            this.add(result, convert(VehicleExportFormat.DCDTALLY_KEY), careAbout);
            this.add(result, convert(VehicleExportFormat.MIKROSA05_KEY), careAbout);
            this.add(result, convert(VehicleExportFormat.VDAS_KEY), careAbout);
            this.add(result, convert(VehicleExportFormat.UNIDATA_KEY), careAbout);
            this.add(result, convert(VehicleExportFormat.AUS_LOAD_SPECTRA), careAbout);
            this.add(result, convert(VehicleExportFormat.GR51KLUDGE_KEY), careAbout);
            this.add(result, convert(VehicleExportFormat.VIPER1_TEXT), careAbout);
        }
        this.add(result, convert(VehicleExportFormat.GR51_KEY), careAbout);
        this.add(result, convert(VehicleExportFormat.GR69_KEY), careAbout);
        this.add(result, convert(VehicleExportFormat.PHOENIXTXT_KEY), careAbout);
        this.add(result, convert(VehicleExportFormat.IRDTEXT_KEY), careAbout);

        // The two archive formats appear only under a test licence.
        if (getWimnetService().getLicense().hasTest())
        {
            this.add(result, convert(VehicleExportFormat.DAO_VEHICLE_KEY), careAbout);
            this.add(result, convert(VehicleExportFormat.DAO_TALLY_KEY), careAbout);
        }


        return result;
    }

    /**
     * User formats.
     */
    private WebContentList getUserFormats(int careAbout) throws Exception
    {
        WebContentList result = new WebContentList();
        // Entries keep call order; under the Aus licence the state road formats come before
        // BRALEVAN.
        this.add(result, convert(VehicleExportFormat.VICTIS_KEY), careAbout);

        if (getWimnetService().getLicense().hasAus())
        {
            this.add(result, convert(VehicleExportFormat.VICSDF_KEY), careAbout);
            this.add(result, convert(VehicleExportFormat.VICF60_KEY), careAbout);
            this.add(result, convert(VehicleExportFormat.VICTIS_KEY), careAbout);
            this.add(result, convert(VehicleExportFormat.QMRQTDF_KEY), careAbout);
            this.add(result, convert(VehicleExportFormat.DCDOLDTALLY_KEY), careAbout);
        }

        this.add(result, convert(VehicleExportFormat.BRALEVAN_KEY), careAbout);

        return result;
    }

    /**
     * Other formats.
     */
    private WebContentList getOtherFormats(int careAbout) throws Exception
    {
        WebContentList result = new WebContentList();
        this.add(result, convert(VehicleExportFormat.HTML_SIDE), careAbout);
        this.add(result, convert(VehicleExportFormat.HTML_SIDESMALL), careAbout);
        // The tiny and plan-view HTML formats need a test licence, while the large and small ones
        // are always offered.
        if (getWimnetService().getLicense().hasTest())
        {
            this.add(result, convert(VehicleExportFormat.HTML_SIDETINY), careAbout);
            this.add(result, convert(VehicleExportFormat.HTML_TOP), careAbout);
        }

        this.add(result, convert(VehicleExportFormat.DELIMITED), careAbout);
        this.add(result, convert(VehicleExportFormat.DELIMITED_BASIC), careAbout);

        // Delimited AUS and the XML format, whose description comes from a label id, need the Aus
        // licence.
        if (getWimnetService().getLicense().hasAus())
        {
            this.add(result, convert(VehicleExportFormat.DELIMITEDAUS_KEY), careAbout);
            this.add(result, convert(VehicleExportFormat.XMLAUS_KEY), careAbout);
        }


        this.add(result, convert(VehicleExportFormat.PAU_KEY), careAbout);

        // Adding user defined formats.
        ApplicationCustomizationFactory.CustomTrafficExportFormat formats[] = this.getWimnetService().getApplicationCustomizationFactory().getCustomTrafficExports();
        // Custom exports from the application customization are appended after the built-in ones.
        // Each is converted with a null emulator, so none of them is returned under
        // CARE_ABOUT_EMULATOR or CARE_ABOUT_BOTH.
        for(ApplicationCustomizationFactory.CustomTrafficExportFormat format: formats)
        {
            try
            {
                // An exception while reading or converting one custom format skips only that
                // format, and the rest are still added.
                this.add(result, this.convert(format.getVehicleConsumerClassname(), null, format.getId(), format.getDescription(), format.getFiletype()), careAbout);
            }
            catch(Exception e) {}
        }

        return result;
    }

    private void add(WebContentList result, WebContent toAdd, int careAbout)
    {
        // These are the key parts convert stored, so a null writer or emulator class name counts
        // as absent.
        String writer = toAdd.getKey().getPart("_writer"),
        emulator = toAdd.getKey().getPart("_emulator");

        // A careAbout outside 0 to 3 matches no case and adds nothing. For example, BRALEVAN has
        // both class names and passes every mode, while QTDF has no emulator and is kept only
        // under CARE_ABOUT_WRITER or CARE_ABOUT_NEITHER.
        switch (careAbout)
        {
        case CARE_ABOUT_WRITER:
            if (writer != null)
                result.add(toAdd);
            break;
        case CARE_ABOUT_EMULATOR:
            if (emulator != null)
                result.add(toAdd);
            break;
        case CARE_ABOUT_BOTH:
            if (emulator != null && writer != null)
                result.add(toAdd);
            break;
        case CARE_ABOUT_NEITHER:
            result.add(toAdd);
            break;
        }
    }

    private WebContent convert(VehicleExportFormat fmt) throws Exception
    {
        User admin = getWimnetService().getAdminUser();
        // Text descriptions are used as they are, and only entries built with a label id are
        // resolved through LanguageLabel for the admin user.
        String desc = fmt.desc != null ? fmt.desc : LanguageLabel.getMessage(fmt.descID, admin);
        return this.convert(fmt.writer, fmt.emulator, fmt.key, desc, fmt.ext);
    }

    private WebContent convert(String writer, String emulator, String key, String desc, String fileType) throws Exception
    {
        // Name is the format key, and writer, emulator and file type go into key parts, which add
        // and getEmulatorClassName read back.
        WebContent result = new WebContent();
        result.setName(key);
        result.setDescription(desc);
        result.getKey().addPart("_writer", writer);
        result.getKey().addPart("_emulator", emulator);
        result.getKey().addPart("_filetype", fileType);
        return result;
    }

    /**
     * Maps HTML writer names to writer class names and creates writers; the class names also feed
     * the HTML entries of VehicleExportFormat.
     */
    public enum HTMLWriterEnum
    {
        htmlfull("com.wellalin.traffic.filters.VehicleHTMLWriter"),
        htmlfullimage("com.wellalin.traffic.filters.VehicleHTMLImageWriter"),
        htmlfullimagebanner("com.wellalin.traffic.filters.VehicleHTMLImageBannerWriter"),
        htmlcondensed("com.wellalin.traffic.filters.VehicleHTMLCondensedWriter"),
        htmltiny("com.wellalin.traffic.filters.VehicleHTMLTinyWriter"),
        htmltop("com.wellalin.traffic.filters.VehicleHTMLTopWriter"),
        // vehicletable has no writer class; it is created through VehicleListDisplay.
        vehicletable(null);

        public final String writerClassname;
        HTMLWriterEnum(String cn)
        {
            this.writerClassname = cn;
        }

        public VehicleHTMLWriter newInstance(User user) throws Exception
        {
            VehicleHTMLWriter result = null;
            // vehicletable has no class name, so VehicleListDisplay builds it. Every other value
            // is loaded by reflection, which needs an accessible no-argument constructor and a
            // class that is a VehicleHTMLWriter, or the cast fails.
            if (this == vehicletable)
                result = VehicleListDisplay.createConsumer(null, user);
            else
                result = (VehicleHTMLWriter) Class.forName(this.writerClassname).newInstance();
            // The user is set on every writer, including the one VehicleListDisplay made.
            result.setUser(user);
            return result;
        }

        public static HTMLWriterEnum fromKey(String id)
        {
            // A null or unmatched id falls back to htmlcondensed. valueOf matches the constant
            // name exactly, so "htmltop" gives htmltop but "HTMLTOP" gives htmlcondensed.
            if (id == null)
                return htmlcondensed;
            try
            {
                return valueOf(id);
            }
            catch(Exception ex)
            {
                return htmlcondensed;
            }
        }
    }
}
