package com.caldelin.wim.culway;

/**
 * Constants for the Culway decoder project.
 */

public class CulwayConst 
{
	// Suppress instantiation.
	private CulwayConst() {};

	/** String String used to indentify Culaway Decoders. */
	public static final String CRD_DECODER = "crd";

	/** Property definitions */
	public static final String PROP_USECRP = "usecrp";
	/**
	 * Property keys are matched as literal strings, so renaming a value breaks existing
	 * configuration files.
	 */
	public static final String PROP_DIAGERRLIMIT = "diagerrlimit";
	public static final String PROP_MINSTRAINDUMPVAR = "minstraindumpvar";
	public static final String PROP_DDLMINCVAXLEMASS = "ddlmincvaxlemass";
	public static final String PROP_DDLRECOVERCVS = "ddlrecovercvs";
	public static final String PROP_DDLRECOVERCARS = "ddlrecovercars";
	public static final String PROP_A2DLIMIT = "a2dlimit";
	public static final String PROP_MAXSTORAGEERRORS = "maxstorageerrors";
	public static final String PROP_MAXNONBASE64ERRORS = "maxnonbase64errors";
	public static final String PROP_FAILMISSINGHEADER = "failmissingheader";

	public static final String PROP_FRACDETFAULTS = "fracdetfaults";

	/**
	 * Adjustment keys for tare, GVM and groups 1 to 3 come as a tolerance and a correction pair.
	 */
	public static final String PROP_TARETOL = "tare_tol";
	public static final String PROP_GVMTOL = "gvm_tol";
	public static final String PROP_GVMCOR = "gvm_cor";

	/**
	 * Group keys follow the pattern built by groupTolerance and groupCorrection, e.g. group 2
	 * gives "grp2_tol".
	 */
	public static final String PROP_GRP1TOL = "grp1_tol";
	public static final String PROP_GRP1COR = "grp1_cor";

	public static final String PROP_GRP2TOL = "grp2_tol";
	public static final String PROP_GRP2COR = "grp2_cor";

	public static final String PROP_GRP3TOL = "grp3_tol";
	public static final String PROP_GRP3COR = "grp3_cor";


	public static final String PROP_USEADJUSTMENTS = "use_adjustments";
	public static final String TAG_REJ_MIN_VEHICLE_MASS = "minvehiclemass"; // Move to configuration?
	public static final double REJ_DEFAULT_MIN_VEHICLE_MASS = 0.0;

	/** Properties used in calibration files. */
	public static final String CAL_INFLUENCE = "inf";
	public static final String CAL_NLP = "nlp";
	public static final String CAL_SENSITIVITY = "sens";
	public static final String CAL_STEER = "steer";
	public static final String CAL_DETECTOR = "det";
	public static final String CAL_USECOMPLEXUIL = "usecuil";
	public static final String CAL_COMPLEXUILVALUES = "cuilvalues";
	public static final String GRP_SEP_DIST = "gsd";
	public static final String CAL_CAR_THRESH = "car";
	
	/** Flags to start each of the main lines in the binary data part of the CRD file. */
	public static final char FLAG_VEHICLE = '$';
	public static final char FLAG_ERROR = '?';
	public static final char FLAG_TALLY_V3 = '.';
	public static final char FLAG_TALLY = '{';
	public static final char FLAG_TALLY_MLC = 'C';
	public static final char FLAG_COMMENT = '"';
	public static final char FLAG_VEHICLE_MLC ='A';
	public static final char FLAG_STRAIN_DUMP = '!';
	public static final char FLAG_EVENT = '*';
	public static final char FLAG_DDL = '%';

	/** To identify errors that are flagged in comment lines. */
	public static final String ERROR_STORAGE = "** STORAGE";
	public static final String ERROR_BUFFER = "** BUFFER";

	/** The time stamp fields (date and time) in comment lines. */
	public static final String COMMENT_DATE_PATTERN = "yyyyMMdd HHmm:ss";
	public static final String OLD_COMMENT_DATE_PATTERN = "yyMMdd HHmm:ss";

	/** The time stamp fields (date and time) in vehicle lines. */
	public static final String DATE_PATTERN = "yyyyMMdd HHmm:ss.SSS";
	public static final String OLD_DATE_PATTERN = "yyMMdd HHmm:ss.SSS";

	/** The time stamp fields (date and time) in UIL lines. */
	public static final String TALLY_DATE_PATTERN = "yyyyMMdd HHmm";

	/** Date time format used for MLC comments */
	public static final String MLC_COMMENT_DATE_PATTERN = "yyyy/MM/dd HH:mm";

	/**
	 * groupTolerance. Create String for implode. Group tolerance is suffixed text + i + tolerance text.
	 * @param i int
	 * @return String
	 */
	public static String groupTolerance(int i)
	{
		// Gives the same text as PROP_GRP1TOL to PROP_GRP3TOL for i from 1 to 3, and works for any
		// other group number too.
		return "grp" + i + "_tol";  // PROP_GRPnTOL (where n is the group number i)
	}
	
	/**
	 * groupCorrection.
	 * @param i int
	 * @return String
	 */
	public static String groupCorrection(int i)
	{
		return "grp" + i + "_cor";  // PROP_GRPnCOR (where n is the group number i)
	}

}
