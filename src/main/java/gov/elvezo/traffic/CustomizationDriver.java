package gov.elvezo.traffic;

import com.wellalin.traffic.US_CustomizationDriver;

/**
 * Provides an entry point to the US customization package.
 */
public class CustomizationDriver extends US_CustomizationDriver {

    /**
     * Final so subclasses cannot report a different version; the value is fixed at 1 for this
     * package.
     */
    @Override
    public final int getVersion() {
        return 1;
    }

    /**
     * Returns the class name rather than an instance, so the hierarchy class needs a public
     * no-argument constructor.
     */
    @Override
    public String getRegionalHierarchy() {
        return OklahomaRegionalHierarchy.class.getName();
    }

}
