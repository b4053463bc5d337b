/*
 * Produces the co-branding HTML for the organisation tied to the currently configured branding: a
 * logo block for the login page with its own embedded CSS, and a header block. The constructor
 * looks up the branding once, and each render method builds its object tree and writes it to the
 * given writer.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSSBackgroundStyle;
import com.wellalin.htmlutils.CSSFontStyle;
import com.wellalin.htmlutils.CSSTextStyle;
import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLStyleTag;
import com.wellalin.htmlutils.HTMLStyleTag.CSSFragment;
import com.wellalin.traffic.CoBranding;
import com.wellalin.traffic.WimnetWebHelper;

import java.io.Writer;

public class CoBrandDisplay {
	/**
	 * Looked up once per instance; every style, link and text in the login block reads from it.
	 */
	private final CoBranding branding;
	
	public CoBrandDisplay(User user) throws Exception {
    	branding = WimnetWebHelper.getWimnetService().getPs().getPsOrganizations().getOrganization(
    			WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().getCurrentBranding(), true);    					
	}
		
	public void renderLoginTable(Writer out) {
		HTMLObject table = getLoginTable();
		HTMLRenderer.render(out,table);
	}	

	public void renderHeaderTable(Writer out) {
		HTMLObject table = getHeaderTable();
		HTMLRenderer.render(out,table);
	}	

	private HTMLObject getHeaderTable() {
		HTMLObjectList result = new HTMLObjectList();
		return result;
	}
	
	/**
	 * Builds a style tag defining the brandtext, brandurl and tdlogocellstyle classes, then adds
	 * the logo link, the optional company name, the homepage link and the optional slogan. Each
	 * colour is emitted only when its branding value is non-null and non-empty, so otherwise the
	 * page's inherited colours apply.
	 */
	private HTMLObject getLoginTable() {
		HTMLObjectList result = new HTMLObjectList();
		// The container uses tdlogocellstyle, which the style tag below defines to centre its
		// contents and apply the branding colours.
		result.setStyleClass("tdlogocellstyle");
		HTMLStyleTag style = new HTMLStyleTag();
		result.addHTML(style);
		CSSFragment bf = style.addItem(".brandtext");
		CSSFontStyle font = new CSSFontStyle();
		bf.add(font);
		font.setFontFamily("Verdana");
		font.setFontSizePx(18);
		if(branding.fontColor != null && branding.fontColor.length() > 0) {
			CSSTextStyle text = new CSSTextStyle();
			bf.add(text);
			text.setColor(branding.fontColor);
		}
		CSSFragment af = style.addItem(".brandurl");
		CSSTextStyle ts = new CSSTextStyle();
		af.add(ts);
		ts.setTextDecoration("none");
		if(branding.fontColor != null && branding.fontColor.length() > 0) {
			ts.setColor(branding.fontColor);
		}
		CSSFragment tdlogocellstyle = style.addItem(".tdlogocellstyle");
		ts = new CSSTextStyle();
		tdlogocellstyle.add(ts);
		ts.setTextAlign(CSS_Constants.center);
		if(branding.fontColor != null && branding.fontColor.length() > 0) {
			ts.setColor(branding.fontColor);
		}
		if(branding.backgroundColor != null && branding.backgroundColor.length() > 0) {
			CSSBackgroundStyle bgs = new CSSBackgroundStyle();
			tdlogocellstyle.add(bgs);
			bgs.setBackgroundColor(branding.backgroundColor);
		}

		HTMLAnchor a = new HTMLAnchor();
		a.setToOpenNewWindow();
		a.setHref(branding.getCompanyUrl());
		HTMLImage img = new HTMLImage();
		img.setSrc(branding.companyLogo_Url);
		img.setTitle(branding.companyName);
		img.getImgStyle().boxStyle.borderStyle.setAll(1, "none", "black");
		// The height is set only when positive; otherwise the image keeps its own size.
		if(branding.companyLogo_Height > 0) img.setHeight(branding.companyLogo_Height);
		a.setText(img);
		result.addHTML(a);
		result.addBR();
		
		// The company name is written as text only when the logo does not already show it.
		if(!branding.companyLogo_DisplaysName) {
			result.addDIV(null, branding.companyName).setStyleClass("brandtext");
		}
		a  = new HTMLAnchor();
		result.addHTML(a);
		a.setStyleClass("brandurl");
		a.setToOpenNewWindow();
		a.setHref(branding.getCompanyUrl());
		a.setText(branding.getCompanyHomepageTitle()); 
		result.addBR();
		// The slogan needs at least two characters and is wrapped in double quotes.
		if(branding.companySlogan != null && branding.companySlogan.length() > 1) {
			result.addText("\""+branding.companySlogan+"\"", false, true);
		}
		return result;
	}
}
