/*
 * Fills a popup property editor for commenting on a station's group membership: OK/Cancel labels,
 * an optional selector of volume bands, the station as context and the comment text. The first
 * setValues looks up the station-group entry and the band set, then hands plain values to the
 * second, which only builds the fields.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.StationGroupCommentStatus;
import com.wellalin.traffic.common.TrafficVolumeGroupSet;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.tagext.LanguageLabel;

public class StationGroupCommentEntryTable extends PopupPropertyEditor {


  public void setValues(User user, String codeType, int siteId, String groupName) throws Exception {

    PsSiteGroup.StationStationGroup ssg = null;
    if (siteId>0) {
      ssg = WimnetWebHelper.getWimnetService().getPs().getPsSitegroup().getStationStationGroup(siteId, groupName);
      // An unknown site/group pair shows message 125 as an error and sets no other field.
      if (ssg==null) {
        super.setAsError(LanguageLabel.getMessage(125, user));
        return;
      }
    }

    TrafficVolumeGroupSet codes = null;
    // A failed band lookup leaves codes null, so the code selector is left out instead of
    // aborting.
    try {
      codes = WimnetWebHelper.getWimnetService().getPs().getPsBands().getVolumeGroupSet(codeType);
    }
    catch (Exception ex) {
      //do nothing
    }

    setValues(user, codes, 
      ssg != null ? ssg.getStationId() : null,
      ssg != null ? ssg.getReason() : null);
  }
  
  public void setValues(User user, 
    TrafficVolumeGroupSet codes, String stationContextID, String currentComment) 
      throws Exception {

    options.okLabel = LanguageLabel.getMessage(285, user);
    options.cancelLabel = LanguageLabel.getMessage(533, user);   

    StationGroupCommentStatus status = new StationGroupCommentStatus(currentComment);

    //code selector
    if (codes != null) {

      super.setTitle(codes.getName());
      
      // Index i holds band i's lower bound as the option id and its name as the label.
      Object codeIds[] = new Object[codes.size()];
      String codeLabels[] = new String[codes.size()];
      for (int i=0; i< codes.size(); i++) {
        TrafficVolumeGroupSet.VolumeGroup vg = codes.getBand(i);
        codeIds[i] = vg.getLowerBoundAsInt();
        codeLabels[i] = vg.getName();
      }
      super.setCodeSelector(LanguageLabel.getMessage(1184, user), codeIds, codeLabels, status.code);
    }

    super.setContext(LanguageLabel.getMessage(293, user), stationContextID);

    //comment
    super.setTextValue(LanguageLabel.getMessage(1448, user), status.comment);
  } 

}
