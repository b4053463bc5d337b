/*
 * For each station passed through this filter, picks a random survey cycle and writes one CSV
 * line: station id, "proc_scycle_" plus the data type, and the encoded cycle code. The writer
 * opens in the constructor and stays open across doFilter calls until doClose closes it. Progress
 * is reported with a running total every 1000 stations.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurveyCycle;
import com.wellalin.traffic.filters.VehicleFilter;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Random;

//writes a random survey cycle code for each station to a file
class _Mong extends VehicleFilter {
    private SetStationProperty ssp = new SetStationProperty();
    private Random random = new Random();
    private User user;
    private int totalCompleted = 0;
    private int count = 0;
    private int cyclePeriod;
            private WimnetProgressMeter         meter;
    private String propName = null;
    PrintWriter pw;

    /**
     * Creating the instance opens and truncates the file, so a FileWriter failure surfaces as a
     * constructor exception.
     */
    public _Mong(File file, int cyclePeriod, String dataType, User user, WimnetProgressMeter meter) throws Exception {
        FileWriter f = new FileWriter(file);
        pw = new PrintWriter(f);
        this.user = user;
        this.meter = meter;
        this.cyclePeriod = cyclePeriod;
        this.propName = "proc_scycle_" + dataType;
    }

    @Override
    public boolean doFilterOther(Object obj) throws Exception {
        return doFilter((TrafficMonitoringStation) obj);
    };

    protected boolean doFilter(TrafficMonitoringStation station) throws Exception {
        TrafficSurveyCycle cycle = new TrafficSurveyCycle();
        // The first value falls in 1..cyclePeriod and the second in 1..12. With cyclePeriod 3, for
        // example, the first is 1, 2 or 3. Random.nextInt throws when cyclePeriod is zero or
        // negative.
        cycle.encode(random.nextInt(cyclePeriod)+1, random.nextInt(12)+1, cyclePeriod);

        pw.println(station.getId() + "," + propName + "," + Integer.toString(cycle.getCycleCode()));
        // Flushing after every line keeps the file current even before doClose runs.
        pw.flush();
        totalCompleted++;
        count++;
        // count resets every 1000 stations while totalCompleted keeps growing, so the meter sees
        // 1000, 2000, and so on.
        if (count == 1000) {
            count = 0;
            meter.progress(totalCompleted);
        }
        return true;
    }

    @Override
    public void doClose() {
        pw.close();
    }
}
