/*
 * Prints debug tables as tab-separated text to the given stream, underlining each header row with
 * '=' characters and ending each table with a fixed rule.
 */
package solvedex.gctraffic.segmentcomp.defaultimpl;

import solvedex.gctraffic.segmentcomp.ComputeSegmentsDebug;

import java.io.PrintStream;

public class ComputeSegmentsTextDebug extends ComputeSegmentsDebug{
    private final PrintStream out;

    public ComputeSegmentsTextDebug(PrintStream out) {
        this.out = out;
    }

    @Override
    protected void printSubtitle(String value) {
        out.println(value);        
    }
    
    @Override
    protected void printHeaderRow(Object [] data) {
        // countChars sums the printed characters plus one per tab, and adds 4 for each null cell
        // though only one space is printed; e.g. the header {"id", null} prints "id", a tab and a
        // space, giving 2+1+4=7 equals signs.
        int countChars=0;
        for(Object d:data){
            if(countChars > 0){
                out.print('\t');
                countChars++;
            }
            if(d != null){
                out.print(d);
                countChars+=d.toString().length();
           }else{
                out.print(" ");
                countChars+=4;
            }
        }
        out.println();
        for(int i=0;i<countChars;i++){
            out.print('=');
        }
        out.println();
    }

    @Override
    protected void printBodyRow(Object [] data) {
        for(Object d:data){
            if(d != null){
                out.print(d);
            }else{
                out.print(" ");
            }
            // Every body cell, including the last, is followed by a tab.
            out.print('\t');
        }
        out.println();
    }
    
    @Override
    protected void printCloseTable() {
        out.println("===============================================");
    }

   
    
}
