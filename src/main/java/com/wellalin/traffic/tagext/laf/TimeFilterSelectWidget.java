/*
 * Builds HTML drop-downs of time filter groups with one option group per requested level. It can
 * also emit a generated JavaScript dispatcher that calls a page-supplied function with the chosen
 * group's name and level. toSelect builds the select through toHTMLSelect while collecting each
 * level's group list, then passes those lists to getOnChangeFunctionClosure. print renders the
 * result when given a writer.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLScriptlet;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.ps.PsTimeFilters;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class TimeFilterSelectWidget {
  private final User user;

  private final PsTimeFilters ps;

  public TimeFilterSelectWidget(User user) {
    this.user = user;
    this.ps = WimnetWebHelper.getWimnetService().getPs().getPsTimeFilters();
  }

  /**
   * The built object is returned even after rendering, and when writer is null it is only
   * returned.
   */
  public HTMLObject print(String _name, TimeFilterGroupLevel[] _showWhat, String selectedValue, String onChange, Writer writer) throws Exception {
    HTMLObject select = toSelect(_name, _showWhat, selectedValue, onChange);
    if (writer != null)
      HTMLRenderer.render(writer, select); 
    return select;
  }

  /**
   * A null item comes first and is selected when selectedValue is null. Levels with no groups add
   * no option group, but their empty lists are still appended to outputListOfPrototypes, one entry
   * per requested level.
   */
  public HTMLSelect toHTMLSelect(String _name, TimeFilterGroupLevel[] _showWhat, String selectedValue, List<List<TimeFilterGroup>> outputListOfPrototypes) throws Exception {
    HTMLSelect select = new HTMLSelect();
    select.setName(_name);
    select.addNullItem((selectedValue == null));
    for (int i = 0; i < _showWhat.length; i++) {
      List<TimeFilterGroup> rl = this.ps.getGroups(_showWhat[i]);
      if (outputListOfPrototypes != null)
        outputListOfPrototypes.add(rl); 
      if (rl.size() > 0) {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        for (int x = 0; x < rl.size(); x++) {
          names.add(rl.get(x).getName());
          values.add(rl.get(x).getDescription());
        } 
        select.addOptGroup(getTitle(this.user, _showWhat[i]), names, values, selectedValue);
      } 
    } 
    return select;
  }

  public HTMLObject toSelect(String _name, TimeFilterGroupLevel[] _showWhat, String selectedValue, String onChange) throws Exception {
    List<List<TimeFilterGroup>> listOfPrototypes = new ArrayList<>();
    HTMLSelect select = toHTMLSelect(_name, _showWhat, selectedValue, listOfPrototypes);
    if (onChange != null) {
      HTMLObjectList result = new HTMLObjectList();
      // The wrapper name is derived from the callback, e.g. "pickTf" gives "_onChangepickTf",
      // invoked with the select element.
      String internalFN = "_onChange" + onChange;
      select.getActions().setOnChange(internalFN + "(this)");
      HTMLScriptlet scriptlet = getOnChangeFunctionClosure(listOfPrototypes, internalFN, onChange);
      result.addHTML(scriptlet);
      result.addHTML(select);
      return result;
    } 
    return select;
  }

  /**
   * A null level throws NullPointerException at the switch; any level not listed falls through to
   * the "UNKNOWN TIMEFILTER" text.
   */
  public static String getTitle(User user, TimeFilterGroupLevel level) {
    switch (level) {
      case LOCATION:
        return LanguageLabel.getMessage(714, user);
      case STATION:
        return LanguageLabel.getMessage(715, user);
      case STATIONGROUP:
        return LanguageLabel.getMessage(716, user);
      case WORLD:
        return LanguageLabel.getMessage(717, user);
      case SECONDARY:
        return LanguageLabel.getMessage(718, user);
    } 
    return "UNKNOWN TIMEFILTER " + level;
  }

  /**
   * Emits one if statement per collected group, comparing cb.value with the group name and calling
   * externalFN with that name and the level's string form, e.g. "if (cb.value == 'a') pickTf('a',
   * 'STATION');".
   */
  private HTMLScriptlet getOnChangeFunctionClosure(List<List<TimeFilterGroup>> listOfPrototypes, String internalFN, String externalFN) throws Exception {
    HTMLScriptlet result = new HTMLScriptlet();
    HTMLScriptlet.HTMLScriptletFunction function = result.addFunction(internalFN, "cb");
    for (int i = 0; i < listOfPrototypes.size(); i++) {
      List<TimeFilterGroup> rl = listOfPrototypes.get(i);
      for (int x = 0; x < rl.size(); x++) {
        String name = rl.get(x).getName();
        TimeFilterGroupLevel level = rl.get(x).getLevel();
        function.addCode("  if (cb.value == '" + rl.get(x).getName() + "') " + externalFN + "('" + name + "', '" + level + "');");
      } 
    } 
    return result;
  }
}
