/*
 * Builds a Microsoft Access database of site-specific traffic tables from traffic factors. The
 * constructor copies an empty template to the target file, stores its JDBC URL and creates three
 * tables. Each later addSiteSpecificData call opens a new connection and appends rows for one
 * station to all three tables. Each table type pairs its CREATE and INSERT SQL with a method that
 * turns a TrafficFactorsFile into row records for vehicle classes 4 to 13, then binds and executes
 * them one row at a time. The table classes are inner classes, so they read the state code held by
 * the enclosing exporter.
 */
package org.selvovan.dg2002;

import com.microsoft.RDBMS_AccessDB;
import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.common.LoggingPosition;
import com.ixnovia.apputils.TreeCopy;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.selvovan.trafload.AxleGroupBlockData;
import org.selvovan.trafload.TrafficFactorsFile;

public class LTPPPlugExport
{
    /**
     * JDBC URL of the copied database, set once by the constructor and reused to open a new
     * connection on each call.
     */
    private String mdbFileURL;
    /**
     * State code from the program options, bound to the STATE_CODE column of every row in every
     * table.
     */
    private int stateCode;

    /**
     * The tables are created here, so rows can be added only after construction succeeds; the
     * connection is closed in finally even if a CREATE fails.
     */
    public LTPPPlugExport(File mdb, Configuration conf) throws Exception
    {
        this.stateCode = conf.getProgramOptions().getStateAsInt();
        File template = conf.getEmptyTemplateFile("empty.mdb");
        TreeCopy.copyFile(template, mdb);
        // The URL is built from the copy, so the tables below are created in the target file, not
        // in the template.
        mdbFileURL = RDBMS_AccessDB.getDriverManagerUrlFromFile(mdb.getAbsolutePath());
        Connection conn = DriverManager.getConnection(mdbFileURL);
        try
        {
            PLUG_TableData nals = new SITE_SPECIFIC_NALS();
            nals.createTable(conn);

            PLUG_TableData apt = new SITE_SPECIFIC_AxlesPerTruck();
            apt.createTable(conn);

            PLUG_TableData nvcd = new SITE_SPECIFIC_NVCD();
            nvcd.createTable(conn);
        }
        finally
        {
            conn.close();
        }
    }

    /**
     * Appends one station's rows to all three tables on a fresh connection; only the NVCD table
     * uses the year, and the other two ignore it.
     */
    public void addSiteSpecificData(TrafficFactorsFile tff, int year, LoggingPosition lp) throws Exception
    {
        Connection conn = DriverManager.getConnection(mdbFileURL);
        try
        {
            SITE_SPECIFIC_NALS nals = new SITE_SPECIFIC_NALS();
            nals.INSERT(conn, tff, lp, year);

            SITE_SPECIFIC_AxlesPerTruck apt = new SITE_SPECIFIC_AxlesPerTruck();
            apt.INSERT(conn, tff, lp, year);

            SITE_SPECIFIC_NVCD nvcd = new SITE_SPECIFIC_NVCD();
            nvcd.INSERT(conn, tff, lp, year);
        }
        finally
        {
            conn.close();
        }
    }

    /**
     * Key fields shared by the row records; VEH_CLASS holds a vehicle class number, 4 to 13 in the
     * records built here.
     */
    public class Plug_Traffic_Data_Rec
    {
        public int STATE_CODE;
        public String SHRP_ID;
        public int VEH_CLASS;
    }

    public class USER_DEFINED_NALS_Rec extends Plug_Traffic_Data_Rec
    {
        public String NALS_CLUSTERS;
        public String Description;
        public String Cluster_Description;
        public String Recommended_Road_Usage;
    }

    /**
     * Base for one output table: subclasses supply the CREATE and INSERT SQL and bind their own
     * rows, while this class creates and closes the statements.
     */
    abstract class PLUG_TableData
    {
        public abstract String getCREATE_TABLE();

        public abstract String getINSERT();

        /**
         * Prepares the subclass's INSERT once and hands it over; the subclass rebinds and executes
         * it for each row, and the statement is closed even when a row fails.
         */
        public final void INSERT(Connection conn, TrafficFactorsFile tff, LoggingPosition lp, int year) throws Exception
        {
            PreparedStatement ps = null;
            try
            {
                ps = conn.prepareStatement(getINSERT());

                INSERT(ps, tff, lp, year);
            }
            finally
            {
                close(ps, null);
            }
        }

        public abstract void INSERT(PreparedStatement stmt, TrafficFactorsFile tff, LoggingPosition lp, int year) throws Exception;

        /**
         * Plain total of the array; an empty array gives 0.
         */
        protected double sum(double[] values)
        {
            double result = 0;
            for (double v : values)
            {
                result += v;
            }
            return result;
        }

        /**
         * Builds the SHRP_ID value as id_direction_lane, using the LTPP id, or the client site id
         * when the LTPP id is null.
         */
        protected String getStationID(LoggingPosition lp)
        {
            String result = lp.getLTPPId();
            if (result == null)
            {
                result = lp.getClientSiteId();
            }
            result = result + '_' + lp.getDirectionTo(true) + '_' + lp.getLane(true);
            return result;
        }

        public final void createTable(Connection conn) throws Exception
        {
            Statement stmt = conn.createStatement();
            try
            {
                stmt.execute(getCREATE_TABLE());
            }
            finally
            {
                close(stmt, null);
            }
        }

        /**
         * Closes the result set before the statement and swallows any exception from either, so a
         * failed close cannot replace the exception that ended the caller's try block.
         */
        protected void close(Statement stmt, ResultSet rs)
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (Exception ignore)
            {
            }
            try
            {
                if (stmt != null)
                {
                    stmt.close();
                }
            }
            catch (Exception ignore)
            {
            }
        }
    }

    /**
     * Axle groups per truck: one row for each vehicle class 4 to 13 and each axle group 1 to 4,
     * giving 40 rows per station.
     */
    public class SITE_SPECIFIC_AxlesPerTruck extends PLUG_TableData
    {
        @Override
        public String getCREATE_TABLE()
        {
            return "CREATE TABLE SITE_SPECIFIC_AxlesPerTruck (STATE_CODE INTEGER, SHRP_ID VARCHAR(255), classNumber INTEGER, numberAxle INTEGER, truckAxleConfig DOUBLE)";
        }

        @Override
        public String getINSERT()
        {
            return "INSERT INTO SITE_SPECIFIC_AxlesPerTruck (STATE_CODE, SHRP_ID, classNumber, numberAxle, truckAxleConfig) VALUES (?, ?, ?, ?, ?)";
        }

        @Override
        public void INSERT(PreparedStatement stmt, TrafficFactorsFile tff, LoggingPosition lp, int year) throws Exception
        {
            String clientID = super.getStationID(lp);
            List<SITE_SPECIFIC_AxlesPerTruck_Rec> nals = toSiteSpecificAPT(tff, clientID);
            for (SITE_SPECIFIC_AxlesPerTruck_Rec nal : nals)
            {
                // The parameter index restarts at 1 for each row, and the order must match the
                // column list in getINSERT.
                int i = 1;
                stmt.setInt(i++, stateCode);
                stmt.setString(i++, nal.SHRP_ID);
                stmt.setInt(i++, nal.VEH_CLASS);
                stmt.setInt(i++, nal.numberAxle);
                stmt.setDouble(i++, nal.truckAxleConfig);

                stmt.executeUpdate();
            }
        }

        /**
         * The groups-per-vehicle matrix is indexed by class minus 4, then by axle group index 0 to
         * 3; for example, class 6 with index 2 reads apt[2][2] and is stored with numberAxle 3.
         */
        private List<SITE_SPECIFIC_AxlesPerTruck_Rec> toSiteSpecificAPT(TrafficFactorsFile tff, String clientID)
        {
            double[][] apt = tff.getVehicleClassDistribution().getGroupsPerVehicle();
            List<SITE_SPECIFIC_AxlesPerTruck_Rec> result = new ArrayList<SITE_SPECIFIC_AxlesPerTruck_Rec>();
            for (int vc = 4; vc < 14; vc++)
            {
                for (int ag = 0; ag < 4; ag++)
                {
                    SITE_SPECIFIC_AxlesPerTruck_Rec rec = new SITE_SPECIFIC_AxlesPerTruck_Rec();
                    result.add(rec);
                    rec.SHRP_ID = clientID;
                    rec.VEH_CLASS = vc;
                    rec.numberAxle = ag + 1;
                    rec.truckAxleConfig = apt[vc - 4][ag];
                }
            }
            return result;
        }

        public class SITE_SPECIFIC_AxlesPerTruck_Rec extends Plug_Traffic_Data_Rec
        {
            public int numberAxle;
            public double truckAxleConfig;
        }
    }

    /**
     * Vehicle class distribution: one row for each class 4 to 13, giving that class's share of
     * trucks as a percentage.
     */
    public class SITE_SPECIFIC_NVCD extends PLUG_TableData
    {
        @Override
        public String getCREATE_TABLE()
        {
            return "CREATE TABLE SITE_SPECIFIC_NVCD (STATE_CODE INTEGER, SHRP_ID VARCHAR(255), YEAR INTEGER, VEHICLE_CLASS INTEGER, Pct_Trucks_Class DOUBLE)";
        }

        @Override
        public String getINSERT()
        {
            // Lists VEHICLE_CLASS before YEAR, unlike the CREATE statement; the bindings below
            // follow this order, not the table's.
            return "INSERT INTO SITE_SPECIFIC_NVCD (STATE_CODE, SHRP_ID, VEHICLE_CLASS, YEAR, Pct_Trucks_Class) VALUES (?, ?, ?, ?, ?)";
        }

        @Override
        public void INSERT(PreparedStatement stmt, TrafficFactorsFile tff, LoggingPosition lp, int year) throws Exception
        {
            String clientID = super.getStationID(lp);
            List<SITE_SPECIFIC_NVCD_Rec> nals = toSiteSpecificNVCD(tff, clientID, year);
            for (SITE_SPECIFIC_NVCD_Rec nal : nals)
            {
                int i = 1;
                stmt.setInt(i++, stateCode);
                stmt.setString(i++, nal.SHRP_ID);
                stmt.setInt(i++, nal.VEH_CLASS);
                // Binds the method argument directly; rec.YEAR holds the same value.
                stmt.setInt(i++, year);
                stmt.setDouble(i++, nal.Pct_Trucks_Class);

                stmt.executeUpdate();
            }
        }

        private List<SITE_SPECIFIC_NVCD_Rec> toSiteSpecificNVCD(TrafficFactorsFile tff, String clientID, int year)
        {
            // Class fractions are indexed from 0 for class 4.
            double[] classFractions = tff.getVehicleClassDistribution().getClassFractions(1.0);
            List<SITE_SPECIFIC_NVCD_Rec> result = new ArrayList<SITE_SPECIFIC_NVCD_Rec>();
            for (int vc = 4; vc < 14; vc++)
            {
                SITE_SPECIFIC_NVCD_Rec rec = new SITE_SPECIFIC_NVCD_Rec();
                result.add(rec);
                rec.SHRP_ID = clientID;
                rec.VEH_CLASS = vc;
                rec.YEAR = year;
                // Turns a fraction into a percentage: class 9 reads classFractions[5], so 0.25
                // there becomes 25.0.
                rec.Pct_Trucks_Class = classFractions[vc - 4] * 100.0;
            }
            return result;
        }

        public class SITE_SPECIFIC_NVCD_Rec extends Plug_Traffic_Data_Rec
        {
            public int YEAR;
            public double Pct_Trucks_Class;
        }
    }

    /**
     * Normalized axle load spectra: one row for each class 4 to 13 and each axle group 1 to 3,
     * giving 30 rows per station, each with 39 load-group percentages.
     */
    public class SITE_SPECIFIC_NALS extends PLUG_TableData
    {
        @Override
        public String getCREATE_TABLE()
        {
            // Appends 39 DOUBLE columns, MEPDG_LG01 to MEPDG_LG39; numbers below 10 get a leading
            // zero, so i = 5 gives MEPDG_LG05.
            String SQL = "CREATE TABLE SITE_SPECIFIC_NALS (STATE_CODE INTEGER, SHRP_ID VARCHAR(255), VEH_CLASS INTEGER, AXLE_GROUP INTEGER";
            StringBuilder result = new StringBuilder(SQL);
            for (int i = 1; i < 40; i++)
            {
                result.append(", MEPDG_LG");
                if (i < 10)
                {
                    result.append('0');
                }
                result.append(i).append(" DOUBLE");
            }
            result.append(')');
            return result.toString();
        }

        @Override
        public String getINSERT()
        {
            // Uses the same 39 column names as the CREATE statement, in the same order, so the
            // value array maps onto them by position.
            String SQL = "INSERT INTO SITE_SPECIFIC_NALS (STATE_CODE, SHRP_ID, VEH_CLASS, AXLE_GROUP";
            StringBuilder result = new StringBuilder(SQL);
            for (int i = 1; i < 40; i++)
            {
                result.append(", MEPDG_LG");
                if (i < 10)
                {
                    result.append('0');
                }
                result.append(i);
            }

            // one placeholder per column: 4 key columns plus 39 load groups
            result.append(") VALUES (?");
            for (int i = 1; i < 43; i++)
            {
                result.append(", ?");
            }
            result.append(")");
            return result.toString();
        }

        @Override
        public void INSERT(PreparedStatement stmt, TrafficFactorsFile tff, LoggingPosition lp, int year) throws Exception
        {
            String clientID = super.getStationID(lp);
            List<SITE_SPECIFIC_NALS_Rec> nals = toSiteSpecificNals(tff, clientID);
            for (SITE_SPECIFIC_NALS_Rec nal : nals)
            {
                int i = 1;
                stmt.setInt(i++, stateCode);
                stmt.setString(i++, nal.SHRP_ID);
                stmt.setInt(i++, nal.VEH_CLASS);
                stmt.setInt(i++, nal.AXLE_GROUP);
                // Binds the 39 load-group values to parameters 5 to 43, after the four key
                // columns.
                for (int j = 0; j < nal.MEPDG_LG.length; j++)
                {
                    stmt.setDouble(i++, nal.MEPDG_LG[j]);
                }

                stmt.executeUpdate();
            }
        }

        /**
         * For each class and group, takes the group's summed counts for that class and rescales
         * them to percentages of their total.
         */
        private List<SITE_SPECIFIC_NALS_Rec> toSiteSpecificNals(TrafficFactorsFile tff, String stationID) throws Exception
        {
            ArrayList<SITE_SPECIFIC_NALS_Rec> result = new ArrayList<SITE_SPECIFIC_NALS_Rec>();
            for (int vc = 4; vc < 14; vc++)
            {
                for (int ag = 1; ag < 4; ag++)
                {
                    SITE_SPECIFIC_NALS_Rec rec = new SITE_SPECIFIC_NALS_Rec();
                    result.add(rec);
                    rec.STATE_CODE = stateCode;
                    rec.SHRP_ID = stationID;
                    rec.VEH_CLASS = vc;
                    rec.AXLE_GROUP = ag;
                    // Axle group numbers 1 to 3 map to group blocks 0 to 2.
                    AxleGroupBlockData agBlock = tff.getAxleLoadDistributionFactors().getGroup(ag - 1);
                    double[] data = agBlock.sumClassForYear(vc);
                    // A total of 0 leaves every percentage at its initial 0.0, so no division by
                    // zero happens.
                    double sum = sum(data);
                    if (sum > 0)
                    {
                        for (int inc = 0; inc < data.length; inc++)
                        {
                            // For example, counts 1 and 3 with a total of 4 give 25.0 and 75.0;
                            // data must have at most 39 entries, the size of MEPDG_LG.
                            rec.MEPDG_LG[inc] = data[inc] / sum * 100.0;
                        }
                    }
                }
            }
            return result;
        }

        public class SITE_SPECIFIC_NALS_Rec extends Plug_Traffic_Data_Rec
        {
            public int AXLE_GROUP;
            /**
             * Fixed at 39 entries, one per MEPDG_LG column; entries that are never set stay 0.0.
             */
            public final double[] MEPDG_LG = new double[39];
        }
    }
}
