/*
 * A tag ID with the time it was set and a free-text note that can be read as an integer.
 */
package solvedex.domod;

import sytator.domod.TimedInterface;

public class TagValue implements TimedInterface {

    public TagValue(int tagID_GreaterThanZero) {
        ID = tagID_GreaterThanZero;
    }

    final public int ID;
    public long time;
    @Override
    public long getTime()  {
        return time;
    }
    public String note;

    /**
     * Gives defaultValue when note is null or not an integer, e.g. "12" gives 12 but "12a" the
     * default.
     */
    public int getNoteAsInteger(int defaultValue) {
        try {
            return Integer.parseInt(note);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

}
