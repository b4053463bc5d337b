/*
 * Makes the legal GVM and group limits follow the vehicle's time. Before either is computed, the
 * load factors are replaced by those of the CRP file in effect at the vehicle timestamp, with
 * group max loads and tares then copied back from the site defaults. The chosen file's validity
 * window is cached, so a lookup happens only when a timestamp falls outside it. The two-argument
 * constructor or doInit must run first to set the site id, defaults and file list; with no file
 * list the inherited factors are used unchanged.
 */
package com.caldelin.wim.culway;

import com.wellalin.traffic.common.AxleGroup;
import com.wellalin.traffic.common.ImageObjectInfo;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;

import java.util.List;

import org.solrinix.cal44.CRPCALUtils;
import org.solrinix.cal44.CRPFile;

public class CulwayLegalLoadWithCRPFilesCalculator extends CulwayLegalLoadCalculator 
{
  private List<ImageObjectInfo> crpFiles = null;
  /**
   * Both bounds start at 0, so the window [0, 0) is empty and the first timestamp always triggers
   * a lookup.
   */
  private long effectiveFromDate = 0L;
  private long effectiveToDate = 0L;
  private CulwayLocationLoadFactors defaultLLF = null;
  private int siteId;

  private final CRPCALUtils crputils = new CRPCALUtils();

  public CulwayLegalLoadWithCRPFilesCalculator()
  {
		super.setNameDescription(-1, "Wellalin overload with GrpTh classifier", "Wellalin overload classifier with dynamic group thresholds");
  }

  public CulwayLegalLoadWithCRPFilesCalculator(TrafficMonitoringStation site, List<ImageObjectInfo> _crpFiles)
  {
    super(site.getLoadFactors());
		super.setNameDescription(-1, "Wellalin overload with GrpTh classifier", "Wellalin overload classifier with dynamic group thresholds");
    crpFiles = _crpFiles;
    this.siteId = site.getId();
    this.defaultLLF = site.getLoadFactors();
  }
  
  @Override
	public void doInit() throws Exception
	{
		super.doInit();
    siteId = super.getSite().getId();
    defaultLLF = super.getSite().getLoadFactors();
    crpFiles = crputils.getCRPFiles(super.getSite().getId());
  }
  
  @Override
	public double getLegalGVM(Vehicle veh)	throws Exception
	{
    ensureFactorsAreEffective(veh.getTime());
    return super.getLegalGVM(veh);
  }
  
	public double getLegalGroupMass(AxleGroup grp, int id, int n, long timeStamp) throws Exception
  {
    ensureFactorsAreEffective(timeStamp);
    return super.getLegalGroupMass(grp, id, n, timeStamp);
  }

  private void ensureFactorsAreEffective(long timeStamp) throws Exception
  {
    if (crpFiles == null) return; // Nothing we can do
    // The window is half-open: a timestamp equal to effectiveToDate belongs to the next file.
    if ((timeStamp < effectiveFromDate) || (timeStamp >= this.effectiveToDate))
	  {
      CRPFile crp = crputils.getEffectiveFile(timeStamp, siteId, crpFiles);
	    super.setLLF(crp.getLoadFactors());
      // The file's group thresholds are kept, but max loads (summed for GVM) and tares revert to
      // the site defaults.
      updateWithDefaultFactors();
      effectiveFromDate = crp.getEffective();
      effectiveToDate = crputils.getNextTime(effectiveFromDate, crpFiles);
    }
  }
  
  private void updateWithDefaultFactors()
  {
		// Only group sizes 1 to 4 are overwritten.
		for (int i = 1; i < 5; i++)
    {
      super.getLLF().getSteerGroup().setMaxLoad(i, defaultLLF.getSteerGroup().getMaxLoad(i));
      super.getLLF().getDriveGroup().setMaxLoad(i, defaultLLF.getDriveGroup().getMaxLoad(i));
      super.getLLF().getTrailerGroup().setMaxLoad(i, defaultLLF.getTrailerGroup().getMaxLoad(i));
      super.getLLF().getSteerGroup().setTare(i, defaultLLF.getSteerGroup().getTare(i));
      super.getLLF().getDriveGroup().setTare(i, defaultLLF.getDriveGroup().getTare(i));
      super.getLLF().getTrailerGroup().setTare(i, defaultLLF.getTrailerGroup().getTare(i));
    }
  }
	
}

// eof
