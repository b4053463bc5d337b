package solvedex.relayapi;

/**
 * A reference ID attached to a delivery.
 * Considered a high level name, for example usage on a folder.
 */
public class DeliveryRefID implements Comparable<DeliveryRefID> {

    private String _value;
    /** Optional description. */
    public String description;
    /** Optional project ID. */
    public long gcProjectID;

    /**
     * Slashes and spaces become underscores, so "a b/c" is stored as "a_b_c". Null clears the
     * value.
     */
    public void set(String value) {
        _value = null;
        if (value != null)
            _value = value.replace('/', '_').replace(' ', '_');
    }

    public boolean isSet() {
        return _value != null && _value.length() > 0; 
    }

    /** This is the main deliveryRefID, with slashes and spaces replaced by underscores. */
    public String toString() {
        return _value;
    }

    /** The value with each '-' replaced by '/', e.g. YYYY-MM-DD becomes YYYY/MM/DD. */
    public String asDatePaths() {
        // Throws if the value was never set.
        return _value.replace('-','/');
    }

    @Override
    public int compareTo(DeliveryRefID o) {
        // An unset value sorts as an empty string, so it comes before every set value.
        String o1 = _value != null ? _value : "";
        String o2 = o._value != null ? o._value : "";
        return o1.compareTo(o2);
    }


}
