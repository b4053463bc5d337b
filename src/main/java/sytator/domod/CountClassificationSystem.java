/*
 * Holds a classification scheme as public descriptive fields plus a list of categories that only
 * grows. addCategory builds, fills and appends each category, and toString summarizes the scheme
 * as its description and its category count.
 */
package sytator.domod;

import java.util.ArrayList;
import java.util.Collection;

public class CountClassificationSystem 
    {
    public String domain;
    public String name;
    public String description;
    public String organization;
    public String scale;
    public String units;

    public int defaultValue;
    public final Collection<CountClassificationSystemCategory>  categories = new ArrayList<CountClassificationSystemCategory>();
    
    /**
     * Duplicate names are not checked. The new category's rule and color stay null, and the
     * returned object is the same one stored in categories, so callers can set those fields
     * afterwards.
     */
    public CountClassificationSystemCategory addCategory(String name, double value, String desc) 
        { CountClassificationSystemCategory cat = new CountClassificationSystemCategory();
          cat.name = name;
          cat.value = value;
          cat.description = desc;
          categories.add(cat);
          return cat;
        }

    @Override
    public String toString() 
        { return description + " [" + categories.size() + "]"; }
    
    public static class CountClassificationSystemCategory 
        {
        public double value;
        public String name;
        public String description;
        public String rule;
        public String color;
        }

    }
