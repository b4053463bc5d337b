/*
 * Renders each received vehicle as an HTML side view onto the consumer's PrintWriter through a
 * VehicleHTMLRenderer. beforeOpen reads process properties into the renderer options and writes
 * the page start. doFilter draws each vehicle, and beforeClose writes the page end. With
 * showoperations true the output is a full page with a form, scripts and action buttons, and its
 * footer reports the vehicle count. Otherwise the output is a stylesheet link wrapped by the
 * printHTMLStart and printHTMLEnd hooks that subclasses fill.
 */
package com.wellalin.traffic.filters;

import bias.security.User;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.tagext.laf.VehicleHTMLRenderer;

import java.io.PrintWriter;

public class VehicleHTMLWriter extends VehicleConsumer {
	
	/**
	 * setUser replaces this renderer, so it must be called before beforeOpen configures the
	 * options.
	 */
	protected VehicleHTMLRenderer renderer = new VehicleHTMLRenderer(null);
	protected boolean writeOperation = false;
	private boolean showVendorCodeHRef = false;
	/**
	 * Read from the tagid property in beforeOpen; stays -1 when the property is absent or not
	 * numeric.
	 */
	private int tagid = -1;
	
	public int[] countVehicles = new int[32];
	
	public VehicleHTMLWriter() { 
		super(1,false);
	}
	
	public void setUser(User user) {
		renderer = new VehicleHTMLRenderer(user);
	}
	
	/**
	 * The options are set before anything is written, because the header's buttons and messages
	 * come from them.
	 */
	public void beforeOpen() throws Exception {
		writeOperation = super.getProcessProperty("showoperations",false);
		tagid = (int)super.getProcessProperty("tagid",-1L);
		UnitFormatter.Units units = UnitFormatter.Units.METRIC;
		try {
			String _units = super.getProcessProperty("units");
			// A missing or unrecognised units value throws inside the try and leaves METRIC.
			if (units != null) units = UnitFormatter.Units.valueOf(_units.toUpperCase());
		}
		catch (Exception ex) { }
		if (super.getProcessProperty("showvehicleclass", false)) renderer.options.showClassNumber = false; 
		renderer.setOptionsForStandardSideView(30,12,writeOperation,showVendorCodeHRef,false,showPhotoType());
		renderer.options.setUnits(units);
		// The operations header calls printHTMLStart itself at its end, so both branches open the
		// subclass content exactly once.
		if (writeOperation) writeHeader(super.getPrintWriter());
		else {
			this.printStyle(super.getPrintWriter());
			printHTMLStart(super.getPrintWriter());
		}
	}
	
	/**
	 * Mirrors beforeOpen: in operations mode the footer closes the form and the page; otherwise
	 * only the end hook runs.
	 */
	public void beforeClose() throws Exception {
		if (writeOperation) writeFooter(super.getPrintWriter());
		else this.printHTMLEnd(super.getPrintWriter());
	}
	
	private void writeHTMLHead(PrintWriter out) throws Exception {
		out.println("<head>");
		printScripts(out);
		printStyle(out);
		out.println("</head>");
	}
	
	/**
	 * Emits the scripts the operations form relies on. They toggle every checkbox in form
	 * fmvehicles, fill the hidden actionid, tagid and taguntag fields, ask for confirmation with
	 * renderer messages and submit the form.
	 */
	private void printScripts(PrintWriter out) {
		String confirmMessage = renderer.options.getMessage(1022);
		out.println("<script language=\"javascript\">");
		out.println("function selectAll() {");
		out.println("  selectOnOff(true);");
		out.println("}");
		out.println("function selectNone() {");
		out.println("  selectOnOff(false);");
		out.println("}");
		out.println("function selectOnOff(value) {");
		out.println("  for (i = 0; i < document.fmvehicles.elements.length; i++) {");
		out.println("    if (document.fmvehicles.elements[i].type == \"checkbox\")");
		out.println("      document.fmvehicles.elements[i].checked = value;");
		out.println("  }");
		out.println("}");
		out.println("function submitTag() {");
		out.println("  document.fmvehicles.tagid.value = \"1\";");
		out.println("  if (!confirm(\""+confirmMessage+"\")) return;");
		out.println("  document.fmvehicles.actionid.value = \"tagvehiclesbyid\";");
		out.println("  document.fmvehicles.tagid.value = \"0\";");
		out.println("  document.fmvehicles.taguntag.value = \"true\";");
		out.println("  document.fmvehicles.submit();");
		out.println("}");
		out.println("function submitUntag() {");
		// With the UDVC licence feature the user is prompted for a tag number and one less is
		// sent, so the default answer 1 becomes tagid 0. An empty or cancelled prompt aborts.
		// Without the feature, tagid is 0.
		if (WimnetWebHelper.getWimnetService().getLicense().hasUDVC()) {
			out.println("  var tagid = prompt(\""+renderer.options.getMessage(1034)+"\", \"1\");");
			out.println("  if (tagid == \"\") return;");
			out.println("  if (tagid == null) return;");
			out.println("  document.fmvehicles.tagid.value = tagid-1;");
		}
		else
			out.println("  document.fmvehicles.tagid.value = 0;");				
		out.println("  if (!confirm(\""+confirmMessage+"\")) return;");
		out.println("  document.fmvehicles.actionid.value = \"tagvehiclesbyid\";");
		out.println("  document.fmvehicles.taguntag.value = \"false\";");
		out.println("  document.fmvehicles.submit();");
		out.println("}");
		out.println("function submitCleartags() {");
		out.println("  if (!confirm(\""+confirmMessage+"\")) return;");
		out.println("  document.fmvehicles.actionid.value = \"cleartagsbyvehicleid\";");
		out.println("  document.fmvehicles.submit();");
		out.println("}");
		out.println("function submitDelete() {");
		out.println("  if (!confirm(\""+renderer.options.getMessage(1023)+"\")) return;");
		out.println("  document.fmvehicles.actionid.value = \"deletevehiclesbyid\";");
		out.println("  document.fmvehicles.taguntag.value = \"false\";");
		out.println("  document.fmvehicles.submit();");
		out.println("}");
		out.println("</script>");
		out.flush();
	}
		
	protected void printStyle(PrintWriter out) throws Exception {
		out.println("<link rel=\"stylesheet\" href=\""+renderer.options.imageDir+"stylesheet.css\" type=\"text/css\" />");
	}

	/**
	 * Writes the page head, the fmvehicles form aimed at the operations page, the hidden fields
	 * the scripts fill, and the action buttons. The submitTag button appears only when the licence
	 * has the test feature.
	 */
	private void writeHeader(PrintWriter out) throws Exception {
		out.println("<html>");
		writeHTMLHead(out);
		out.println("<body>");
		out.println("<h2>"+renderer.options.getMessage(84)+"</h2>");
		out.println("<form name=\"fmvehicles\" action=\""+WimnetKeys.OPERATION_JSP+"\">");
		out.println("<input type=\"hidden\" name=\"actionid\" value=\"\" />");
		// Carries this filter's location id, which is -1 unless setLocId was called.
		out.println("<input type=\"hidden\" name=\"_locid\" value=\""+super.getLocId()+"\" />");
		out.println("<input type=\"hidden\" name=\"tagid\" value=\"\" />");
		out.println("<input type=\"hidden\" name=\"taguntag\" value=\"\" />");
		out.println("<input type=\"hidden\" name=\"nexturl\" value=\"traffictags\" />");
		out.println("<table><tr><td nowrap>"+renderer.options.getMessage(913)+"</td>");
		out.println("<td nowrap>");
		out.println("<input type=\"button\" onclick=\"selectAll()\" value=\""+renderer.options.getMessage(549)+"\" />");
		out.println("<input type=\"button\" onclick=\"selectNone()\" value=\"Unselect\" />");
		out.println("</td>");
		out.println("<td nowrap>");
		out.println("<input type=\"button\" onclick=\"submitUntag()\" value=\""+renderer.options.getMessage(1035)+"\" />");
		out.println("<input type=\"button\" onclick=\"submitCleartags()\" value=\""+renderer.options.getMessage(1036)+"\" />");
		out.println("<input type=\"button\" onclick=\"submitDelete()\" value=\""+renderer.options.getMessage(282)+"\" />");
		out.println("</td>");
		if (WimnetWebHelper.getWimnetService().getLicense().hasTest()) {
			out.println("<td nowrap>");
			out.println("<input type=\"button\" onclick=\"submitTag()\" value=\""+renderer.options.getMessage(1019)+"\" />");
			out.println("</td>");
		}
		out.println("</tr></table>");
		out.flush();
		printHTMLStart(out);
	}
	
	/**
	 * Hooks that run at the start and end of the vehicle content; empty here, and subclasses use
	 * them to open and close a wrapping element.
	 */
	public void printHTMLStart(PrintWriter out) {
		
	}
	
	public void printHTMLEnd(PrintWriter out) {
	
	}
	
	/**
	 * The count shown is the summary's vehicles-in counter, which includes every vehicle received,
	 * drawn or not.
	 */
	private void writeFooter(PrintWriter out) {
		out.println("</form>");
		out.println("<b><u>"+renderer.options.getMessage(917)+"</u></b><br />");
		out.println(renderer.options.getMessage(382)+": "+super.getSummary().numberVehiclesIn);
		out.println("</body></html>");
		out.flush();

	}
	
	/**
	 * Null here; subclasses return the photo type that beforeOpen hands to the renderer.
	 */
	protected String showPhotoType() {	
		return null;
	}
	
	protected int getTagId() {
		return tagid;
	}

	/**
	 * Always returns true, so each drawn vehicle also passes to any child filters.
	 */
	public boolean doFilter(Vehicle vehicle) throws Exception {
		renderer.drawSideView(vehicle, super.getPrintWriter());
		return true;
	}
}
