package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.report.util.AADTReportResultValidator;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.Writer;

/**
 *  Generates a generic message box to show AADT Report page validation messages 
 *  on the Site scratch page, or the Lane scratch page.
 *  The two versions currently render in the same way.  
 */
public class AADTReportResultValidatorMessageBox
{
	private User user;
	
  public AADTReportResultValidatorMessageBox(User user)
  {
    this.user = user;
  }
  
  private String getSiteMessages() 
  {
    StringBuilder result = new StringBuilder();
    result.append("<b>");
    result.append(LanguageLabel.getMessage(916, user)); // error
    result.append("</b><br />");
    
    return result.toString();
  }

  private String getLaneMessages(boolean hasExistingLaneData) 
  {
    StringBuilder result = new StringBuilder();
    
    result.append("<b>");
    result.append(LanguageLabel.getMessage(916, user)); // error
    result.append("</b><br />");
    
    // The extra line about calculating all lanes of a station and year only appears when lane
    // results already exist.
    if ( hasExistingLaneData )
    {
      result.append(LanguageLabel.getMessage(889, user, "")); // Must calculate for all lanes of a station and year.
      result.append("<br />");
    }
    return result.toString();
  }
  
  /**
   * Renders nothing at all when the validator reports no site-level errors or warnings, so callers
   * may invoke this unconditionally.
   */
  public void writeSite(AADTReportResultValidator validator, Writer out) throws Exception 
  {
    if ( !validator.hasSiteLevelErrorsOrWarnings() )
      return;
    
    HTMLTable table = toTable(getSiteMessages());
    HTMLRenderer.render(out, table);
    
  }

  /**
   * Wraps the message in a one-row, one-column table with the red error style and a collapsed 1px
   * solid red border.
   */
  private HTMLTable toTable(String msg) 
	{
		HTMLTable table = new HTMLTable( 0, 1, 0, 1 );
		table.getBodyRow( 0 ).getCell( 0 ).setValue( msg );
		table.getBodyRow( 0 ).setStyleClass( "rederror" );
		table.getTableStyle().boxStyle.borderStyle.collapse();
		table.getTableStyle().boxStyle.borderStyle.setAll( 1, "solid", "red" );
		return table;
	}
  
	/**
	 * Unlike writeSite, the no-error case still writes output: message 978 is written directly and
	 * flushed instead of a table.
	 */
	public void writeLane(AADTReportResultValidator validator, Writer out) throws Exception 
	{
		if (validator.hasLaneLevelErrorsOrWarnings() )
		{
		  String messages = getLaneMessages(validator.hasExistingLaneResult());
		  HTMLTable table = toTable(messages);
		  HTMLRenderer.render(out, table);
		}
		else
		{
		  // 978 The computed one calculated will replace this.
		  out.write(LanguageLabel.getMessage(978, user, ""));
		  out.flush();
		}
	}
  
}
