/*
 * Base for the elements of the HTML model, holding id, class, title and role, while subclasses
 * supply style and script actions. The nested no-actions subclass is the common base for elements
 * with no script: it returns null for actions and reports none without calling getActions.
 */
package com.wellalin.htmlutils;

public abstract class HTMLObject {

    public String getId() {
        return id;
    }

    public void setId(String value) {
        id = value;
    }

    public String getStyleClass() {
        return styleClass;
    }
    
    public boolean hasStyleClass()
    {
        return styleClass!=null;
    }

    public void setStyleClass(String value) {
        styleClass = value;
    }

    /**
     * Joins with one space, e.g. class "a" plus "b" gives "a b"; a null value leaves the class
     * unchanged.
     */
    public void appendStyleClass(String value) {
        if(value==null)
            return;
        if(styleClass!=null)
            setStyleClass(styleClass+" "+value);
        else setStyleClass(value);
    }

    /**
     * Returns null here, so hasStyle is false unless a subclass overrides getStyle.
     */
    public Object getStyle() {
        return null;
    }

    public boolean hasStyle() {
        return getStyle()!=null;
    }

    public void setTitle(String value) {
        title = value;
    }

    public String getTitle() {
        return title;
    }

    public void setRole(String value) {
        role = value;
    }

    public String getRole() {
        return role;
    }

    public abstract ScriptActions getActions();

    public boolean hasActions() {
        return getActions() != null;
    }

    /**
     * Copies title, class and id into the target; role is not copied.
     */
    public void copyTo(HTMLObject result) {
        result.title = title;
        result.styleClass = styleClass;
        result.id = id;
    }

    private String title;
    private String role;
    private String id;
    private String styleClass = null;

    public static class HTMLObjectNoActions extends HTMLObject {

        @Override
        public ScriptActions getActions() {
            return null;
        }

        @Override
        public boolean hasActions()
        {
            return false;
        }

    }


}
