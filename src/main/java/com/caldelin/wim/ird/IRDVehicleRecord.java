package com.caldelin.wim.ird;

import com.wellalin.traffic.common.ByteUtils;

/**
 * One vehicle from a binary TCC record: the constructor fills timestamp and lane, and addExtra
 * fills axle data.
 */
public class IRDVehicleRecord {
    public long filePosition;
    public int numaxles=0;
    public int speed = 0;
    public int id;              // consecutive numbering of vehicles
    public long msecs; // timestamp of record, shifted by offsetHours
    public int lane;
    public int[] leftmass, rightmass;  // left and right side axle mass
    public int[] length; // axle spacing (the spacing to axle 1 is 0)
    public int overhang = 0;
    public int endpart = 0;


    public IRDVehicleRecord(long filePosition, int currentid, byte[] bytes, int offsetHours) {
        this.filePosition = filePosition;
        this.id = currentid;

        // the following time conversions need to be made:
        //  1) The time is specified as 5 bytes, with motorola byte ordering, while Java uses Intel byte ordering
        //  2) The time is given in "sec+hundredths", while Java expects msec
        //  3) The TCC files use local time while Java expects GMT, so we also subtract offsetHours

        msecs = ByteUtils.convertMotorolaToIntel(bytes[1],bytes[2],bytes[3],bytes[4]) * 1000l + bytes[5]*10 - offsetHours*3600000;
        lane = bytes[6];
    }
    

    public void addExtra(byte[] overhang, int speed, int naxles, byte[] lengthbytes, byte[] massbytes, byte[] endpart, byte[] extraEnding) {
        this.overhang = ByteUtils.convertMotorolaToIntel(overhang[1],overhang[0]);
        this.endpart = ByteUtils.convertMotorolaToIntel(endpart[1],endpart[0]);
        this.speed = speed;
        this.numaxles = naxles;
        // With zero axles, length and mass arrays stay null.
        if (naxles == 0)
            return;

        length = new int[naxles];
        length[0] = 0; // position 0 is not used
        // naxles axles have naxles-1 spacings, stored little-endian pairs swapped; lengthbytes
        // needs 2*(naxles-1) bytes.
        for (int i=0 ; i<numaxles-1 ; i++)
            length[i+1] = ByteUtils.convertMotorolaToIntel(lengthbytes[i*2+1],lengthbytes[i*2]);

        leftmass = new int[naxles];
        rightmass = new int[naxles];
        // Each axle takes 4 bytes: left mass then right mass, each a swapped 2-byte pair;
        // massbytes needs 4*naxles bytes.
        for (int i=0 ; i<numaxles ; i++) {
            leftmass[i]  = ByteUtils.convertMotorolaToIntel(massbytes[4*i+1],massbytes[4*i+0]);
            rightmass[i] = ByteUtils.convertMotorolaToIntel(massbytes[4*i+3],massbytes[4*i+2]);
        }
    }
}
