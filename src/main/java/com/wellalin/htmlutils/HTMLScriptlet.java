/*
 * Collects the parts of a script element: variables with initial values, functions with a
 * parameter list and body lines, and free-standing code, plus the type and src attributes. All of
 * these are held in public lists and fields that callers fill through the add methods or set
 * directly, and nothing in this class writes output.
 */
package com.wellalin.htmlutils;

import java.util.ArrayList;
import java.util.List;

public class HTMLScriptlet extends HTMLObject.HTMLObjectNoActions {

    public class HTMLScriptletVariable {

        public String name;
        public String initTo;

    }

    public class HTMLScriptletFunction {

        public void addCode(String line) {
            body.add(line);
        }

        public void addComment(String line) {
            // A comment is stored as a body line that begins with a space and a double slash, in
            // order among the code lines.
            body.add(" // " + line);
        }

        /**
         * Only a null parameter list counts as none; an empty string still counts as having
         * parameters.
         */
        public boolean hasParams() {
            return functionParams != null;
        }

        public String comment;
        public String functionName;
        public String functionParams;
        public final List<String> body = new ArrayList<String>();

        public String getFunctionParams() {
            return functionParams;
        }

    }

    public void addCode(String value) {
        otherCode.add(value);
    }
    
    public void addVariable(String name, String initTo)
    {
        HTMLScriptletVariable v = new HTMLScriptletVariable();
        v.name = name;
        v.initTo = initTo;
        variables.add(v);
    }

    public HTMLScriptletFunction addFunction(String name, String paramList) {
        HTMLScriptletFunction result = new HTMLScriptletFunction();
        result.functionName = name;
        result.functionParams = paramList;
        functions.add(result);
        return result;
    }

    public final List<HTMLScriptletVariable> variables = new ArrayList<HTMLScriptletVariable>();
    public final List<HTMLScriptletFunction> functions = new ArrayList<HTMLScriptletFunction>();
    public final List<String> otherCode = new ArrayList<String>();

    /**
     * The type defaults to text/javascript, and src stays null unless a caller sets it.
     */
    public String type = "text/javascript";
    public String src = null;

}
