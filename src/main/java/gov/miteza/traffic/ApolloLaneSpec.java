/*
 * Turns three digit characters into one or two lane channel direction codes and maps the first
 * code to a compass heading. Direction codes 5 and 6 on a lone channel count as bi-directional.
 */
package gov.miteza.traffic;

import com.wellalin.traffic.common.Compass;

public class ApolloLaneSpec {
	public int [] channelDirections;
	
	private int countDirs;
	
	public int getNumberOfChannels() {
		return channelDirections.length;
	}
	
	public int getCountDirs() {return countDirs;}
	
	public void set(char numCh, char firstDir, char secondDir) {
		// Character.digit gives -1 for a non-digit, and the array allocation below then throws
		// NegativeArraySizeException.
		this.countDirs = Character.digit(numCh,10);
		if (countDirs == 0) countDirs=1;
		this.channelDirections = new int[countDirs];
		this.channelDirections[0] = Character.digit(firstDir,10);
		// Only the second direction digit is read, so '3','1','2' yields {1, 2, 0}.
		if (countDirs > 1) {
			this.channelDirections[1] = Character.digit(secondDir, 10);
		}
	}
	public int getFirstDirection() {return channelDirections[0];}
	/**
	 * Codes 5 and 6 give the same headings as 1 and 2. Any other code gives null.
	 */
	public Compass toFirstDir() {
		switch (channelDirections[0]) {
		case 1: return Compass.NORTH();
		case 2: return Compass.EAST();
		case 3: return Compass.SOUTH();
		case 4: return Compass.WEST();
		case 5: return Compass.NORTH();
		case 6: return Compass.EAST();
		default: return null;
		}
	}
	public boolean isBiDirectional() {
		return this.getNumberOfChannels()==1 && (channelDirections[0] == 5 || channelDirections[0] == 6);
	}

	public boolean hasSecondChannel() {return this.getNumberOfChannels() > 1;}
	public int getSecondChannel() {return channelDirections[1];}
}
