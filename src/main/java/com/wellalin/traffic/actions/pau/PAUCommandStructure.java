package com.wellalin.traffic.actions.pau;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/** Represents the command line for each line of a PAU script */

public final class PAUCommandStructure {

	/** prefix word that is stripped from the start of a line */
    public static final String REMOTE_WORD = "remote";

    // The special character signifying whitespace in the parameter list.
    // This is required because the command line is tokenised by white space
    
	public static final char SPACE_CHAR = '^';
    
    // used to denote variable names. For example %mything% will be replaced
    // with the value of the variable 'mything' from the script execution environment.
    
	public static final char VAR_CHAR = '%';

	/** this is checked for when parsing a PAU script - any lines beginning with # are ignored */
	public static final char COMMENT_CHAR = '#';
     
	/** the delimiter between parameters in the command line */
	public static final String DELIM_CHAR = ",";
    
	/** separates multiple key=value pairs within a single parameter */
	public static final String MULTI_PARAM_CHAR = ";";

	/** these tags are used when converting the paramstring - they're used for replacing 
     *  any instances of the printable tags with their 'real' form - ie, -COMMA- with a comma */
	public static enum MASK {
		/**
		 * Order matters because replaceAll applies the masks in declaration order.
		 */
		COMMA   ("-COMMA-",",", false),
		/**
		 * BREAK yields a backslash followed by n, not a newline character.
		 */
		BREAK   ("-BREAK-","\\n", true),
		AMP     ("-AMP-","&", false);
		
		private String tag;
		private String replacement;
        private boolean addBackslash;
        
        MASK(String tg,String rpmt, boolean isJS) {
        	tag = tg;
        	replacement = rpmt;
            addBackslash = isJS;
        }
        
		public String getTag() {
			return(tag);
		}
		
        /**
         * The considerJS argument does not change the result; the replacement text is always
         * returned.
         */
        public String getText(boolean considerJS) {
        	return(replacement);
        }
        
        public String replace(String line) {
        	return line.replace(tag,replacement);
        }
        
        public static String replaceAll(String line) {
            if (line == null) return(null);
        	for (MASK msk : MASK.values())
        		line = msk.replace(line);
        	return(line);
        }

	}
	
    private String paramStr = "";
    /** a String array of parameters by splitting up paramStr into
     * a String array, where the elements are obtained by looking for a comma
     * delimiter - except where the comma has been converted into -COMMA-
     * ie. any elements between -COMMA- characters is one paramter, not multiple ones */
	private String[] params = new String[0];

	private boolean isComment = false;

	/**
	 * A null, blank or comment line leaves isValid false and cmd null; comment lines also set
	 * isComment.
	 */
	public PAUCommandStructure(String line) {
		if (line == null) return;
        
		line = line.trim();
        if (line.length() == 0) return;
        
        // a line beginning with a hash character is a comment and as a result is ignored
        // by the PAUFile 
		if (line.charAt(0) == COMMENT_CHAR) {
			isComment = true;
			return;
		}
        
        // and if again this is the word "remote" then strip it
		if (line.startsWith(REMOTE_WORD + " "))
			line = line.substring(REMOTE_WORD.length() + 1).trim();
        
        // obtain the index of the space character. If the space character is not
        // present then the whole line is the command
		int posCommandLineArgs = line.indexOf(' ');
        
		if (posCommandLineArgs > -1) {
			this.cmd = line.substring(0,posCommandLineArgs);

			try {
				// Everything after the first space is the parameter string, including any further
				// spaces, which are then split only on commas.
				paramStr = line.substring(posCommandLineArgs).trim();
				if (paramStr.length() > 0) {
					// Any parse failure is swallowed, leaving params empty while the line still
					// counts as valid.
					this.params = parse(paramStr);
				}
			} catch (Exception ex) {
			}


		} else {
            // the line is the command and there are no parameters.
			cmd = line;
		}
		isValid = true;
	}

    public void initVariables(ScriptExecutionEnvironment env) {
        this.env = env;
        // Substitution runs on already parsed values, so a variable whose value holds a comma is
        // not split into extra parameters.
        for (int i = 0; i < params.length; i++) {
            if (params[i] != null) params[i] = convertVariables(params[i], env);
        }
    }
    /** return default value instead of throwing if the index is larger than what is available */

    public boolean getParamAsBoolean(int index, boolean defaultValue) {
        // Only the literal "true", ignoring case, gives true; the default is returned only for an
        // index out of range.
        try {
            return Boolean.parseBoolean(params[index]);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public String getParamsAsString() {
        return paramStr;
    }

    public void setParamsAsString(String value) {
        paramStr=value;
    }

	private static String[] parse(String params) {
		// The caret becomes a space before splitting, so "a^b,c" yields "a b" and "c".
		params = params.replace(SPACE_CHAR,' ');
		// StringTokenizer skips empty fields, so "a,,b" gives two parameters and later indexes
		// shift rather than holding null.
		StringTokenizer st = new StringTokenizer(params,DELIM_CHAR);
		String[] result = new String[st.countTokens()];
		int tk = 0;
		while (st.hasMoreTokens()) {
			result[tk] = MASK.replaceAll(st.nextToken().trim());
			// A field that trims to nothing, such as a single space between commas, is stored as
			// null so getParam with a default returns the default.
			if (result[tk].length()==0) {
                result[tk] = null;
            }
            tk++;
		}

		return(result);
	}

    /** return (throws exception if index out of range) */
	public String getParam(int index) {
		return(params[index]);
	}

	/** returns an element from the params array, substituting it with the defaultValue
     * if the index is out of range */
	public String getParam(int index,String defaultValue) {
		try {
			// Null entries fall back to the default as well as indexes out of range.
			return(params[index] != null? params[index] : defaultValue);
		} catch (Exception ex) {
			return(defaultValue);
		}
	}

	/** returns an element from the params array, substituting it with the defaulValue
     * if the index is out of range or the value cannot be parsed correctly */
	public int getParam(int index,int defaultValue) {
		try {
			return(Integer.parseInt(params[index]));
		} catch (Exception ex) {
			return(defaultValue);
		}
	}

	/** returns an element from the params array, substituting it with the defaulValue
     * if the index is out of range or the value cannot be parsed correctly */
	public double getParam(int index,double defaultValue) {
		try {
			return(Double.parseDouble(params[index]));
		} catch (Exception ex) {
			return(defaultValue);
		}
	}


	public String[] getAllParams() {
		return(params);
	}

	/** the number of elements in the params array */
	public int numberOfParams() {
		return(params.length);
	}

	/** whether there is a match on a parameter starting at a particular key */
	public boolean hasParam(String match,int startingParam) {
		try {
			for (int i = startingParam; i < params.length; i++) {
				if (match.equalsIgnoreCase(params[i]))
					return(true);
			}
			return(false);
		} catch (Exception ex) {
			return(false);
		}
	}

	/** the command word of the line */
	private String cmd;

    /** true when a command was read from the line */
    private boolean isValid = false;

    public boolean isValid() {
        return isValid;
    }

	/** true when the line begins with the comment character */
	public boolean isComment() {
		return(isComment);
	}

	public String getCommand() {
		return(cmd);
	}


    public Map<String, String> getParamAsMap(int index) {
        String propertyNameValues = null;
        try {
            propertyNameValues = getParam(index);
        } catch (Exception ex) {
            
        }
        if (propertyNameValues == null) return new HashMap<String, String>();
        // Entries are split on semicolons; pieces without an equals sign are dropped and a
        // repeated key keeps its last value.
        return deTokenize(getParam(index));
    }
    

    private HashMap<String, String> deTokenize(String propertyNameValues) {
        HashMap<String, String> result = new HashMap<String, String>();
        if (propertyNameValues.indexOf(';')<0) {
            addProperty(result, propertyNameValues);
            return result;
        }
        StringTokenizer st = new StringTokenizer(propertyNameValues, ";");
        while (st.hasMoreTokens()) {
            addProperty(result, st.nextToken());
        }
        return result;
    }

    private void addProperty(Map<String, String> result, String propertyNameValue) {
        // Only the first equals sign separates name from value, so "a=b=c" gives name "a" and
        // value "b=c".
        int pos = propertyNameValue.indexOf('=');
        if (pos < 0) return;
        String name = propertyNameValue.substring(0, pos).trim();
        String value = propertyNameValue.substring(pos + 1).trim();
        result.put(name, value);
    }

    public int getParamAsInt(int index) {
        return Integer.parseInt(params[index]);
    }

    public long getParamAsLong(int index) {
        return Long.parseLong(params[index]);
    }

    public double getParamAsDouble(int index) {
        return Double.parseDouble(params[index]);
    }


    private static String convertVariables(String line, ScriptExecutionEnvironment env) {
        // Text between a pair of percent signs is looked up as a variable and replaced, with an
        // unknown variable becoming empty; for example "x%y%z" with y set to 5 becomes "x5z".
        if (line.indexOf(VAR_CHAR) == -1) return line;       
        StringBuilder result = new StringBuilder();
        boolean readingNormalOrParam = true;
        StringBuilder currentParam = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == VAR_CHAR) {
                readingNormalOrParam = !readingNormalOrParam;
                if (readingNormalOrParam) {
                    String value = env.getVariable(currentParam.toString());
                    if (value == null) value = "";
                    result.append(value);
                    currentParam = new StringBuilder();
                }
            } else {
                // An unpaired trailing percent sign drops the text after it, since the pending
                // name is never appended.
                if (readingNormalOrParam) result.append(line.charAt(i));
                else currentParam.append(line.charAt(i));
            }
        }
        return result.toString();
    }

    private ScriptExecutionEnvironment env;

    public ScriptExecutionEnvironment getEnv() {
        return env;
    }

    
}
