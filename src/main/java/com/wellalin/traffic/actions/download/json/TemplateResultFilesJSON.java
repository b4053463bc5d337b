/*
 * Answers with a JSON array holding one map per result id of the template named by the required
 * "id" parameter, in the order the template's iterator returns them.
 */
package com.wellalin.traffic.actions.download.json;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.templates.Template;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TemplateResultFilesJSON extends TrafficServerJSONHandler {

  @Override
  protected void describe( JSONInputParamDescription result ) {
    result.setInfo( "Template results", JSONInputParamDescription.InputQueryType.system, false, true, "resultids");
    result.addInputParam( "id", "Template report identifier", null );
  };


  @Override
  public void writeJSON( BIASServletRequestWrapper request, JSONOutputFormat outputFormat, SimpleJSONWriter json ) throws Exception {
    // The id parameter is asserted, so the request fails without it.
    Template template = service.getTemplateManager().get(request.assertString("id"));
    
    Iterator<String> ids = template.getResultIds();
    
    ArrayList<Map<String, Object>> results = new ArrayList<>();
    
    // Each result id from the template's iterator adds one map to the output array.
    while(ids.hasNext()){
      Map<String, Object> map = toMap(template, ids.next());
      
      results.add(map);
    }
    json.writeObject(results);
  }

  private Map<String, Object> toMap(Template template, String resultid) {
    Map<String, Object> result = new HashMap<>();
    return result;
  }
}
