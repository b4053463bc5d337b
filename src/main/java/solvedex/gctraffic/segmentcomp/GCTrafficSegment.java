/*
 * Gives read access to one segment's yearly record: its year, referencing, geometry, volume, class
 * and processing data.
 */
package solvedex.gctraffic.segmentcomp;

public interface GCTrafficSegment
{
  int getYear();

  GCTrafficSegmentReferencing getReferencing();

  GCTrafficSegmentReferencingGeometry getGeometry();

  GCTrafficVolumeData getVolumeData();

  GCTrafficClassData getClassData();

  GCTrafficSegmentProcessData getProcessData();
}
