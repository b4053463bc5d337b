/*
 * A price quote for a count project, keyed by the inherited uniqueID, with the quoter stored in
 * the inherited ownerID.
 */
package solvedex.domod;

public class CountQuote extends GCObject {

    private static final long serialVersionUID = 1L;

    public CountQuote() {}
    public CountQuote(long key) { this.uniqueID = key; }

    public long getQuoteID() { return this.uniqueID; }
    public void setQuoteID(long value) { this.uniqueID = value; }

    public long getQuoterID() { return this.ownerID; }
    public void setQuoterID(long value) { this.ownerID = value; }


    public int amount;
    public boolean accepted;

    /** Project for this quote */
    public long projectID;

    /**
     * Prints only the ID and amount, so ID 7 with amount 500 gives "7 = 500".
     */
    @Override public String toString() {
        return this.uniqueID + " = " + this.amount;
    }
}
