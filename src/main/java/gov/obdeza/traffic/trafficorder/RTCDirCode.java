/*
 * RTCHeader looks these up by position, so their order matters; each maps to a compass code, UNK
 * to null, and NS and EW mark two-way sites.
 */
package gov.obdeza.traffic.trafficorder;

import com.wellalin.traffic.common.Compass;

public enum RTCDirCode
{
    UNK(-1, false) {
		@Override public Compass asCompass()
		{
			return null;
		}
	},
    N(1, false),
    S(5, false),
    E(3, false),
    W(7, false),
    NS(1, true),
    EW(3, true);  
	
	private int code = 0;
	private RTCDirCode(int c, boolean has2Dirs)
	{
		code = c;
		this.has2Dirs = has2Dirs;
	}
	public final boolean has2Dirs;
	public Compass asCompass()
	{
		return Compass.fromCode(code);
	}
}
