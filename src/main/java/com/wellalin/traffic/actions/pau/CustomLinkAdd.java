/*
 * Implements the 'customlink' command, which lists, deletes or adds links stored in the service's
 * custom-link store. doPerform picks the mode from the parameters: none lists every link, 'delete'
 * removes one by ID, and anything else adds a link. Adding goes through addLink, which builds the
 * link with a fresh ID, runs validate to reject bad input and adjust the position, and then stores
 * it. For the customdoc type the named document is copied into the link's folder and the record is
 * stored a second time with the file name as its URL. The returned link ID is what gets printed on
 * completion.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.ApplicationFeatureMenuSystem;
import com.wellalin.traffic.ExternalLink;
import com.wellalin.traffic.ExternalLinkLocationType;
import com.wellalin.traffic.WimnetProgressMeter;

import java.io.File;
import java.util.List;

/**
 * Lists, registers or deregisters a link that a user could later click on.
 */
public class CustomLinkAdd extends WellalinSystemCommand {
  
  /**
   * Registers the command name and visibility, and asks for the return value (the new or deleted
   * link ID) to be printed when the command finishes.
   */
  @Override
  public void initInfo(WellalinSystemCommandInfo result) {
    result.command = "customlink";
    result.visibility = CommandVisibility.needsupport;
    result.summaryInfo = "Lists, adds or deletes custom links";
    result.returnValue = "Link ID";
    result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
    result.since = 47;
  }
  
  @Override
  public void printHelpUsage(User user, MonitorDisplay out) {
    out.printCommandSyntax(super.getCommand(), "linktype,position,title,url");
    out.printHelpParameter("linktype", ParamRequiredStatus.always, "Determines what type of link is being registered", null, ExternalLinkLocationType.values());

    // Builds the list of allowed 'menu' positions from the menu types flagged canAddCustomLink, so
    // the help text follows that enum as it changes.
    StringBuilder menuHelpOptions = new StringBuilder("For the 'menu' linktype, the options are:");
    for(ApplicationFeatureMenuSystem.ApplicationFeatureMenuType mft: ApplicationFeatureMenuSystem.ApplicationFeatureMenuType.values()) {
      if(mft.canAddCustomLink) {
        menuHelpOptions.append(" '"); menuHelpOptions.append(mft.name()); menuHelpOptions.append("'");
      }
    }    

    out.printHelpParameter("position", ParamRequiredStatus.always, "Which menu, screen, vehicle classifier, etc to attach the link to. " + menuHelpOptions.toString());
    out.printHelpParameter("title", ParamRequiredStatus.always, "A title for the link");
    // The no-commas rule exists because parameters are split on commas, and validate rejects any
    // URL that contains one.
    out.printHelpParameter("url", ParamRequiredStatus.depends, "The link URL. If specified, this must have not any commas in it");
    
    out.printExample(getCommand(), "", "Prints all registered custom links", null);
    
    out.printExample(getCommand(), ExternalLinkLocationType.rfc.name() + ",mdotrfc,Road classes used in Mississippi,http://www.gomdot.com/content/rfcatmdot.pdf", 
            "Attaches a web site link to the road functional classification system 'mdotrfc'", null);  
    out.printExample(getCommand(), ExternalLinkLocationType.menu.name() + ",help,Australian WIM User,http://www.roadscales.example", 
            "Adds the 'WIM User' web site to the 'help' menu", null);  
    out.printExample(getCommand(), ExternalLinkLocationType.udvc.name() + ",fhwaschemef,Scheme F Documentation,http://www.fhwa.dot.gov/policy/ohpi/vehclass.htm", 
            "Adds a link on the 'Scheme F' vehicle classifier screen to information on the web", null);
    out.printExample(getCommand(), ExternalLinkLocationType.arcgisonline.name() + ", ,Report for Permanent Counters,1428298ecfa1422a88134f9cc8e70727", 
            "Adds a link called 'Report for Permanent Counters' to open ArcGIS Online and point to the map with the given ID", null);
    out.printExample(getCommand(), ExternalLinkLocationType.customdoc.name() + ", ,ATR Loading Instructions,tsdl://atrinst.doc", 
            "Adds the document 'atrinst.doc' located in your data loader home folder to the help documentation", null);
    // The '$' here is turned into '/' by validate for gctraffic links, so 'au$stategrowth' is
    // stored as 'au/stategrowth'; a literal '/' would not be split, but '$' keeps the example
    // consistent with how positions are normalised.
    out.printExample(getCommand(), ExternalLinkLocationType.gctraffic.name() + ",au$stategrowth,Public Traffic Data", 
            "Connects to a SOLVEDEX Traffic ID called 'au/stategrowth'", null);
    
    out.printCommandSyntax(super.getCommand(), "delete,linkid");
    out.printExample(getCommand(), "delete,1331446596141", "Deletes the custom link with ID '1331446596141'", "Links that represents menu items take effect from the next time users login");
  }
  
  @Override
  protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
    // Stays null when listing, so nothing is printed as a return value in that mode.
    String result = null;
    if(command.numberOfParams() > 0) {
      // In delete mode the second parameter is the link ID, and it is also returned so that it is
      // printed.
      if(command.getParam(0).equals("delete")) {
        result = command.getParam(1);
        super.getService().getCustomLinks().deleteLink(result);
      } else {
        // The URL is optional: with only three parameters, as in the gctraffic example, the link
        // is stored with a null URL, and validate skips the comma check.
        String url = command.numberOfParams() >= 4 ? command.getParam(3) : null;
        result = addLink(env.getUser(), command.getParam(0), command.getParam(1), command.getParam(2), url);
      }
    } else {
      showAllLinks(env.getUser(), consoleOut);
    }
    return result;
  }

  private String addLink(User user, String linkLocationType, String position, String desc, String url) throws Exception {
    ExternalLink link = new ExternalLink();
    // The link ID is the service's unique numeric ID written as a decimal string; this same string
    // is later used with 'delete'.
    String linkid = Long.toString(super.getService().uniqueId());
    // valueOf is exact and case-sensitive, so an unknown or wrongly cased type throws before
    // anything is built or stored.
    ExternalLinkLocationType linktype = ExternalLinkLocationType.valueOf(linkLocationType);
    link.setAll(linkid, linktype, position, desc, url, user.getName());      
    
    // Validation runs before the first store so a rejected link is never saved; it may also
    // rewrite the position (gctraffic), and the rewritten value is what gets stored.
    validate(link);
    
    // store returns the folder for this link's record; the customdoc branch copies the document
    // into that folder.
    File folder = super.getService().getCustomLinks().store(link);
    
    // Attachment is the special case. It will actually bundle the URL/document with the link record           
    if (linktype == ExternalLinkLocationType.customdoc) {
      File tempFolder = new File(super.getService().getConfiguration().getTempDir());
      ExternalContentInputFile ecif = super.newFileStream(url, tempFolder);
      try {
        File newFile = new File(folder, ecif.getName());
        // If a file with the same name is already in the link folder, it is kept and not
        // overwritten.
        if(!newFile.exists()) {
          ecif.copyTo(newFile);
        }
        // Replaces the original URL with the name of the copied file, then stores the record again
        // so that it refers to the bundled copy.
        link.setAll(linkid, linktype, position, desc, ecif.getName(), user.getName());
        super.getService().getCustomLinks().store(link);        
      } finally {
        // Closed in finally so the input stream is released even when the copy or the second store
        // fails.
        ecif.close();
      }
    }
    return linkid;
  }
  
  // Checks for some common mistakes - eg menu or vehicle classifier doesnt exist
  private void validate(ExternalLink link) throws Exception {
    if(link.getURL() != null) {
      // Any comma in the URL fails the command, because a comma would split the URL into extra
      // parameters.
      if(link.getURL().indexOf(',') > -1) {
        throwException("URL must not contain commas");
      }
    }
    
    String position = link.getPosition();
    // Only menu, udvc and decoder positions are checked against what exists; gctraffic only has
    // its position rewritten, and every other type is accepted as given.
    switch(link.getLocationType()) {
      case menu:
        boolean foundMenu = false;
        for(ApplicationFeatureMenuSystem.ApplicationFeatureMenuType mft: ApplicationFeatureMenuSystem.ApplicationFeatureMenuType.values()) {
          // Matches the position exactly against the enum constant name; unlike the help text,
          // this check does not look at canAddCustomLink.
          if(position.equals(mft.name())) {
            foundMenu = true;
            break;
          }
        }
        if(!foundMenu) { throwException("Menu not supported: " + position); }
        break;
      case udvc:
        if(!super.getService().getUDVCQuery().hasClassifier(position)) {
          throwException("Vehicle classifier not available: " + position);
        }
        break;
      case decoder:
        if(!super.getService().getFileReaders().isLicensed(position)) {
          throwException("File decoder not available: " + position);
        }
        break;
      case gctraffic:
        link.setPosition(link.getPosition().replace('$', '/'));
        break;
      default:
        break;


    }
  }
  
  /**
   * Loops over every location type in enum order and asks the store for that type's links, so the
   * rows come out grouped by type.
   */
  private void showAllLinks(User user, MonitorDisplay consoleOut) throws Exception {
    consoleOut.printHeaderRow(new String[] {"Link ID", "Link Type", "Value", "Creator", "Title", "Link"});
    ExternalLinkLocationType[] allLinkTypes = ExternalLinkLocationType.values();
    for(ExternalLinkLocationType llt: allLinkTypes) {
      List<ExternalLink> links = super.getService().getCustomLinks().getLinks(llt);
      for(ExternalLink el: links) {
        // The row columns follow the header order: the ID, the type's description, the position,
        // the creator, the title (kept as the description), and the URL.
        consoleOut.printBodyRow(new Object[] { el.getId(), el.getLocationType().getDescription(), el.getPosition(), el.getCreator(), el.getDescription(), el.getURL() });
      }
    }
    consoleOut.printCloseTable();
  }  
}
