/*
 * Thin static wrappers that load and store java.util.Properties files through CopyUtils, passing
 * null as the third argument when storing.
 */
package com.wellalin.traffic;

import com.ixnovia.apputils.CopyUtils;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class PropertiesIO {

  public static Properties load(File f) throws IOException {
    return CopyUtils.loadProperties(f);
  }
  public static void store(Properties props, File dataFile) throws IOException {
    CopyUtils.storeProperties(props, dataFile, null);
  }
  
}
