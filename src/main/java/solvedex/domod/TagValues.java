/*
 * Set of TagValue objects keyed by tag ID, so each ID appears at most once; iteration and text
 * output follow hash-map order, not insertion order.
 */
package solvedex.domod;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TagValues implements Iterable<TagValue> {

    private final Map<Integer,TagValue> values = new HashMap<>();

    public int size() { return values.size(); }

    public TagValue get(int ID) { return values.get(ID); }

    public void clear()
    {
        values.clear();
    }

    /**
     * Replaces the whole current content; if the input repeats an ID, the later entry wins.
     */
    public void addAll(Iterable<TagValue> v) {
        clear();
        for(TagValue tv:v) {
            values.put(tv.ID,tv);
        }

    }

    /**
     * Returns the existing entry unchanged when the ID is present, so time is used only for a new
     * entry.
     */
    public TagValue add( int ID, long time){
        Integer id =  ID;

        TagValue result = values.get(id);
        if (result != null) return result;
        result = new TagValue(id);
        result.time = time;
        values.put(id,result);
        return result;
    }

    public void remove(int ID) {
        values.remove(ID);
    }

    public boolean contains(Integer id) {
        return values.containsKey(id);
    }

    @Override
    public Iterator<TagValue> iterator() {
        return values.values().iterator();
    }

    /**
     * Joins IDs with c, e.g. IDs 4 and 9 give "4.9" or "9.4"; an empty set gives an empty string.
     */
    public String toString(char c)
    {
        StringBuilder result = new StringBuilder();
        for (TagValue i : this)
        {
            if (result.length()>0) result.append(c);
            result.append(i.ID);
        }
        return result.toString();
    }

    public String toString() { return toString('.'); }
}
