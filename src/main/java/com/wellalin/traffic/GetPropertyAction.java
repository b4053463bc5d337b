package com.wellalin.traffic;

import java.security.PrivilegedAction;

/**
 * <p>
 * A convenience class for retrieving the
 * vales of system properties in a
 * <code>doPrivileged</code> block.
 */
class GetPropertyAction implements PrivilegedAction<Object> {
    /**
     * Meant to be passed to AccessController.doPrivileged. run returns null when the property is
     * unset.
     */
    private String theProp;
    /**
     * Constructor takes the name of the
     * system property whose value you
     * wish to retrieve.
     */
    public GetPropertyAction(String theProp) {
        this.theProp = theProp;
    }
    
    /**
     * Returns the system property value.
     */
    public Object run() {
        return System.getProperty(theProp);
    }
}
