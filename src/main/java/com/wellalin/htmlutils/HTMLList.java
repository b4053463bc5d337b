/*
 * Builds an HTML list around an inner object list whose tag is ol or ul depending on the ordered
 * flag. Each add method wraps its content in a new li element, appends it to that inner list and
 * returns the li so the caller can adjust it further.
 */
package com.wellalin.htmlutils;

public class HTMLList extends HTMLObject.HTMLObjectNoActions {

    public HTMLList()
    {
        setOrdered(false);
    }
    
    public HTMLList(boolean ordered)
    {
        setOrdered(ordered);
    }

    public boolean getOrdered()
    {
        return ordered;
    }
    
    public void setOrdered(boolean value)
    {
        ordered = value;
        // Setting the flag after items were added retags the existing container, so all items
        // switch list kind together.
        items.setTag(value?"ol":"ul");
    }
    
    public HTMLObjectList addItemText(String text)
    {
        return addItemList(text,null,null);
    }
    
    public HTMLObjectList addItemAnchor(HTMLAnchor a)
    {
        HTMLObjectList o = new HTMLObjectList("li");
        o.addHTML(a);
        items.addHTML(o);
        return o;
    }
    
    public HTMLObjectList addItemImage(HTMLImage a)
    {
        HTMLObjectList o = new HTMLObjectList("li");
        o.addHTML(a);
        items.addHTML(o);
        return o;
    }
    
    public HTMLObject addItemList(HTMLList list)
    {
        return addItemList(null, null, list);
    }

    public HTMLObjectList addItemList(String text, String label, HTMLList list)
    {
        HTMLObjectList o = new HTMLObjectList("li");
        // The label becomes the li title; a null label leaves the title null.
        o.setTitle(label);
        if(text!=null)
            o.addText(text);
        if(list!=null)
            o.addHTML(list);
        items.addHTML(o);
        return o;
    }
    
    public HTMLObjectList getItems()
    {
        return items;
    }

    private HTMLObjectList items = new HTMLObjectList();
    private boolean ordered = false;
}
