package com.wellalin.traffic.udvclass;

import com.wellalin.traffic.ThrowWimnetException;

import java.util.ArrayList;
import java.util.List;

public class VB2JavaSyntax {
	/**
	 * throw an exception if the brackets don't balance
	 * @param openChar the opening character e.g. [
	 * @param closeChar the close char e.g. ]
	 * @param rule The rule to use as a substring
	 * @throws Exception
	 */
	public static void checkAllBracketsClose(char openChar, char closeChar, String rule) throws Exception {
		
		// Only the counts are compared, so ")(" passes; order is checked by getBracketContents.
		int openers=0;
		int closers=0;
		
		for (int i=0; i < rule.length(); i++) {
			if (rule.charAt(i)==openChar) openers++;
			else if (rule.charAt(i)==closeChar) closers++;
		}
		if (openers!=closers) ThrowWimnetException.udvClassRuleCantCompile("Unmatched brackets", rule, openers+" <> "+closers);
	}
	
	/**
	 * returns a list of all the contents of [ ] brackets, not allowing nesting!
	 * @param openChar e.g. [
	 * @param closeChar e.g. ]
	 * @param rule the rule
	 * @return a List<String> or strings inside each matching set of brackets e.g. '[asdf] [def]' returns a List with [asdf,def]
	 * @throws Exception 
	 */
	public static List<String> getBracketContents(char openChar, char closeChar, String rule) throws Exception {
		ArrayList<String> result=new ArrayList<String>();
		int openedAt=-1;
		for (int i=0; i < rule.length(); i++) {
			if (rule.charAt(i)==openChar) {
				// A second opener before a closer is rejected, so contents never contain openChar.
				if (openedAt!=(-1)) throw new Exception("Nested brackets are forbidden");
				openedAt=i;
			} else if (rule.charAt(i)==closeChar) {
				// Text after the last closer and an unclosed opener at the end are ignored without
				// error.
				if (openedAt==(-1)) throw new Exception("Close bracket found before open");
				// got one..
				result.add(rule.substring(openedAt+1,i));
				openedAt=-1;
			}
		}
		return result;
	}
	
	public static void checkInequality(String rule) throws Exception {
		if (rule.indexOf("=>")>-1) {
			// The reversed operators are rejected before equality rewriting, which would otherwise
			// turn "=>" into "==>".
			ThrowWimnetException.udvClassRuleCantCompile("Use >= not =>", "","");
		}
		if (rule.indexOf("=<")>-1) {
			ThrowWimnetException.udvClassRuleCantCompile("Use <= not =<","","");
		}
	}
	
	public static String checkEquality(String rule) {
		StringBuffer result=new StringBuffer();
		int len=rule.length();
		for (int i=0; i < len; i++) {
			// Turns each lone '=' into '==' for Java comparison, keeping "<=" and ">=". A '=' at
			// index 0 reads charAt(-1) and throws; an existing "==" becomes "====".
			if ((rule.charAt(i)=='=') && (rule.charAt(i-1) != '<') && (rule.charAt(i-1) != '>')) {
				// replace with ==
				result.append("==");
			} else {
				result.append(rule.charAt(i));
			}
		}
		return result.toString();
	}

}
