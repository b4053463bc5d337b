/*
 * Holds one short-term count record with 24 hourly bins, each with four count fields; the
 * constructor fills every slot of the array with a bin tagged with its hour index.
 */
package gov.obnera.traffic;

public class ObneRaShortTermHourlyCountFormatRec extends ObneRaShortTermAbstractFormatRec {

    /** Creates a new instance of ObneRaShortTermHourlyCountFormatRec */
    public ObneRaShortTermHourlyCountFormatRec() {
        super();

        for (int h=0; h < H.length; h++)
            H[h] = new ObneRaShortTermHourlyCount15MinBin(h);
    }

    public class ObneRaShortTermHourlyCount15MinBin {

        private ObneRaShortTermHourlyCount15MinBin(int hr) {
            hour=hr;
        }

        public boolean hasRecord() { return H1 != -1; }
        public final int hour;
        public int H0A, H0B, H0C;
        /**
         * -1 marks an hour with no record, so getTotal returns 0 for it; otherwise it sums all
         * four fields.
         */
        public int H1 = -1;

        public int getTotal() {
            if (H1 > -1)
                return H0A + H0B + H0C + H1;
            else
                return 0;
        }

    }

    public ObneRaShortTermHourlyCount15MinBin[] H = new ObneRaShortTermHourlyCount15MinBin[24];
    public int MO0, DA0, HRS;

}
