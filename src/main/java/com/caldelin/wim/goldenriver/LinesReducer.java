/*
 * Trims every line of the input and keeps, in order, only those that are non-empty after trimming,
 * returning them in a new list; convert is a static shortcut for apply.
 */
package com.caldelin.wim.goldenriver;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class LinesReducer implements UnaryOperator<List<String>> {

    @Override
    public List<String> apply(List<String> lines) {
        List<String> result=new ArrayList<>();
        for(String l: lines) {
            l=l.trim();
            if(l.length()>0) {
                result.add(l);
            }
        }
        return result;
    }
    
    public static List<String> convert(List<String> lines) {
        LinesReducer reducer=new LinesReducer();
        return reducer.apply(lines);
    }
    
}
