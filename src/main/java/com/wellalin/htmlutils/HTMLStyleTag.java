/*
 * Holds the content of an HTML style element as an ordered list of CSSFragment entries. Each entry
 * has an id, a map of property names to values, and a list of CSS_Base objects. Entries are
 * created only through addItem and are read back by index or through the iterator.
 */
package com.wellalin.htmlutils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Creates a HTMLStyle tag.
 */
public class HTMLStyleTag
extends HTMLObject.HTMLObjectNoActions
{
    /**
     * Fragments are kept in creation order.
     */
    private ArrayList<CSSFragment> css = new ArrayList<>();

    public CSSFragment getStyleItem(int index) {
        return css.get(index);
    }

    public int size() { return css.size(); }
    
    /**
     * Appends a new fragment and returns it so that properties can be added to it afterwards.
     */
    public CSSFragment addItem(String id)
    {
        CSSFragment cssItem = new CSSFragment(id);
        css.add(cssItem);
        return cssItem;
    }
    
    @Override
    public boolean hasStyleClass()
    {
    	return false;
    }
    
    /**
     * A non-static inner class with a private constructor, so instances are created only by
     * addItem on this tag.
     */
    public class CSSFragment
    {
        private String id;
        
        private CSSFragment(String id)
        {
            this.id = id;
        }
        
        public String getId()
        {
            return id;
        }
        
        /**
         * A second call with the same name replaces the earlier value.
         */
        public void addProperty(String name, String value) 
        {
            props.put(name, value);
        }

        /**
         * Appends the px unit, e.g. ("width", 12) stores "12px".
         */
        public void addPixelProperty(String name, int value)
        {
            addProperty(name, value + "px");
        }
        
        /**
         * A HashMap, so properties() does not return entries in the order they were added.
         */
        private final HashMap<String, String> props = new HashMap<String,String>();
        
        public Iterator<Map.Entry<String,String>> properties()
        {
            return props.entrySet().iterator();
        }
        
        private final ArrayList<CSS_Base> obj = new ArrayList<>();
        
        public Iterator<CSS_Base> objects() { return obj.iterator(); }
        
        public void add(CSS_Base css) { obj.add(css); }
    }
    
    public Iterator<CSSFragment> iterator()
    {
        return css.iterator();
    }
    
}
