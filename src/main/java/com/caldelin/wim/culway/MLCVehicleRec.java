/*
 * Adds a lane number to the CRD vehicle record by splitting the decoded status character into an
 * intervening-vehicle count and a lane.
 */
package com.caldelin.wim.culway;

public class MLCVehicleRec extends CRDVehicleRec
{
    public int lane;
    
    public MLCVehicleRec(String aStr) throws Exception   {
        super(aStr);
    }
    
    @Override
    public void getStatus(char P) throws Exception   
    {
        int status=Decode64(P);
        interveningveh=  status & 0x0F;        // low nibble: intervening vehicles
        // Example: status 0x25 gives 5 intervening vehicles and lane 3.
        lane = ((status & 0x30)>>4)+1;         // bits 4-5: zero-based lane
    }
}
