package gov.obnera.traffic;

import com.wellalin.traffic.common.Compass;

public class ShortTermAnnualStatsBiDirRec {
    public ShortTermAnnualStatsRec[] NS_EW = new ShortTermAnnualStatsRec[2];
    private ShortTermAnnualStatsRec lastRec;
    private final Compass compass;

    public ShortTermAnnualStatsBiDirRec(ShortTermAnnualStatsRec rec) {
        add(rec);
        // The compass comes from the first record's direction only, even after later records are
        // added; it is null when that record has no direction.
        compass = toCompass(rec);
    }

    public int traff_id() { return NS_EW[0].traff_id; }

    /**
     * Adds the two directions' values; both NS_EW slots must be filled or this throws.
     */
    public int getAADT(int index) { return NS_EW[0].VALUES[index] + NS_EW[1].VALUES[index]; }

    public ObneRaStationID getStationID() {
        String traffid = Integer.toString(traff_id());

        // The last 4 decimal digits of traff_id are the site code; the rest is the county, e.g.
        // 380112 gives site 112 and county 38.
        int sitecode = Integer.parseInt(traffid.substring(traffid.length()-4));
        ObneRaStationID stationID = new ObneRaStationID();

        stationID.set((traff_id()-sitecode)/10000, sitecode);

        return stationID;
    }

    public Compass getCompass() {
        return compass;
    }

    /**
     * Returns 2 when rec belongs to another traff_id and is not stored, 0 for the first record, 1
     * for each later one.
     */
    public int add(ShortTermAnnualStatsRec rec) {
        if (lastRec != null && !matchesTraffID(rec))
            return 2;

        final Compass c = toCompass(rec);

        // Codes 1 and 3 go in slot 0, 5 and 7 in slot 1; any other code is counted as added but
        // stored nowhere, as is a record without a direction.
        switch (c == null ? 0 : c.code()) {
            case 1:
                NS_EW[0] = rec;
                break;

            case 3:
                NS_EW[0] = rec;
                break;

            case 5:
                NS_EW[1] = rec;
                break;

            case 7:
                NS_EW[1] = rec;
                break;

            default:
                break;
        }

        if (lastRec == null) {
            lastRec = rec;
            return 0;
        }

        lastRec = rec;

        return 1;
    }

    /**
     * A direction left unset, e.g. from a blank cell, gives null.
     */
    private static Compass toCompass(ShortTermAnnualStatsRec rec) {
        return rec.DIR == 0 ? null : Compass.fromString(Character.toString(rec.DIR));
    }

    private boolean matchesTraffID(ShortTermAnnualStatsRec rec) {
        if (lastRec==null) return false;
        // A traff_id of 0 never matches, so such a record is rejected once a first record exists.
        if (rec.traff_id == 0) return false;
        if (lastRec.traff_id == rec.traff_id) return true;
        return false;
    }
}
