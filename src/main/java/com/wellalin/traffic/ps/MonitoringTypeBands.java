/*
 * A system station code table of monitoring device types with four groups numbered 0 to 3. A
 * station's band is its traffic-volume counting method value, e.g. 3 selects "Permanent (ATR)".
 */
package com.wellalin.traffic.ps;

import com.wellalin.traffic.common.CodeTable;
import com.wellalin.traffic.common.TrafficMonitoringStation;

class MonitoringTypeBands extends SystemDefinedStationCodeTable
    {
    public MonitoringTypeBands()
        {
        super(CodeTable.CodeTableApplication.station, "Monitoring Device Type", "Method of monitoring this station");
        addGrp("Not monitored", 0, "black", 6, 80);
        addGrp("Human observation", 1, "blue", 7, 80);
        addGrp("Short term", 2, "#6d6d6d", 6, 80);
        addGrp("Permanent (ATR)", 3, "green", 8, 80);


        }

    @Override
    public int calculateBand(TrafficMonitoringStation station)
        {
        return station.getMethodOfTrafficVolumeCounting();
        }
    }
