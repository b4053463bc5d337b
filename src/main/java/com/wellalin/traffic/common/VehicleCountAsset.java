/*
 * Is a vehicle count asset that carries the assets counted on it and an odometer reading.
 * Iterating it walks that asset list.
 */
package com.wellalin.traffic.common;

import java.util.Iterator;

public class VehicleCountAsset extends CountAsset implements Iterable<CountOfAsset>
{
  private static final long serialVersionUID = 1L;
  public final CountAssetStore.ListOfCountAssets assets = new CountAssetStore.ListOfCountAssets();
  public double odometerKm;

  public String getLicensePlate() {
		// The licence plate is stored as the asset's serial number.
		return super.serialNumber();
	}


  @Override
  public Iterator<CountOfAsset> iterator()
  {
    return assets.iterator();
  }
}
