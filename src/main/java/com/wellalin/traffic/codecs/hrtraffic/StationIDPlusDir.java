package com.wellalin.traffic.codecs.hrtraffic;

import solvedex.traffic.formats.ChannelDirEnum;

/**
 * Splits a file name into a station ID and an optional direction. The name must contain a dot,
 * since the text before the last dot is taken as the stem.
 */
public class StationIDPlusDir{
    public String stationID;
    public ChannelDirEnum dir;
    static public StationIDPlusDir parseStationID(String fileName){
        StationIDPlusDir result = new StationIDPlusDir();
        if (fileName==null){
            return result;
        }
        int pos1 = fileName.lastIndexOf('.');
        result.stationID = fileName.substring(0, pos1);
        // Stems shorter than three characters return here with their spaces kept.
        if (result.stationID.length() < 3){
            return result;
        }
        // A stem ending in a space and two characters whose last is 'B' has those two characters
        // read as the direction and removed.
        if (result.stationID.charAt(result.stationID.length()-1) == 'B'){
            char c = result.stationID.charAt(result.stationID.length()-3);
            if (c==' '){
               String dir = result.stationID.substring(result.stationID.length()-2);
               result.stationID = result.stationID.substring(0,result.stationID.length()-3).replace(" ","");
               result.dir = getDirection(dir);
            }
        }
        result.stationID = result.stationID.replace(" ", "");
        return result;
    }// parse station ID
    /**
     * Uppercases the title and matches it against each enum name plus "B"; null or no match gives
     * undefined.
     */
    static public ChannelDirEnum getDirection(String title){
        if (title == null){
            return ChannelDirEnum.undefined;
        }
        title = title.toUpperCase();
        for(ChannelDirEnum e : ChannelDirEnum.values()){
            if ((e!=ChannelDirEnum.undefined) && (title.equals(e.name().toUpperCase()+"B"))){
                return e;
            }
        }        
        return ChannelDirEnum.undefined;
    }
}
