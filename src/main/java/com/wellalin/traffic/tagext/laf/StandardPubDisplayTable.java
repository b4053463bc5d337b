package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.publish.PublishedAnnualRecord;

/**
 * Interface of delegate methods used by StandardPubDisplay tables
 */
public interface StandardPubDisplayTable {

    /**
     * Reference columns are filled from the station a row maps to, not from the published record.
     */
    public int numberOfStationReferenceColumns(); //some columns use information only in the context of a Station, such as a location
    /**
     * Index runs from 0 to numberOfStationReferenceColumns() - 1; the user is passed in so headers
     * can depend on who views them.
     */
    public StationReferenceCol getStationReferenceColumn(int colNo, User user);
    public Object getStationReferenceValue(int colNo, UnitFormatter uf, TrafficMonitoringStation station); //the station the row is mapped to

    public int numberOfDataColumns();
    /**
     * Index runs from 0 to numberOfDataColumns() - 1, with the same index passed to
     * getDataFieldValue.
     */
    public String getDataFieldHeader(int col, User user);
    public String getDataFieldValue(PublishedAnnualRecord data, int col, User user, UnitFormatter uf);
    public HTMLAnchor getDrillLink(PublishedAnnualRecord station);

    /**
     * For Annual volumes, return the Annual Volume group the station is in based on its volume.
     */
    public int getVolumeGroup(PublishedAnnualRecord station) throws Exception;

    public StationFieldEnum getGroupByStationField();

    /**
     * sizeOfField is the field width for the column, and renderAsNumeric selects numeric display
     * instead of text display.
     */
    static class StationReferenceCol {
        public String header;
        public int sizeOfField;
        public boolean renderAsNumeric;
        public StationReferenceCol(String label, int fieldSize, boolean renderAsNumeric) {
            this.header = label;
            this.sizeOfField = fieldSize;
            this.renderAsNumeric = renderAsNumeric;
        }
    }

}
