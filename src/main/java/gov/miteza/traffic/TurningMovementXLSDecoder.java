/*
 * Decodes 4-leg turning-movement count workbooks into a cover of summary values and, optionally,
 * per-leg counts by hour, interval and vehicle class. Every entry point goes through decode.
 * loadFile and doProduceTM also read the body, while decodeHeader reads only the first sheet and
 * backs canInterpret, getTabularMetaData and createStation. A variant chosen from the first sheet
 * reads the summary and supplies the sheet for each approach leg, which loadLeg walks in fixed row
 * blocks. The station ID is the file name's text before its first dash, and toStation looks up the
 * county by that ID's first three characters.
 */
package gov.miteza.traffic;

import com.wellalin.traffic.common.AnnualPublicationAccuracy;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.processor.ExcelTrafficFileDecoder;
import com.wellalin.traffic.processor.TurningMovementData;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedValueKeys;
import com.wellalin.traffic.thirdparty.ms.Spreadsheet;
import com.wellalin.traffic.thirdparty.ms.WorkSheet;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.selvovan.CountyDistrictRegionalHierarchy;

/**
 * Parses an xls file for purposes of extracting the Turning Movements
 *
 * Supports the 4-leg version of the turning movement.
 *
 */
public class TurningMovementXLSDecoder extends ExcelTrafficFileDecoder
{
    /**
     * Describes one intersection leg: a compass direction plus the description text that loadLeg
     * matches departure labels against.
     */
    public static class TM_ROUTE
    {
        public Compass direction;
        @Override
        public String toString()
        {
            return this.direction + " " + this.description;
        }
        public String  description;
        public int     id = -1;
    }

    public static class TurningMovementExcelCover implements SpreadsheetHeader
    {
        /**
         * loadLeg reads vehicle class k from column firstClassColumn + k, for k from 1 to 16.
         */
        public int       firstClassColumn;
        public String    COUNTY;
        public String    LOCATION;
        public String    DATE;
        public boolean   HAS_DIRECTIONS           = true;
        public String    DAY_OF_WEEK;
        public String    PERIOD_OF_COUNT;
        public int       TOTAL_HOURS_COUNTED;
        /**
         * Minutes per data row. loadLeg reads 60 / interval rows per hour, rounded up, so the
         * value must be positive.
         */
        public int       TIME_INTERVAL_MINUTES;
        /** get Date as a long */
        @Override
        public long getDate()
        {
            try
            {
                // Eight characters means the two-digit-year form with backslash separators; any
                // other text is tried as day, short month name and four-digit year.
                if (this.DATE.length() == 8)
                {
                    // format: MM\dd\yy
                    return TimeUtils.simpleDateFormat("MM\\dd\\yy").parse(this.DATE)
                            .getTime();
                }
                else
                {
                    return TimeUtils.simpleDateFormat("d-MMM-yyyy").parse(this.DATE)
                            .getTime();
                }
            }
            catch (Exception e)
            {
                // Runs when neither pattern parses, including a null DATE. The text is read as a
                // day count, truncating any fraction, from the TimeUtils.newCalendar(1900, 0, 1)
                // base minus two days, so a value of 3 lands one day after that base.
                try
                {
                    // spreadsheet serial day number
                    int days = (int) Double.parseDouble(this.DATE);
                    GregorianCalendar gc = TimeUtils.newCalendar(1900, 0, 1);
                    gc.add(Calendar.DAY_OF_MONTH, days - 2);
                    return gc.getTimeInMillis();
                }
                catch (Exception e1)
                {
                    // 0 marks an unreadable date, and canInterpret rejects such headers.
                    return 0;
                }
            }
        }

        /**
         * Four fixed slots, one per leg; toStation and decode assume the first numberOfRoutes
         * entries are non-null.
         */
        public TM_ROUTE ROUTES[] = new TM_ROUTE[4];

        /** get index of ROUTES for given leg (approach direction) */
        public int getIndexOfLeg(Compass dir)
        {
            // Returns the first slot whose direction equals dir, skipping empty slots, or -1 when
            // no leg matches.
            for (int i = 0; i < ROUTES.length; i++)
            {
                if (ROUTES[i] != null)
                {
                    if (ROUTES[i].direction == dir)
                    {
                        return i;
                    }
                }
            }
            return -1;
        }

        public TM_ROUTE getLegFromDesc(String desc)
        {
            // Matching is exact and case-sensitive, so stray spaces in sheet text make the lookup
            // return null.
            for (int idx = 0; idx < ROUTES.length; idx++)
            {
                TM_ROUTE route = ROUTES[idx];
                if (route != null)
                {
                    if (route.description.equals(desc))
                    {
                        return route;
                    }
                }
            }
            return null;
        }

        public int       numberOfRoutes           = 0;
        public double    _24_HR_ATR_COUNT;
        public double    _9_HR_ATR_COUNT;
        public double    MAN_ATR_FACTOR;
        public double    ATR_FACTOR;
        public double    MONTHLY_FACTOR;
        public double    DAILY_FACTOR;
        public double    EXPANSION_FACTOR;
        public String    STATION_ID;
        public double    LATITUDE;
        public double    LONGITUDE;
        public String    FILE_NAME;

        public double getAADT()
        {
            // Estimates annual traffic as EXPANSION_FACTOR times the 9-hour count; for example,
            // 1.8 × 5000 = 9000.
            return this.EXPANSION_FACTOR * this._9_HR_ATR_COUNT;
        }

        @Override
        public String getStationID()
        {
            // Depends on FILE_NAME, which decode sets only when the workbook was opened from a raw
            // file.
            return getStationIDFromFilename(this.FILE_NAME);
        }

        @Override
        public boolean isMetricOrUSC()
        {
            return false;
        }

        /** Convert this cover to a station */
        public TrafficMonitoringStation toStation()
        {
            // Creates one logging position per route and copies each route's description into it,
            // plus the direction when one is set. The county lookup needs at least three
            // characters before the dash in the file name.
            TrafficMonitoringStation station = new TrafficMonitoringStation(
                    this.numberOfRoutes);
            station.setClientID(this.getStationID());
            station.setDataStorageType(TrafficMonitoringStation.DataStorageType.vehicletallies);
            station.setVehicleClassifier("fhwaschemef");
            station.setMethodOfTrafficVolumeClassCounting(1, true); // volume & class
            station.setDescription(this.LOCATION);
            station.setLatLng(this.LATITUDE, this.LONGITUDE);
            CountyDistrictRegionalHierarchy.RegionalHierarchyCounty county = MITEZARegionalHierarchy.instance
                    .getCountyBy3DigitCode(this.getStationID().substring(0, 3));
            station.setDefaultPrimaryRegion(county.getName());
            for (int r = 0; r < this.numberOfRoutes; r++)
            {
                LoggingPosition lp = station.getPosition(r);
                if (this.ROUTES[r].direction != null)
                {
                    lp.setDirection(this.ROUTES[r].direction);
                }
                lp.setDescription(this.ROUTES[r].description);
            }
            return station;
        }
    }

    public static class TurningMovementExcelFile
    {
        /**
         * Final and created up front, so decode can read the summary into it before any body data
         * exists.
         */
        public final TurningMovementExcelCover cover = new TurningMovementExcelCover();
        public TurningMovementData data;

        /** init the body with TM data */
        private void initBody()
        {
            // must be called after the header is read
            this.data = new TurningMovementData(
                    this.cover.getDate(), //
                    19,
                    this.cover.TIME_INTERVAL_MINUTES);
        }

        public int getVehClassRawCount(int vehClass)
        {
            return 0;
        }

        public double getAADTT()
        {
            return 0;
        }

        /** convert to PublishedAnnualRecs */
        public PublishedAnnualRecord toAnnualRecs() throws Exception
        {
            // Every value is written for lane -1 with Fair accuracy, and the record's year comes
            // from the cover date.
            GregorianCalendar gc = TimeUtils.newCalendar(this.cover.getDate());
            PublishedAnnualRecord result = new PublishedAnnualRecord(
                    this.cover.getStationID(), gc.get(Calendar.YEAR));
            result.addLaneRecord(-1, "aadt", this.cover.getAADT(),
                    AnnualPublicationAccuracy.Fair.getIndex());
            result.addLaneRecord(-1, "aadtt", this.getAADTT(),
                    AnnualPublicationAccuracy.Fair.getIndex());
            // Publishes classes 1 to 13, each scaled by the same expansion factor as AADT.
            for (int vehClass = 1; vehClass < 14; vehClass++)
            {
                int count = this.getVehClassRawCount(vehClass);
                result.addLaneRecord(-1, PublishedValueKeys.PUB_VOLCLASS(vehClass),
                        this.cover.EXPANSION_FACTOR * count,
                        AnnualPublicationAccuracy.Fair.getIndex());
            }
            return result;
        }
    }

    public TurningMovementXLSDecoder()
    {
        // Fills the shared info record with this decoder's key, description, vendor and
        // spreadsheet format.
        this.getInfo().key = "wvdottmxls";
        this.getInfo().description = "WV DOT Turning Movement";
        this.getInfo().setVendor(EquipmentVendor.MITEZA);
        this.getInfo().device = "N/A";
        this.getInfo().setFormatAsSpreadsheet();
        this.getInfo().setChannel(1, 4);
        this.getInfo().dataTypes.setClassVolumeStandardProperties();
        this.getInfo().canExtractTabularMetaData = true;
    }

    @Override
    public String getStationId(File file) throws Exception
    {
        // Applies the same dash rule as the cover, so names with no dash after the first character
        // give null.
        return getStationIDFromFilename(file.getName());
    }

    /** load file from disk */
    public TurningMovementExcelFile loadFile(File rawFile) throws Exception
    {
        // Reads the body too; the finally block closes the workbook whether decoding succeeds or
        // throws.
        Spreadsheet wb = Spreadsheet.create(rawFile, true);
        try
        {
            return this.decode(wb, true);
        }
        finally
        {
            wb.close();
        }
    }

    @Override
    public TurningMovementData doProduceTM(Spreadsheet wb) throws Exception
    {
        TurningMovementExcelFile file = this.decode(wb, true);
        return file.data;
    }

    @Override
    public String[] getTabularMetaDataHeader()
    {
        return new String[] { "Station ID", "County", "Date" };
    }

    public boolean canInterpret(byte[] data)
    {
        // Any failure, including bytes that are not a workbook or a failed cast, yields false.
        // Only a header with a county and a readable date is accepted.
        try
        {
            Spreadsheet ss = Spreadsheet.create(data);
            TurningMovementExcelCover header = (TurningMovementExcelCover) this
                    .decodeHeader(ss);
            return (header.COUNTY != null) && (header.getDate() > 0);
        }
        catch (Exception ex)
        {
            // do nothing, return false below
        }
        return false;
    }

    @Override
    public MetaDataFieldList getTabularMetaData(Spreadsheet ss) throws Exception
    {
        TurningMovementExcelCover header = (TurningMovementExcelCover) this
                .decodeHeader(ss);
        // County and the raw date text go into fields 1 and 2, following the column order of
        // getTabularMetaDataHeader after the station ID.
        MetaDataFieldList result = new MetaDataFieldList(header.getStationID(), -1, 2);
        int idx = 1;
        result.setField(idx++, header.COUNTY);
        result.setField(idx++, header.DATE);
        return result;
    }

    @Override
    public SpreadsheetHeader decodeHeader(Spreadsheet wb) throws Exception
    {
        // Decodes the header only, so the leg sheets are never opened.
        return this.decode(wb, false).cover;
    }

    private TurningMovementExcelFile decode(Spreadsheet wb, boolean readBody)
            throws Exception
    {
        TurningMovementExcelFile result = new TurningMovementExcelFile();
        // The station ID is taken from the workbook's file name, as getStationId(File) does.
        if (wb.rawFile != null)
        {
            result.cover.FILE_NAME = wb.rawFile.getName();
        }
        // The variant is chosen from the first sheet's content and then reads that sheet into the
        // cover; the same variant later maps each approach code to its leg sheet.
        TurningMovementXLSVariantEnum V = TurningMovementXLSVariantEnum
                .compute(wb.getSheet(0));
        V.readSummarySheet(wb.getSheet(0), result.cover);

        if (readBody)
        {
            result.initBody();
            // iterate through directions
            for (int idx = 0; idx < result.cover.numberOfRoutes; idx++)
            {
                // Each route's direction must be set here, because its code selects both the leg
                // sheet and the approach under which counts are stored.
                int approachDirection = result.cover.ROUTES[idx].direction.code();
                this.loadLeg(result.cover, approachDirection,
                        V.getSheet(wb, result.cover, approachDirection), result.data);
            }
        }
        return result;
    }

    /** load turning movements for given leg (approach direction) */
    private void loadLeg(TurningMovementExcelCover cover, int legApproach,
            WorkSheet sheet, TurningMovementData data)
    {
        // A leg whose sheet the variant cannot supply is skipped, leaving no movements recorded
        // for that approach.
        if (sheet == null)
        {
            return;
        }
        // note Turning movements are recorded where vehicles depart from an intersection,
        // rather than record movements at each approach. A low number of recorded
        // movements at an approach would most likely indicate that vehicles turned prior
        // to the intersection
        int row = 1;
        // for each destination approach other than the source approach
        for (int toDirIdx = 0; toDirIdx < (cover.numberOfRoutes - 1); toDirIdx++)
        {
            // get departure direction
            String toRouteDesc = sheet.asString(7, row + 3);
            // if the column contents were empty, then check more to the right
            if (toRouteDesc.equals(""))
            {
                toRouteDesc = sheet.asString(8, row + 3);
            }
            // Each departure label must match a route description exactly, or toRoute is null.
            TM_ROUTE toRoute = cover.getLegFromDesc(toRouteDesc);
            Compass legDepart = toRoute.direction;
            // A departure labelled with the approach leg's own direction is recorded as the
            // opposite direction instead.
            if (legDepart.code() == legApproach)
            {
                legDepart = legDepart.getOppositeDirectionCompass();
            }
            // the first data row of each departure group is on row+6
            row += 6;
            // iterate through all rows for this departure
            for (int hr = 6; hr < 18; hr++)
            {
                // Each departure block covers 12 hours, from 6 to 17, with 60 / interval rows per
                // hour, giving 48 rows at 15 minutes. With row starting at 1, the first label is
                // on row 4, its data fills rows 7 to 54, and the next label falls on row 58.
                for (int min = 0; min < 60; min += cover.TIME_INTERVAL_MINUTES)
                {
                    // process the rows of data
                    for (int vehClassIndex = 1; vehClassIndex <= 16; vehClassIndex++)
                    {
                        int col = cover.firstClassColumn + vehClassIndex;
                        int count = sheet.asInteger(col, row);
                        // Zero and negative counts are skipped, so only positive counts reach
                        // addTurningMovement and addCount.
                        if (count > 0)
                        {
                            data //
                            .addTurningMovement(legApproach, legDepart.code()) //
                                    .addCount(hr, min, vehClassIndex, count);
                        }
                    }
                    // Advances one row per interval even when every class is empty, which keeps
                    // the fixed block layout aligned.
                    row++;
                }
            }
        }
    }

    @Override
    public TrafficMonitoringStation createStation(Spreadsheet ss) throws Exception
    {
        // Reads only the header, since the station is built from summary values alone.
        TurningMovementExcelCover f = (TurningMovementExcelCover) this.decodeHeader(ss);
        return f.toStation();
    }

    /**
     * Use dash ('-') character in Turning Movement filename to extract stationID.
     */
    protected static String getStationIDFromFilename(final String fileName)
    {
        // Takes the text before the first dash, so "023-1234.xls" gives "023"; returns null when
        // there is no dash or the name starts with one.
        int pos = fileName.indexOf('-');
        if (pos > 0)
        {
            return fileName.substring(0, pos);
        }
        return null;
    }

}
