/*
 * Builds a StationList from a spreadsheet whose column layout the caller supplies. read turns a
 * comma-separated list of field names into one FieldAndValue per column, then hands a cell
 * iterator to ExcelDecoderUtils.readBook. readBook calls getTableData to learn the table bounds
 * and readCell for each cell. The iterator keeps the current row's cell text in the shared
 * FieldAndValue list and converts it to a station only when the next row begins, so read must call
 * ended after readBook to emit the final row.
 */
package com.wellalin.traffic.actions.importwizard;

import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.SiteReader;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.thirdparty.ms.ExcelDecoderUtils;
import com.ixnovia.io.StringTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;

/**
 * Reads station information from a User Defined File
*/
public class UserDefinedStationReader implements SiteReader {
    
    /**
     * Cell callback for readBook; read fills fields and sets startRow before reading, and stations
     * collects the result.
     */
    private class UDStationTableCellIterator extends ExcelDecoderUtils.SpreadSheetTableCellIterator {

        private final List<FieldAndValue> fields = new ArrayList<>();
        public int startRow;
        public final StationList stations = new StationList();
        
        @Override
        public void getTableData(int sheetNumber, String sheetName, ExcelDecoderUtils.SpreadSheetTableData result) {
            if (sheetNumber == 1) {
                // Column count equals the number of named fields, so readCell's column index stays
                // within the fields list.
                result.numberOfColumns = fields.size();
                result.startColumn = 0;
                result.startRow = this.startRow;
            }
        }

        @Override
        public void readCell(int row, int col, Cell cell) {
            // Column 0 of a new row means the previous row's values are complete, so they are
            // turned into a station before being overwritten.
            if (col == 0 && row > 0) {                
                stations.add(convertToStation());
            }
            FieldAndValue fav = fields.get(col);
            // Clearing first means a column mapped to no field never carries a value from an
            // earlier row into the station.
            fav.value = null;
            if (fav.stationField != null || fav.stationFieldExt != null) {
                fav.value = super.asString(cell);
            }            
        }
        
        /**
         * Emits the last row, which readCell never converts because no following row starts.
         */
        private void ended() {
            if (stations.size() > 0) {
                stations.add(convertToStation());
            }
        }

        private TrafficMonitoringStation convertToStation() {
            TrafficMonitoringStation result = new TrafficMonitoringStation(2);
            // Fields are applied in column order, so to_term reads whatever description an earlier
            // column has already set.
            for (FieldAndValue fav : fields) {
                fav.set(result);
            }
            return result;
        }
        
    }
    
    /**
     * Column names accepted in addition to StationFieldEnum; both write the station description
     * through its two-part setter.
     */
    public static enum StationFieldEnumExt {
        
        from_term {
            public void setValue(TrafficMonitoringStation station, String value) {
                station.setDescription(value, null);
            }            
        },
        
        to_term {
            public void setValue(TrafficMonitoringStation station, String value) {
                station.setDescription(station.getDescription(), value);
            }            
        };
        
        public void setValue(TrafficMonitoringStation station, String value) {}
        
    }
    
    public class FieldAndValue {
        
        public StationFieldEnum stationField;
        public StationFieldEnumExt stationFieldExt;
        public String value;
        
        /**
         * A null value, from an unmapped column or a cell whose text came back null, leaves the
         * station untouched; stationField wins if both are set.
         */
        public void set(TrafficMonitoringStation result) {
            if (value == null) {
                return;
            }
            if (stationField != null) {
                stationField.setValue(result, value);
            } else
            if (stationFieldExt != null) {
                stationFieldExt.setValue(result, value);
            }
        }
        
    }
    
    @Override
    public final String getId() {
        return "ud";
    }
    
    @Override
    public final int getMessageID() {
        return 1021;
    }

    @Override
    public final MimeInfo getMimetype() {
        return MimeInfo.MIME_XLS;
    }

    @Override
    public final String getExtension() {
        return getMimetype().getExtension();
    }

    @Override
    public StationList read(File file, String[] userParams) throws Exception {
    
        // userParams[1] is a 1-based header row; if it is missing or not a number the exception is
        // swallowed and 1 is kept, and "3" gives startRow 2.
        int headerRowID = 1;
        try {
            headerRowID = Integer.parseInt(userParams[1]);
        }
        catch (Exception ex) {

        }
        final UDStationTableCellIterator it = new UDStationTableCellIterator();        
        it.startRow = headerRowID - 1;
        toFields(userParams[0], it.fields);
        ExcelDecoderUtils.readBook(file, it);
        it.ended();
        return it.stations;    
    }
    
    private void toFields(final String line, final List<FieldAndValue> result) {
     
        // Every name yields an entry, even unknown ones, so list index matches column index; with
        // three names and a middle one matching neither enum, that middle column is read but
        // ignored. valueOf is case sensitive.
        final String [] fields = StringTool.split(line, ',');
        for (String f : fields) {
            final FieldAndValue fav = new FieldAndValue();
            try {
                fav.stationField = StationFieldEnum.valueOf(f);
            }
            catch (Exception ex) {
                try {
                    fav.stationFieldExt = StationFieldEnumExt.valueOf(f);
                }
                catch (Exception ex2) {}
            }
            result.add(fav);
        }
    }
    
}
