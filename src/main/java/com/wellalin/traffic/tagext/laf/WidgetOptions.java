package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.common.MessageLabel;
import com.wellalin.traffic.tagext.LanguageLabel;

/**
 * Base options for widgets, providing a small number of default utilities
 * 
 */
public class WidgetOptions {

    /**
     * Reference to the User
     */
    public final User user;
    
    /**
     * Protected constructor
     * @param u 
     */
    protected WidgetOptions(User u) {
        user = u;
        // Units start from the user's settings; setUnits later replaces the formatter.
        uf = UnitFormatter.create(user);
    }
    
    
    /**
     * Set units
     * @param units 
     */
    public void setUnits(UnitFormatter.Units units) {
        // Builds a formatter from units alone, without the user, so other user-based settings are
        // not carried over.
        uf = UnitFormatter.create(null, units, null);
    }
    
    /**
     * Get I18N message
     * @param id
     * @return 
     */
    public String getMessage(int id) {
        return LanguageLabel.getMessage(id, user);
    }
    
    /**
     * Get message overload
     * @param ml
     * @return 
     */
    public String getMessage(MessageLabel ml) {
        // A null label gives null rather than a lookup.
        return ml!=null?LanguageLabel.getMessage(ml, user):null;
    }
    
    
    /**
     * Common options to provide
     */
    
    /**
     * UnitFormatter
     */
    public UnitFormatter uf;
    
    /**
     * CSS style class, might be null
     */
    public String styleClass;


    /**
     * Optional ID for the widget to be placed in DOM
     */
    public String domID = null;
}
