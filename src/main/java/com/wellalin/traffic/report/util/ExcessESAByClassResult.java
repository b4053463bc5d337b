/*
 * Accumulates vehicle counts and total ESA per vehicle class over a contiguous class range, and
 * separately the count and excess ESA of overloaded vehicles. From these it derives averages and
 * fractions, both overall and over the classes flagged in isCV. setNumClasses must run before add:
 * it sizes six parallel arrays to max - min + 1 slots, and slot i holds class min + i. Most
 * getters take that slot index, not a class number. writeStream saves the range line and one line
 * per slot, and readStream rebuilds the arrays from the same layout.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.report.ReportResult;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.StringTokenizer;

public class ExcessESAByClassResult extends ReportResult {

    /**
     * Holds parallel arrays with one slot per class; they stay empty until setNumClasses is
     * called.
     */
    private int[] vehClasses = new int[0];
    private boolean[] isCV = new boolean[0];
    private int[] totalVehs = new int[0];
    private int[] overloadVeh = new int[0];
    private double[] totalESA = new double[0];
    private double[] excessESA = new double[0];
    private int minClass = 0;
    
    /**
     * Maps the class to its slot by subtracting minClass; for example, with range 4..13, class 7
     * goes to slot 3. A class outside the range, or any call before setNumClasses, fails on the
     * first array access, and the exception is caught, so the vehicle is dropped with nothing
     * partly recorded.
     */
    public void add(Vehicle vehicle,boolean isOverloaded,double excessESAValue){
        int index = vehicle.getVehicleClass()-minClass;
        try
        {
            this.totalVehs[index]++;
            this.totalESA[index]+=vehicle.getESA();
            if(isOverloaded){
                this.overloadVeh[index]++;
                // Sums only the excess part of ESA for overloaded vehicles, whereas totalESA takes
                // the full ESA of every vehicle.
                this.excessESA[index]+=excessESAValue;
            }
        }
        catch(ArrayIndexOutOfBoundsException ae)
        {
        }
    }
    
    public int getNumClasses(){
        return this.totalESA.length;
    }
    
    /**
     * Replaces all arrays, discarding earlier counts and isCV flags; for example, min 4 and max 13
     * give 10 slots labelled 4 to 13.
     */
    public void setNumClasses(int min,int max){
        this.minClass = min;
        int value = max - min + 1;
        this.vehClasses = new int[value];
        this.isCV = new boolean[value];
        this.totalVehs = new int[value];
        this.overloadVeh = new int[value];
        this.totalESA = new double[value];
        this.excessESA = new double[value];
        for(int i=0;i<this.vehClasses.length;i++){
            this.vehClasses[i] = min+i;
        }
    }
    
    public int getVehicleClass(int id){
        return this.vehClasses[id];
    }
    
    public void setIsCV(int index,boolean value){
        this.isCV[index] = value;
    }
    
    public boolean isCV(int index){
        return this.isCV[index];
    }
    
    /**
     * Takes a slot index, not a class number.
     */
    public double getExcessESAByClass(int vehclass){
        return this.excessESA[vehclass];
    }
    
    public double getAverageESA(int vehclass){
        if(this.totalVehs[vehclass]>0)
            return this.totalESA[vehclass]/this.totalVehs[vehclass];
        else
            return 0d;
    }
    
    public double getAverageESA(){
        int totalVehs = this.getNumVehs();
        if(totalVehs>0)
            return this.getTotalESA()/totalVehs;
        else
            return 0d;
            
    }
    
    public int getNumVehs(int vehclass){
        return this.totalVehs[vehclass];
    }
    
    public int getNumVehs(){
        int result = 0;
        for(int i=0;i<this.totalVehs.length;i++)
            result += this.totalVehs[i];
        
        return result;
    }
    
    public double getTotalESA(){
        double result = 0d;
        for(int i=0;i<this.totalESA.length;i++)
            result += this.totalESA[i];
        
        return result;        
    }
    
    public int getNumOverloadedVehicles(int id){
        return this.overloadVeh[id];
    }
    
    /**
     * Gives the overloaded share of the slot's vehicles; for example, 3 overloaded out of 12 gives
     * 0.25, and a slot with no vehicles gives 0.
     */
    public double getFractionOverloaded(int id){
        if(this.totalVehs[id]>0)
            return this.overloadVeh[id]/(double)this.totalVehs[id];
        else
            return 0d;

    }
    
    /**
     * Gives the mean excess ESA per overloaded vehicle in the slot, not the mean total ESA.
     */
    public double getAverageESAOverloaded(int id){
        if(this.overloadVeh[id]>0)
            return this.excessESA[id]/(double)this.overloadVeh[id];
        else
            return 0d;
    }
    
    /**
     * Gives the mean ESA per vehicle over the slots flagged in isCV only.
     */
    public double getAverageESAPerCV(){
        int totalCV  = 0;
        double totalESACV = 0d;
        
        for(int i=0;i<this.totalVehs.length;i++){
            if(this.isCV[i]){
                totalCV+=this.totalVehs[i];
                totalESACV+=this.totalESA[i];
            }
        }
        if(totalCV>0)
            return totalESACV/(double)totalCV;
        else
            return 0d;
    }
    
    public double fractionOverloadedCV(){
        int totalCV = 0;
        double totalOverloadCV = 0d;
        
        for(int i=0;i<this.totalVehs.length;i++){
            if(this.isCV[i]){
                totalCV+=this.totalVehs[i];
                totalOverloadCV+=this.overloadVeh[i];
            }
        }
        
        if(totalCV>0)
            return totalOverloadCV/(double)totalCV;
        else
            return 0d;
    }
    
    /**
     * Gives the share of the isCV slots' total ESA that is excess from overloaded vehicles; for
     * example, 20 excess out of 80 total gives 0.25.
     */
    public double fractionDamageFromOverloadedCV(){
        double totalESACV = 0d;
        double excessESACV = 0d;
        
        for(int i=0;i<this.overloadVeh.length;i++){
            if(this.isCV[i]){
                totalESACV+=this.totalESA[i];
                excessESACV+=this.excessESA[i];
            }
        }
        
        if(totalESACV>0)
            return excessESACV/totalESACV;
        else
            return 0d;
    }
    
    @Override
    public void readStream(InputStream in) throws Exception {
        InputStreamReader reader = new InputStreamReader(in);
        BufferedReader br = new BufferedReader(reader);
        try{
            
            // The first line holds the min and max class and sizes the arrays. Each following line
            // supplies one slot as class, isCV, vehicles, overloaded, total ESA and excess ESA.
            // Boolean.valueOf yields false for any text other than "true" in any letter case.
            StringTokenizer st = new StringTokenizer(br.readLine(), ",");
            this.setNumClasses(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));              
            
            for(int i=0;i<this.totalVehs.length;i++){
                st = new StringTokenizer(br.readLine(), ",");
                this.vehClasses[i] = Integer.parseInt(st.nextToken());
                this.isCV[i] = Boolean.valueOf(st.nextToken());
                this.totalVehs[i] = Integer.parseInt(st.nextToken());
                this.overloadVeh[i] = Integer.parseInt(st.nextToken());
                this.totalESA[i] = Double.parseDouble(st.nextToken());
                this.excessESA[i] = Double.parseDouble(st.nextToken());
            }
		
		}finally{
            // Closing the reader also closes the given stream.
            br.close();
		}
    }

    @Override
    public void writeStream(OutputStream os, String EOL) throws Exception {
          PrintWriter pw = new PrintWriter(os);
          try{

            // Writes a header line with the first and last slot classes, which readStream passes
            // back to setNumClasses.
            pw.println(this.vehClasses[0]+","+this.vehClasses[this.vehClasses.length-1]);

            for(int i=0;i<this.totalVehs.length;i++){
                pw.print(this.vehClasses[i]);
                pw.print(',');
                pw.print(this.isCV[i]);
                pw.print(',');
                pw.print(this.totalVehs[i]);
                pw.print(',');
                pw.print(this.overloadVeh[i]);
                pw.print(',');
                pw.print(this.totalESA[i]);
                pw.print(',');
                pw.print(this.excessESA[i]);
                pw.print(EOL);
                pw.flush();
            }

          }finally{
              // Closing the writer also closes the caller's stream.
              pw.close();
          }
    }    
   
}
