package com.wellalin.traffic.sectioncomp.dbimpl;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;
import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.util.Collection;

/**
 * prepared statement for updating annual roadway database classes
 */
public abstract class UpdateAnnualSectionTable implements AutoCloseable {


    protected long batchID =0;
     protected PooledConnection conn;
    private PreparedStatement ps ;
     private String SQL;

     // segments_current, or segments_all tables
     protected final boolean currentOrAllYears;


    /**
     * make an insert/update for the annual data
     * @param current_or_all true for the current year table, false for the all years table
     */
   protected UpdateAnnualSectionTable(boolean current_or_all) {
       currentOrAllYears = current_or_all;

   }

    /**
     * initialize the connection with parameters
     * @param batID batch id
     * @param cn connection used to prepare the statement
     * @throws Exception
     */
   public final void init(long batID, PooledConnection cn) throws Exception {
            // The statement is prepared only after beforeInit runs, so subclasses may set up state
            // that getSQL reads; calling updateFromSections or insert before init leaves ps null.
            batchID = batID;
            conn = cn;
            beforeInit();
            SQL = getSQL();
            ps = conn.prepareStatement(SQL);
    }

    public final long getBatchID() {
       return batchID;
     }

    /**
      * do anything that should be done before preparing the statemnt
     * @throws Exception
     */
    protected void beforeInit() throws Exception {

    }

    /**
     * returns the current table name for the current year ( segments_current), or for previous years (segments_all)
     * @return current table name
     */
    protected final String getTableName() {
        // The flag set in the constructor picks the table once, so one instance never writes to
        // both tables.
        return currentOrAllYears ? "segments_current" : "segments_all";
    }

    /**
     * make the SQL string for the statement
     * @return SQL string
     */
    protected abstract String getSQL();

    /**
     * pass the data to the statement, to do an update or insert
     * @param segment segment with the data
     * @param ps statement
     * @return true if had valid data to upate
     * @throws Exception
     */
    protected abstract boolean setParams(SectionAnnualStats segment, PreparedStatement ps) throws Exception;


    /**
     * results class or updates
     */
    public static class UpdateFromSectionsResult  {
        public int successes;
        public int fails;
        public Exception typicalFail;

        /**
         * An empty input, or one where every row was skipped, has zero fails and so does not count
         * as all failed.
         */
        public boolean allFailed() {
            return fails > 0 && successes ==0;
        }
    }

     /**
	 * Update the database from an array of section records.
	 *
     * @param listOfSegments list of segment records with data for annual updates
	 */
    public final UpdateFromSectionsResult updateFromSections(Collection<SectionAnnualStats> listOfSegments, WimnetProgressMeter meter)
		throws Exception {
        UpdateFromSectionsResult successes_fails = new UpdateFromSectionsResult();

        int i = 0;
        meter.setProgressTarget(listOfSegments.size());
        meter.setAddProgressUpdatesToHistory(false);
		  // Segments with a null LRSID, or for which setParams returns false, are skipped without
		  // counting as a success or a fail.
		  for (SectionAnnualStats segment: listOfSegments ) {
              meter.progress(i++);
              if (segment.getLRSID() != null) {
                  if (setParams(segment, ps)) {
                      try {
                          ps.executeUpdate();
                          successes_fails.successes++;
                      } catch (Exception ex)   {

                               // A failed row does not stop the loop; typicalFail keeps only the
                               // last exception seen.
                               successes_fails.fails++;
                               successes_fails.typicalFail = ex;
                                meter.error(segment.getLRSID(), ex);
                      }

                  }  // params are valid

              } // segment has lrsids

		  }   // loop on segments
		    return successes_fails;
	  }  // updateFromSections


    /**
     * Unlike updateFromSections, an exception from executeUpdate propagates to the caller here
     * instead of being counted.
     */
    public boolean insert(SectionAnnualStats segment) throws Exception  {
        if (segment.getLRSID()  != null) {
            if ( setParams(segment, ps))  {
               ps.executeUpdate();
                return true;
            }
        }
         return false;
    }




    protected void doClose()  throws Exception  {

    }

    /**
     * close the database connection and cleanup
     *
     * @throws Exception
     */
    @Override
    public final void close() throws Exception {
            // Release errors are swallowed so that doClose still runs; only a doClose failure
            // reaches the caller, wrapped in an IOException.
            try {
                DataSourceManager.release(conn, ps,null);
            } catch (Exception ex)  {
                //ignore
            }
            try  {
               doClose();
            } catch (Exception ex ) {
                throw new IOException(ex);
            }
    }
}
