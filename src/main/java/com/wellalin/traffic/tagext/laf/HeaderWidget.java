/*
 * Renders the header bar of a traffic page as a one-row HTML table. The cells are a title, an
 * optional page icon, a co-branding cell and an optional toolbar. The constructor fills the
 * options from the service's compatibility settings, its license and the security broker's
 * read-access checks for the given user. print opens the table and row and delegates the cells to
 * version2. Inside the toolbar, writeStationContextMenu and getStationContextPopupList build the
 * station menu, and each button goes through the writeImgWithTD overloads. showToolbar is false
 * unless the caller sets it before print, so by default no toolbar is written.
 */
package com.wellalin.traffic.tagext.laf;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLList;
import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.ApplicationFeature;
import com.wellalin.traffic.CoBranding;
import com.wellalin.traffic.TrafficServerSecuredResource;
import com.wellalin.traffic.TrafficServerSecurityBroker;
import com.wellalin.traffic.WarningMessageSystem;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.tagext.ConvertWriter;
import com.wellalin.traffic.thirdparty.google.GoogleStaticMap;

import jakarta.servlet.http.HttpServletRequest;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

/**
 * Creates header/navigation bar for traffic web application.
 * 
 */
public class HeaderWidget
{

	/**
	 * Inner, non-static class, so instances belong to a HeaderWidget. options.user, inherited from
	 * WidgetOptions, is handed on to SiteHTMLFocusWidget and to the station-link feature lookup.
	 */
	public class HeaderWidgetGeneralOptions extends WidgetOptions
	{

		public HeaderWidgetGeneralOptions(User user) { super(user); }
		/**
		 * Created together with the general options; the HeaderWidget constructor then overwrites
		 * most of its flags.
		 */
		public final HeaderWidgetStationOptions stationOptions=new HeaderWidgetStationOptions();

		public int MONITOR_VERSION = 1;
		public boolean oldOrNewVersion() { return MONITOR_VERSION==1; }
		public boolean usingIcons = true;
		public boolean oldOrNewVersion;
		public boolean showToolbar;

		/**
		 * Both default to true and the constructor leaves them alone, so only a caller can turn
		 * off the location combo box or the PAU button.
		 */
		public boolean addLocationComboBox = true;
		public boolean addTIDAndPAU = true;
	}
	
	public class HeaderWidgetStationOptions
	{
		public boolean addGoogleMap = true;
		public boolean showStationFilesLink;
		public boolean showSurveys;
		public boolean useFHWAStyle;
	}

	
	/**
	 * Each service lookup may throw, and any failure aborts construction. The station flags
	 * reflect the user's access at construction time, not at print time.
	 */
	public HeaderWidget(User user) throws Exception
	{
		options=new HeaderWidgetGeneralOptions(user);
		
		TrafficServerSecurityBroker authman=WimnetWebHelper.getWimnetService().getSecurityBroker();

		options.usingIcons=WimnetWebHelper.getWimnetService().getCompatibility().useIcons();
		options.stationOptions.addGoogleMap=WimnetWebHelper.getWimnetService().getCompatibility().useGoogleStaticMap();
		options.stationOptions.useFHWAStyle=WimnetWebHelper.getWimnetService().getLicense().hasFHWA(); 
		options.stationOptions.showStationFilesLink=authman.hasReadAccess(user,TrafficServerSecuredResource.STATIONS);
		// && short-circuits, so without a surveys license the SURVEYS access check is never made.
		options.stationOptions.showSurveys=WimnetWebHelper.getWimnetService().getLicense().hasSurveys()
				  && authman.hasReadAccess(user,TrafficServerSecuredResource.SURVEYS);

	}
	
	public final HeaderWidgetGeneralOptions options;
	
	/**
	 * The writer is converted to a PrintWriter first because every helper below writes through
	 * PrintWriter. The table and row opened here are closed only after version2 returns, so
	 * version2 must emit complete td cells.
	 */
	public final void print(PageDescriptor descriptor,BIASServletRequestWrapper req,HttpServletRequest request,Object param,Writer writer) throws Exception
	{
		PrintWriter out=ConvertWriter.toPW(writer);
		
		String DEFAULT_PAGEID_PARAMETER="actionid";
		String DEFAULT_HOMEPAGE="userprofile";
		String actionId=req.getParameter(DEFAULT_PAGEID_PARAMETER,DEFAULT_HOMEPAGE);
		
		// With no descriptor the title is null, and PrintWriter.print writes it as the text
		// "null".
		String title=descriptor!=null?descriptor.getTitle(req):null;

		out.println("<table style=\"width: 100%; border-spacing: 0px; border-bottom:"
			+ " silver solid 1px; white-space: nowrap; background-color: #E8E8E8\">"); 
		out.println("  <tr>"); 

		version2(req,request,descriptor,title,actionId,out);

		out.println("  </tr>");
		out.println("</table>");
	}

	/**
	 * Emits cells in a fixed order: title, optional icon, partner or blank cell, then the toolbar.
	 * It returns 3 when the toolbar cell is written and 2 otherwise; the icon cell is not counted.
	 */
	private int version2(BIASServletRequestWrapper req,HttpServletRequest request,PageDescriptor descriptor,String title,String actionId,PrintWriter out) throws Exception
	{
		String img=null;

		// The icon needs all three conditions. For example, getIconURL() returning "stations"
		// gives RES_DIR + "btn/stations.png", drawn 32 pixels high.
		if (options.usingIcons) if (descriptor!=null) if (descriptor.hasIcon())
		{
				String imgURL=WimnetKeys.RES_DIR + "btn/" + descriptor.getIconURL()+".png"; 
				img="<img src=\"" + imgURL + "\" style=\"border: none; padding-left: 5px; padding-right: 5px;\" height=\"32\"/>";						
		}
		
		out.print("    <td id=\"titleline\" style=\"white-space:nowrap;\" nowrap=\"nowrap\">");
		out.print(title);
		out.println("</td>"); //<!-- End of title cell -->

		if (img!=null) { out.print("<td width=\"30\">"); out.print(img); out.print("</td>"); }
		
		CoBranding branding=WimnetWebHelper.getWimnetService().getPs().getPsOrganizations().getOrganization(WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().getCurrentBranding(), true);

		out.println("    <td id=\"sysmessages\">");
		
		// A default branding leaves the cell as a non-breaking space, which keeps the empty td
		// from collapsing.
		if (!branding.isDefault())
		{
			HTMLTable table=partnerTable(branding);
			HTMLRenderer.render(out,table);
		}
		else
		{
			out.print("&nbsp;");
		}
		out.println("</td>"); //<!-- End of system messages cell -->

		if (options.showToolbar)
		{
			out.println("<td valign=\"bottom\" width=\"140px\">");
			out.println("<table class=\"toolbar\">");
			out.println("<tr>");
			
			// The station menu's cells come first in the toolbar row. If the request has no
			// location context, nothing is written for it.
			writeStationContextMenu(out,req.getLocationContext(),WimnetWebHelper.getScreenController(request));
			// The PAU button is padded by a 5-pixel spacer cell on each side.
			if (options.addTIDAndPAU)
			{
				writeSpacerImg(out,true,5,1);
				writeImgWithTD(out,true,"toolbarTD","toolbtnimage","pau_btn.png",-1,-1,options.getMessage(400),"showPAU()");
				writeSpacerImg(out,true,5,1);
			}
			writeImgWithTD(out,true,"toolbarTD","toolbtnimage","activity2_btn.gif",-1,-1,options.getMessage(1082),"openActivity()");
			writeImgWithTD(out,true,"toolbarTD","toolbtnimage","editprofile2_btn.gif",-1,-1,options.getMessage(15),"showUserProfile()");
			writeImgWithTD(out,true,"toolbarTD","toolbtnimage","help_btn.gif",-1,-1,options.getMessage(1195),"openHelp()"); //Help
				WarningMessageSystem wms=WimnetWebHelper.getWimnetService().getWarningMessageSystem();
				// The hint icon appears only when an action id exists and the warning system has a
				// screen message registered for that id.
				if (actionId!=null&&wms.hasScreenMessage(actionId))
				{
					HTMLObjectList imgHint=HintPopup.makeHintImg(actionId,false);
					writeImgWithTD(out,true,"toolbarTD",imgHint);
				}
			// A 10-pixel spacer separates logoff from the other buttons, and a 40-pixel spacer
			// follows it.
			writeSpacerImg(out,true,10,1);
			writeImgWithTD(out,true,"toolbarTD","toolbtnimage","logoff2_btn.gif",-1,-1,options.getMessage(1194),"logout()"); //Exit button
			writeSpacerImg(out,true,40,1);
			out.println("</tr></table>");
			out.println("</td>"); //<!-- End of toolbar cell -->
		
			return 3;
		}
		else 
		{
			// Writes an element with id nav2 in place of the toolbar. This is the same id the
			// station menu's ul uses, so one page carries only one of them.
			out.println("<href id=\"nav2\" />");
		}
		
		return 2;
	}

	/**
	 * A slogan shorter than this is shown in the cell. At exactly 80 characters, or longer, or
	 * when null, it goes to the logo's title instead.
	 */
	private int MAX_SLOGAN_LENGTH=80;
	
	/**
	 * Builds a 1x2 table. Cell 0 holds the logo, 30 pixels high. Cell 1, left-aligned and given
	 * the branding background colour when one is set, holds the name and slogan list. A font
	 * colour, when set, applies to the whole table.
	 */
	private HTMLTable partnerTable(CoBranding branding)
	{
		HTMLTable result=new HTMLTable(1,2);
		result.getTableStyle().boxStyle.borderStyle.collapse();
		result.getTableStyle().textStyle.noWrap();
		result.getTableStyle().fontStyle.setFontFamily("Verdana");
		result.getTableStyle().fontStyle.setFontSizePx(11);
		result.getTableStyle().textStyle.setTextAlign(CSS_Constants.center);
		result.getTableStyle().textStyle.noWrap();
		if (branding.fontColor!=null) { result.getTableStyle().textStyle.setColor(branding.fontColor); }

		HTMLImage logo=new HTMLImage(branding.companyLogo_Url);
		logo.getImgStyle().boxStyle.setMargin(0,5,0,0);
		logo.setHeight(30);
		logo.setRole("presentation");
		result.setBodyCell(0,0,logo);
		result.getBodyRow(0).getCell(1).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
		if (branding.backgroundColor!=null) { result.getBodyRow(0).getCell(1).getCellStyle().backgroundStyle.setBackgroundColor(branding.backgroundColor); } 
		result.getBodyRow(0).getCell(1).getCellStyle().textStyle.noWrap();

		HTMLObjectList list=new HTMLObjectList();
		// The company name is added only when the logo image does not already show it, and a line
		// break follows it.
		if (!branding.companyLogo_DisplaysName)
		{
			list.addText(branding.companyName,true,false).filterText=false;
			list.addBR();
		}
		// long slogans go into the logo tooltip instead of the cell
		if (branding.companySlogan!=null && branding.companySlogan.length()<MAX_SLOGAN_LENGTH)
		{
			list.addText(branding.companySlogan,false,true).filterText=false;
		}
		else
		{
			logo.setTitle(branding.companySlogan);
		}
		
		result.setBodyCell(0,1,list);
		
		return result;
	}
	
	/**
	 * Writes nothing when the context is null. With a station, it writes the short text cell, an
	 * optional combo box, a spacer, and a ul/li dropdown whose li holds the button and the popup
	 * list. Without a station, it writes "[None selected]" and a two-entry list: change location
	 * and view station.
	 */
	private void writeStationContextMenu(PrintWriter out,LocationContext lc,CentralScreenController scr) throws Exception
	{
		final String UL_ID="nav2";
		final String NONE_LBL="None selected";
		
		if (lc!=null)
		{
			TrafficMonitoringStation station=lc.getSite();
			if (station!=null)
			{
				out.println("<td class=\"contexttext\">");
				out.println(getContextShortText(station));
				out.println("</td>");
			
				if (options.addLocationComboBox)
				{
					out.println("<td class=\"contexttext\">");		
					SiteHTMLFocusWidget shfw=new SiteHTMLFocusWidget(options.user);
					shfw.printAsComboBox(out,lc,options.stationOptions.useFHWAStyle);
					out.println("</td>");
				}
				
				writeSpacerImg(out,true,5,1);
				
				out.println("<td class=\"toolbarTD\">");
				out.println("<ul id=\""+UL_ID+"\">");
				out.print("  <li id=\"A_999\">"
					+"<div class=\"contextbtnimage\">");
				// hasTD is false, so the button image is rendered directly inside the div and not
				// in its own cell.
				writeImgWithTD(out,false,null,null,"stationcontext2_btn.gif",-1,-1,options.getMessage(1193),null);
				out.println("</div>");
			
				HTMLList stationContext=getStationContextPopupList(station,lc,scr);
				HTMLRenderer.render(out,stationContext);
				out.println("  </li>");
				out.println("</ul>");
				out.println("</td>");
			}
			else
			{
				out.println("<td class=\"contexttext\">");
				out.println("["+NONE_LBL+"]&nbsp;<br />&nbsp;");							
				out.println("</td>");
				writeSpacerImg(out,true,5,1);
				
				out.println("<td class=\"toolbarTD\">");
				out.println("<ul id=\""+UL_ID+"\">");
				out.print("  <li id=\"A_999\">"
					+"<div class=\"contextbtnimage\">");
				writeImgWithTD(out,false,null,null,"stationcontext2_btn.gif",-1,-1,options.getMessage(1193),null);
				out.println("</div>");				
				
				HTMLList stationContext=new HTMLList(false);
				stationContext.addItemAnchor(new HTMLAnchor(WimnetKeys.IP_JSP + "?actionid=changeloc", options.getMessage(122)));
				stationContext.addItemAnchor(new HTMLAnchor(WimnetKeys.IP_JSP + "?actionid=siteview", options.getMessage(1057))); 
				HTMLRenderer.render(out,stationContext);
				
				out.println("  </li>");
				out.println("</ul>");
				out.println("</td>");
			}
			out.flush();
		}
	}

	/**
	 * Entries are added in this order: map, view station, change location, data drill, the two
	 * publication summaries, surveys, region, files and site, then feature-supplied links. The
	 * list is rendered in that order.
	 */
	private HTMLList getStationContextPopupList(TrafficMonitoringStation station,LocationContext lc,CentralScreenController scr)
	{
		HTMLList stationContext=new HTMLList(false);
		if (options.stationOptions.addGoogleMap)
		{
			addGoogleMap(station,stationContext);
		}
		
		HTMLAnchor viewstation=ViewStationHTMLAnchor.viewStation(station,options.getMessage(1057));
		stationContext.addItemAnchor(viewstation);
		
		stationContext.addItemAnchor(new HTMLAnchor(WimnetKeys.IP_JSP + "?actionid=changeloc", options.getMessage(122)));
 
		// The data-drill entry appears only for a station with a positive size(). Its parameter
		// uses the internal id (getId), while the window name uses the client id.
		if (station.size()>0)
		{
			addInformationWindowWidget("datadrill",78,station.getClientID(),"siteid="+station.getId(),scr,stationContext);
		}

		// If currentYear() returns Y, then toYear is Y-1 and fromYear is Y-16, so the trend range
		// covers 16 years and excludes the current one.
		int toYear=TimeUtils.currentYear()-1;
		int fromYear=toYear-15;
		String openSimpleTrendsDataParams="style=keytrendstable&siteid="+station.getClientID()+"&_yearfrom="+fromYear+"&_yearto="+toYear+
			"&property=aadt"
			;
		addInformationWindowWidget("pubsummary",2126,station.getClientID(),openSimpleTrendsDataParams,scr,stationContext);
		String openPubsDataParams="style=simplepub&siteid="+station.getClientID()+"&_yearfrom="+fromYear+"&_yearto="+toYear+
			"&property=aadt"
			;
		addInformationWindowWidget("pubsummary",256,station.getClientID(),openPubsDataParams,scr,stationContext);
		if (station.getLRSId()!=null)
		{
		}

		if (options.stationOptions.showSurveys)
		{
			HTMLAnchor surveyhistory=ViewStationHTMLAnchor.viewSurveyHistory(station.getClientID(),options.getMessage(1114));
			stationContext.addItemAnchor(surveyhistory);
			
			HTMLAnchor newsurvey=ViewStationHTMLAnchor.newSurvey(station.getClientID(),options.getMessage(1144));
			stationContext.addItemAnchor(newsurvey);
		}
		
		// The region link is labelled "Stations in " followed by the region name, and is skipped
		// when the station has no primary region.
		if (station.getPrimaryRegionID()!=null)
		{
			stationContext.addItemAnchor(new HTMLAnchor(StationFinderSelectionForm.getSimpleLinkForSearchByRegionAndOtherGroup(station.getPrimaryRegionID(),null),"Stations in " + station.getPrimaryRegionName()));
		}		
		
		if (options.stationOptions.showStationFilesLink)
		{
				// The time bounds are millisecond timestamps from TimeUtils.newCalendar for the
				// current year and the next, each with month 0 and day 1.
				HTMLAnchor filesLink=ViewStationHTMLAnchor.viewLoadedFiles(station.getId(),TimeUtils.newCalendar(TimeUtils.currentYear(),0,1).getTimeInMillis(),TimeUtils.newCalendar(TimeUtils.currentYear()+1,0,1).getTimeInMillis(),options.getMessage(35));
				stationContext.addItemAnchor(filesLink);
				HTMLAnchor siteLink=new HTMLAnchor(WimnetKeys.IP_JSP + "?actionid=site&siteid="+station.getId(),options.getMessage(154));
				stationContext.addItemAnchor(siteLink);
		}
		
		// Selectors are fetched for the "stncontextmnu" key over the context's time window for
		// this user. Each selector's info links are appended as plain anchors, in order.
		List<ApplicationFeature.StationLinkSelector> links=WimnetWebHelper.getWimnetService().getFeatures().getStationLinkSelectors("stncontextmnu",lc.getFromTime(),lc.getToTime(),options.user);
		for (ApplicationFeature.StationLinkSelector fs : links)
		{
			List<ApplicationFeature.StationInformationLink> sils=fs.getInfoLinks(station,station.getClientID()); 
			for (ApplicationFeature.StationInformationLink sil : sils)
			{
				stationContext.addItemAnchor(new HTMLAnchor(sil.linkToURL,sil.label));
			}
		}

		return stationContext;
	}
	
	/**
	 * Builds a 210x100 static map at zoom 11, centred on getLatLng() and carrying a red mid-size
	 * marker at the same point. The map's toString() becomes the image source.
	 */
	private void addGoogleMap(TrafficMonitoringStation station,HTMLList stationContext)
	{
		GoogleStaticMap gsm=new GoogleStaticMap(station.getLatLng()[0],station.getLatLng()[1]);
		gsm.height=100; gsm.width=210; gsm.zoom=11;
		gsm.addMarker(station.getLatLng()[0],station.getLatLng()[1],"red",GoogleStaticMap.StaticMapMarkerSize.mid);
		HTMLImage googleImage=new HTMLImage(gsm.toString());
		googleImage.getImgStyle().boxStyle.borderStyle.setAll(1,"solid","gray");
		stationContext.addItemImage(googleImage);
	}

	/**
	 * Builds "[<b>client id</b>] ", then the region name or else the city, each followed by a line
	 * break, then the road, else the posted route, else a non-breaking space. For example, id 101,
	 * no region, city Springfield, empty road and route 66 give "[<b>101</b>] Springfield<br
	 * />66".
	 */
	private String getContextShortText(TrafficMonitoringStation station)
	{
			StringBuilder context=new StringBuilder("[<b>");
			context.append(station.getClientID());
			context.append("</b>] ");

			if (station.getPrimaryRegionName()!=null) { context.append(station.getPrimaryRegionName()); context.append("<br />"); } 
			else if (station.getCity()!=null) { context.append(station.getCity()); context.append("<br />"); }

		if (station.getRoad()!=null&&station.getRoad().length()>0)
		{
			context.append(station.getRoad());
		}
		else if (station.getPostedRouteNumber()!=null)
		{
			context.append(station.getPostedRouteNumber());
		}
		else
		{
			context.append("&nbsp;");
		}

		return context.toString();
	}

	/**
	 * A spacer gets no style class, title or click handler, and carries role "presentation".
	 */
	private void writeSpacerImg(PrintWriter out,boolean hasTD,int width,int height) throws Exception
	{
		writeImgWithTD(out,hasTD,null,null,"spacer.gif",width,height,null,null,"presentation");
	}	
	
	/**
	 * Identical to the ten-argument overload except that no role is set on the image.
	 */
	private void writeImgWithTD(PrintWriter out,boolean hasTD,String tdClassName,String imgClassname,String imgSrc,int width,int height,String alt,String onClickFunction) throws Exception
	{
		HTMLImage img=new HTMLImage(WimnetKeys.RES_DIR+imgSrc);
		img.setHeight(height);
		img.setWidth(width);
		img.setStyleClass(imgClassname);
		img.setTitle(alt);
		img.getActions().setOnClick(onClickFunction);
		writeImgWithTD(out,hasTD,tdClassName,img);
	} 
	
	private void writeImgWithTD(PrintWriter out,boolean hasTD,String tdClassName,String imgClassname,String imgSrc,int width,int height,String alt,String onClickFunction,String role) throws Exception
	{
		HTMLImage img=new HTMLImage(WimnetKeys.RES_DIR+imgSrc);
		img.setHeight(height);
		img.setWidth(width);
		img.setStyleClass(imgClassname);
		img.setTitle(alt);
		img.setRole(role);
		img.getActions().setOnClick(onClickFunction);
		writeImgWithTD(out,hasTD,tdClassName,img);
	}
	
	/**
	 * Wraps the rendered object in a td, with the class attribute only when one is given, if hasTD
	 * is set. It flushes after each image.
	 */
	private void writeImgWithTD(PrintWriter out,boolean hasTD,String tdClassName,HTMLObject img) 
	{

		if (hasTD)
		{
			out.print("<td");
			if (tdClassName!=null)
			{
				out.print(" class=\""+tdClassName+"\"");
			}
			out.print('>');
		}
		
		HTMLRenderer.render(out,img);
		
		if (hasTD)
		{
			out.println("</td>");
		}
		
		out.flush();
	}
	
	/**
	 * The onclick script comes from scr.ajax.getHTMLWidget, targeting a window named "INFO_WINDOW"
	 * plus the station id. That script becomes the onclick of an anchor labelled with message
	 * labelID.
	 */
	private void addInformationWindowWidget(String widgetID,int labelID,String stationID,String otherParams,CentralScreenController scr,HTMLList result)
	{
		String openPubsData=scr.ajax.getHTMLWidget(widgetID,otherParams,"INFO_WINDOW"+stationID);
		HTMLAnchor openPubsDataLink=HTMLAnchor.createAsOnclick(options.getMessage(labelID),openPubsData);
		result.addItemAnchor(openPubsDataLink);
	}

}
