/*
 * Adds labels for up to eight lanes to the spreadsheet header, derives each lane's direction from
 * the text before "BOUND" and hands it to channel definitions; a stored pedestrian sheet name
 * turns on hasPeds.
 */
package com.wellalin.traffic.codecs.innovarytech;

import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.ChannelDirEnum;

public class InnoTechMBHeader extends InnoTechAbstractHeader{
	public int numberOfPossibleLanes() {return this.lane.length;}

	public boolean isOk=false;
	public String pedSheetName;
	public boolean hasPeds() {return pedSheetName!=null;}
	/**
	 * channelID must be 0 to 7, as both arrays hold eight entries. Null or empty labels change
	 * nothing; otherwise the upper-cased label is stored and the direction reset to undefined, so
	 * "Northbound" passes "NORTH" to ChannelDirEnum.fromLabel, while a label without "BOUND", or
	 * one fromLabel rejects by throwing, returns false with the direction left undefined.
	 */
	protected boolean setLane(int channelID,String label) {
		//channelID is 0 based, 1st=0;
		if(label==null)return false;
		if(label.length()==0)return false;
		label=label.toUpperCase();
		this.lane[channelID]=label;
		this.laneDir[channelID]=ChannelDirEnum.undefined;
		try {
			int pos=label.indexOf("BOUND");
			if(pos==-1) return false;
			this.laneDir[channelID]=ChannelDirEnum.fromLabel(label.substring(0,pos));
			return true;
		}catch (Exception e) {
		}
		return false;
	}
	public String [] lane=new String[8];
	public ChannelDirEnum [] laneDir=new ChannelDirEnum[8];

	/**
	 * True once any lane has a non-empty label.
	 */
	@Override
	public boolean hasData() {
			for(int i=0;i<lane.length;i++) {
				if(hasLane(i))
					return true;
			}
		return false;
	}
	public boolean hasLane(int id) {return lane[id]!=null && lane[id].length()>0;}

	/**
	 * Copies only the lane's direction, possibly undefined, onto result.to1.
	 */
	public void setChannelDef(int id,ChannelData result) {
		result.to1.setDir(laneDir[id]);
	}
}
