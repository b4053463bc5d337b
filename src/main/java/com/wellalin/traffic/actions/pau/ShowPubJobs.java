/*
 * Implements the showpubjobs console command, which prints a table of publication jobs from the
 * publication store, optionally filtered by year and by the user who launched them. For each job
 * that passes canShow, a second store call fetches a per-job count. The job time is formatted with
 * a date format built for the calling user. The number of rows printed is returned as the result
 * text.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.PublicationJob;
import com.wellalin.traffic.common.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Iterator;

/**
 * Shows all previous annual publication jobs
 * 
 *
 */
public class ShowPubJobs extends WellalinSystemCommand {

    public ShowPubJobs() {
        super();
    }

    public void initInfo(WellalinSystemCommandInfo result) {
        result.command = "showpubjobs";
        result.summaryInfo = "Shows the annual publication jobs";
        result.contextInfo = "Use this to review all the jobs run";
        result.returnValue = null;
        result.shouldLog = false;
        result.isLongRunning = false;
        result.printResultOnCompletion = CompletionPrintOperation.printnothing;        
    }

    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(this.getCommand(), "year,user");
        out.printHelpParameter("year", ParamRequiredStatus.depends, "The year of publication");
        out.printHelpParameter("user", ParamRequiredStatus.depends, "The user that launched the job");
        out.printExample(this.getCommand() + " 2011", "Shows all publication jobs in 2011", null);
        out.printExample(this.getCommand() + " , ,fsmith", "Displays all publication jobs launched by user 'fsmith'", null);
    }

    protected String doPerform(PAUCommandStructure cs, ScriptExecutionEnvironment env, MonitorDisplay out,
            WimnetProgressMeter progressMeter) throws Exception {

        // -1 and null act as no filter, for the year and the user respectively.
        int year = cs.getParam( 0, -1 );
        String userName = cs.getParam(1, null);

        int countResults = 0;
        SimpleDateFormat sdf = TimeUtils.simpleDateFormat( env.getUser() );
        
        out.printHeaderRow( new String[] { 
                            "Job Key",
                            "Date",
                            "User",
                            "Param",
                            "Job Type",
                            "Count"                                               
                            });
        // The finally block closes the table even when loading or counting jobs throws, so the
        // header row printed above always gets its closing.
        try {
            Iterator<PublicationJob> jobs = super.getService().getPs().getPsPublications().getPublicationJobs().iterator();                
            while (jobs.hasNext()) {
                PublicationJob job = jobs.next();                        
                if (canShow(job, year, userName)) {
                    // This count query runs once per displayed job, after the filter, so jobs that
                    // are filtered out cost no extra lookup.
                    int count = super.getService().getPs().getPsPublications().countStatByJob(job.key);
                    out.printBodyRow( new Object[] { 
                            job.key,
                            sdf.format(job.time),
                            job.publisher,
                            job.getParameter(),
                            job.operationType,
                            count           
                    });
                    countResults++;
                }
            }
        } finally {
            out.printCloseTable();
        }

        return Integer.toString(countResults);
    }

    /**
     * The year test applies only for years above 0 and compares against the year of the job time.
     * The user test compares against the publisher ignoring case, so Admin matches admin.
     */
    private boolean canShow( PublicationJob job, int year, String user ) {
        if ( year > 0 && TimeUtils.getYear(job.time) != year )
                return false;
        if ( user != null && !job.publisher.equalsIgnoreCase(user))
                return false;
        return true;
    }
}
