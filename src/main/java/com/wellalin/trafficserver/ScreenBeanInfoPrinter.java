/*
 * Writes one screen description to a PrintWriter as a single brace-delimited line with the keys
 * title, subtitle, geotype, editor, ts8link, layers and componentdata. Title, subtitle and each
 * layer's geotype are placed between literal quotes after Nullifier.notNull. The other values go
 * through the shared ToJSONValue converter, which emits the value with its own quoting. The caller
 * decides what surrounds the line.
 */
package com.wellalin.trafficserver;

import com.wellalin.trafficserver.screens.ScreenBeanInfo;
import com.ixnovia.apputils.Nullifier;

import solvedex.JSONUtils;
import solvedex.formats.io.ToJSONValue;

import java.io.PrintWriter;
import java.util.function.Consumer;
import java.util.function.Function;

public class ScreenBeanInfoPrinter implements Consumer<ScreenBeanInfo>{

  final java.io.PrintWriter out;
 

  ScreenBeanInfoPrinter(PrintWriter out) {
    this.out = out; 
  }

  @Override
  public void accept(ScreenBeanInfo beanInfo) {
    
    out.print('{');
    
    out.print("\"title\": \"" + Nullifier.notNull(beanInfo._screenTitle) + "\", ");
    out.print("\"subtitle\": \"" + Nullifier.notNull(beanInfo._screenSubtitle) + "\", ");
    out.print("\"geotype\": " + ScreenBeanInfoPrinter.toJScript.apply(beanInfo.getGeoTypeStr()) + ", " );
    
    out.print("\"editor\": ");
  // The editor key is always written. Its value is a nested object when editor.isSet(), and the
  // literal null otherwise.
  if (beanInfo.editor.isSet()) { 
    out.print('{');
      out.print("\"label\": " + ScreenBeanInfoPrinter.toJScript.apply(beanInfo.editor.buttonLabel) + ", ");
      out.print("\"page\": "  + ScreenBeanInfoPrinter.toJScript.apply(beanInfo.editor.getJsp()) + ", ");
      out.print("\"id\": "    + ScreenBeanInfoPrinter.toJScript.apply(beanInfo.editor.params.getGeoObjectID()) + ", ");
      out.print("\"name\": "  + ScreenBeanInfoPrinter.toJScript.apply(beanInfo.editor.params.getGeoObjectName()));
    out.print('}');
  } else { 
    out.print("null");
  }
    out.print(", "); 
    
    out.print("\"ts8link\": " + ScreenBeanInfoPrinter.toJScript.apply(beanInfo.trafficServer8Screen) + ", " );
    
    out.print("\"layers\": ");
    out.print('[');
  
    // i counts the layers already written, so ", " goes before every layer except the first. An
    // empty mapData prints [].
    int i=0;
    for (ScreenBeanInfo.MapData mapData : beanInfo.mapData) {
      if (i > 0 ) { out.print(", "); };
      {
        out.print('{');
          out.print("\"geotype\": \""+ Nullifier.notNull(mapData.getGeoType()) +"\", ");
          out.print("\"url\": " + ScreenBeanInfoPrinter.toJScript.apply(mapData.url));
        out.print('}');
      }
        i++;
    }
    out.print(']');
    out.print(", "); 
  
    out.print("\"componentdata\": ");
    
      String line;
      // If building or serialising the component data throws, null is written instead, so the
      // object still closes with the brace below.
      try {
        line = JSONUtils.toString(beanInfo.dataObjectJSON());
        out.print(line);
      } catch (Exception e) {
        out.print("null");
      }
  out.println('}');
    
    // Flushing pushes the finished object to the underlying writer before control returns to the
    // caller.
    out.flush();
    
  }


  /**
   * A single converter is shared by all instances and used for every value written without
   * surrounding quotes.
   */
  private static Function<Object, String> toJScript = new ToJSONValue();

 
}
