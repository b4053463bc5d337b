/*
 * Parses a Cal44 CRP calibration text file line by line into a CRPFile: header and site ID, a
 * table of calibration vehicles, four calibration factors, a table of timed runs, and an optional
 * thresholds section. read drives the whole pass with one BufferedReader and skips fixed counts of
 * layout lines, so the parse depends on the exact line order of the file. Vehicle lines are split
 * on whitespace, while run lines are cut at fixed character columns whose layout is picked from
 * the group heading line. Both run parsers share the runDate formatter field.
 */
package org.solrinix.cal44;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.StringTokenizer;

/**
 * Convert a Cal44's CRP text file to an {@link CRPFile}
 */
public class CRPFileReader {

	
	/**
	 * Read a dat/crp file and construct a CRPFile.
	 * @param f
	 * @param effectiveFrom
	 * @return  Calibration
	 * @throws Exception
	 */
    public CRPFile read(File f, long effectiveFrom) throws Exception {

        CRPFile result = new CRPFile();
        result.setRawFile( f );
        result.setEffective(effectiveFrom);

        // Both readers are closed in the finally block, whether read returns normally, returns
        // early from the thresholds branch, or throws.
        FileReader fr = new FileReader(f);
        BufferedReader br = new BufferedReader(fr);
        try {

            br.readLine(); // HEADER
            br.readLine(); // BLANK
            String siteLine = br.readLine(); // SITE DETAILS
            // The site ID is the text from the last space to the end of the line, and includes
            // that space because substring starts at its index.
            String site = siteLine.substring( siteLine.lastIndexOf(" ") );
            result.setOwnerSiteID( site );

            String generated = br.readLine(); // Generated...
            result.setGenerated( generated );

            br.readLine(); // BLANK
            br.readLine(); // CALIBRATION
            br.readLine(); // BLANK
            String line = br.readLine();
            // Skips lines up to the heading of the vehicle table, which starts with ID; the
            // vehicle rows follow directly and end at the first empty line.
            while (!line.startsWith("ID")) {
                line = br.readLine();
            }

            line = br.readLine();
            while (!line.equalsIgnoreCase("")) {

                Vehicle vs = convertCalibrationVehicle(line);
                result.addCalVehicle( vs );
                line = br.readLine();

            }

            br.readLine(); // BLANK
            br.readLine(); // CALIBRATION FACTORS
            // The four factor lines must come in this order: sensitivity, non-linear power,
            // influence length, steer factor.
            result.getCalfactors().setSensitivity( convertCalibrationFactor( br.readLine() ) );
            result.getCalfactors().setNonLinearPower( convertCalibrationFactor( br.readLine() ) );
            result.getCalfactors().setInfluenceLength( convertCalibrationFactor( br.readLine() ) );
            result.getCalfactors().setSteerFactor( convertCalibrationFactor( br.readLine() ) );

            // Skip the lines before the run table group headings
            br.readLine();
            br.readLine();
            br.readLine();
            br.readLine();
            br.readLine();
            br.readLine();
            br.readLine();
            br.readLine();
            br.readLine();
            br.readLine();
            br.readLine();

            // A heading line that mentions Group 5 means each run row holds five weight groups
            // (format 1); any other heading selects the four-group layout (format 0).
            String GroupHeadings = br.readLine();
            int whichFormat = 0;
            if (GroupHeadings.indexOf("Group 5") > -1) {
                whichFormat = 1;
            }

            br.readLine(); // blank line

            String run = br.readLine();
            // Run rows end at the first empty line or at end of file; that empty line stays in run
            // and is the first line tested for Thresholds below.
            while (run != null && (!run.equalsIgnoreCase(""))) {

                CRPRun vehRun = null;

                switch (whichFormat) {
                    case 0:
                        vehRun = convertRunVersion0(run);
                        break;
                    case 1:
                        vehRun = convertRunVersion1(run);
                        break;
                    default:
                        break;
                }

                result.addRun( vehRun );
                run = br.readLine();

            }

            // Check for thresholds
            while (run!=null && br.ready()) {
                if (run.trim().equalsIgnoreCase("Thresholds")) {

                    result.setRawFileHasGroupThresholds(true);

                    br.readLine();
                    br.readLine(); // Headers

                    // Four threshold rows, for levels 1 to 4, each give steer, drive and trailer
                    // values in fixed columns 2–6, 8–12 and 14–18.
                    for (int i=0; i<4; i++) {
                        String li = br.readLine();

                        String steer = li.substring(2,7).trim();
                        String drive = li.substring(8,13).trim();
                        String trail = li.substring(14,19).trim();

                        result.getLoadFactors().getSteerGroup().setThreshold(i+1, Double.parseDouble(steer) );
                        result.getLoadFactors().getDriveGroup().setThreshold(i+1, Double.parseDouble(drive) );
                        result.getLoadFactors().getTrailerGroup().setThreshold(i+1, Double.parseDouble(trail) );

                    }


                    br.readLine();  // blank line

                    run = br.readLine(); // Overload tolerance

                    // Each tolerance is the text between '=' and '%', read as a percent and stored
                    // as a fraction, e.g. "= 5.0 %" gives 0.05.
                    int index1 = run.indexOf('=')+1;
                    int index2 = run.indexOf('%');
                    String overloadTolerance = run.substring(index1, index2).trim();
                    result.getLoadFactors().setGVMOverloadTolerance( Double.parseDouble(overloadTolerance)/100.0 );

                    run = br.readLine(); // Tare tolerance

                    index1 = run.indexOf('=')+1;
                    index2 = run.indexOf('%');
                    String tareTolerance = run.substring(index1, index2).trim();
                    result.getLoadFactors().setTareTolerance( Double.parseDouble(tareTolerance)/100.0 );

                    // The correction line is optional: a missing line (null) or one lacking '%'
                    // throws inside this try, and the value is left unset. Unlike the tolerances,
                    // it is stored without dividing by 100.
                    try {
                        run = br.readLine(); // Overload correction factor

                        index1 = run.indexOf('=')+1;
                        index2 = run.indexOf('%');
                        String overloadCorrection = run.substring(index1, index2).trim();
                        result.getLoadFactors().setGVMOverloadCorrection( Double.parseDouble(overloadCorrection) );
                    } catch (Exception e) {
                        // Ignore if not present
                    }

                    // Returning here ends the scan at the thresholds block; the finally block
                    // still closes the readers.
                    return result; // finished
                }
                run = br.readLine();
            }

        } finally {
            br.close();
            fr.close();
        }

        return result;

    }

    // Get calibration factor from line
    private double convertCalibrationFactor(String line) {

        // Takes everything after the last "= ", e.g. "Steer factor = 0.95" gives 0.95.
        return Double.parseDouble( line.substring(line.lastIndexOf("= ")+2) );
    }


    /**
     * Convert a calibration vehicle line: id, configuration, group pattern and group masses.
     * @param line
     * @return
     */
    private Vehicle convertCalibrationVehicle(String line) {

        // Tokens are separated by whitespace: ID, a four-digit configuration, a group pattern,
        // then one mass per group.
        StringTokenizer tok = new StringTokenizer( line.trim() );
        Vehicle veh = new Vehicle();

        String id = tok.nextToken();
        veh.setId( Long.parseLong(id) );

        String conf = tok.nextToken();

        // The first two digits of the configuration give the axle count and the next two give the
        // group count, e.g. "0503" is 5 axles in 3 groups.
        int axles = Integer.parseInt(conf.substring(0,2));
        int groups = Integer.parseInt(conf.substring(2,4));

        String pattern = tok.nextToken();

        // Create the axles
        for (int i=0; i<axles; i++) {
            // All axles are created first, each with both values 0.0, so that groups can refer to
            // them by index.
            veh.addAxle( 0.0,  0.0 );
        }

        // Create the groups
        int axleCursor = 0;
        for (int i=0; i<groups; i++) {

            // Each pattern character gives the axle count of its group, in group order.
            int axlesInGroup = Integer.parseInt(pattern.substring(i,i+1));

            // Groups take consecutive ranges of axle indexes; with pattern "122" they span axles
            // 0–0, 1–2 and 3–4. getGroup(i) relies on the groups being added in this order.
            veh.addGroup(axleCursor, axleCursor + (axlesInGroup -1));
            axleCursor += axlesInGroup;

            veh.getGroup(i).setGroupMass( Double.parseDouble(tok.nextToken()) );
        }

        return veh;

    }

	/**
	 * SimpleDateFormat is not thread-safe, so one reader instance must not parse in several
	 * threads at once. The pattern uses 24-hour "HH".
	 */
	private SimpleDateFormat runDate = TimeUtils.simpleDateFormat("yyMMdd HHmm:ss");

    // Convert the run data details
    private CRPRun convertRunVersion0(String run) throws Exception {

        // Format 0 layout: the date is in columns 0–13, matching the 14-character runDate pattern;
        // column 14 is unused and the vehicle ID is in columns 15–16.
        String d = run.substring(0, 14);
        String vehId = run.substring(15,17);

        CRPRun veh = new CRPRun( Integer.parseInt(vehId.trim()), runDate.parse( d ).getTime() );

        // Each of the four groups is 19 columns wide from column 17, with CWt, SWt and Err six
        // columns each, so group 3 uses 74–79, 80–85 and 86–91. A blank CWt marks an absent group,
        // whose weights stay 0.0.
        for (int i=0; i<4; i++) {
            String CWt = fixString( run.substring(17 + (i * 19),23 + (i * 19)) );
            String SWt = fixString( run.substring(23 + (i * 19),29 + (i * 19)) );
            String Err = fixString( run.substring(29 + (i * 19),35 + (i * 19)) );

            if (CWt.length()>0) {
            	veh.groupWeight[i].CWt = Double.parseDouble(CWt);
            	veh.groupWeight[i].SWt = Double.parseDouble(SWt);
                veh.groupWeight[i].Err = Double.parseDouble(Err);
            }

        }

        // The gross values and Err_t are trimmed but not passed through fixString, so a percent
        // sign in these columns makes parsing throw.
        String CWt = run.substring(93,98);
        String SWt = run.substring(99,104);
        String Err = run.substring(105,110);
        String Err_t = run.substring(112,117);

        veh.CWt_gross = Double.parseDouble( CWt.trim() );
        veh.SWt_gross = Double.parseDouble( SWt.trim() );
        veh.Err_gross = Double.parseDouble( Err.trim() );
        veh.Err_t = Double.parseDouble( Err_t.trim() );

        return veh;
    }

    // Remove any percentage signs
    private String fixString(String value) {

        // Only one trailing percent sign is removed, after trimming, e.g. " 3.5%" becomes "3.5";
        // empty input stays empty, which the callers use to detect a missing group.
        String result = value.trim();
        if (result.endsWith("%")) {
            result = result.substring(0,result.length()-1);
        }

        return result;
    }

    // Convert the run data details
    private CRPRun convertRunVersion1(String run) throws Exception {

        // Format 1 moves the vehicle ID one column left, to columns 14–15, directly after the
        // date.
        String d = run.substring(0, 14);

        String vehId = run.substring(14,16);
        CRPRun veh = new CRPRun( Integer.parseInt(vehId.trim()), runDate.parse( d ).getTime() );

        // Five groups of 20 columns each start at column 17: CWt is five wide, SWt six and Err
        // seven, so group 4 uses 97–101, 102–107 and 108–114. No percent signs are stripped in
        // this format.
        for (int i=0; i<5; i++) {
        	String CWt = run.substring(17 + (i * 20),22 + (i * 20)).trim(); 
            String SWt = run.substring(22 + (i * 20),28 + (i * 20));
            String Err = run.substring(28 + (i * 20),35 + (i * 20));

            if (CWt.length()>0) {

            	veh.groupWeight[i].CWt = Double.parseDouble(CWt);
                veh.groupWeight[i].SWt = Double.parseDouble( SWt.trim() );
                veh.groupWeight[i].Err = Double.parseDouble( Err.trim() );

            }
        }

        // The gross columns follow the fifth group: CWt 117–121, SWt 122–127, Err 128–134, then
        // Err_t 136–142 after one skipped column.
        String CWt = run.substring(117,122);
        String SWt = run.substring(122,128);
        String Err = run.substring(128,135);
        String Err_t = run.substring(136,143);

        veh.CWt_gross = Double.parseDouble( CWt.trim() );
        veh.SWt_gross = Double.parseDouble( SWt.trim() );
        veh.Err_gross = Double.parseDouble( Err.trim() );
        veh.Err_t = Double.parseDouble( Err_t.trim() );

        return veh;
    }

}
