/*
 * Holds the description of one map layer: its identity, scale range, visibility, popup and display
 * settings, and its attribute fields. The drawing info and the field list are created with the
 * object, so they are never null and are filled in place. setSimpleRenderer swaps the renderer for
 * a simple one with the given marker style and size.
 */
package com.wellalin.traffic.thirdparty.esri;

import java.util.ArrayList;
import java.util.List;

public class ArcGISLayerInformation
{
 public int id;
 public String name;
 public String type;
 public String description;
 public String definitionExpression;
 public String geometryType;
 public String copyrightText;
 public String parentLayer;
 public String [] subLayers;
 public double minScale;
 public double maxScale;
 public boolean defaultVisibility;
 public boolean hasAttachments;
 public String currentVersion;
 public String htmlPopupType;
 public final EWM_DrawingInfo drawingInfo = new EWM_DrawingInfo();
 public String displayField;
 public final List<ArcGISDBField> fields = new ArrayList<ArcGISDBField>();

 public class EWM_DrawingInfo
 {
   public EWM_Renderer renderer;// See subclasses
   public String transparency;
   public String labelingInfo;
   
   public void setSimpleRenderer(ArcGISSymbol.SMS_Style style,int size)
   {
     this.renderer = new Simple_Renderer(style,size);
   }
 }

}
