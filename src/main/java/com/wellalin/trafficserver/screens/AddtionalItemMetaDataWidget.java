/*
 * Writes HTML edit forms for a record's extra metadata, one form and table per metadata group. A
 * property with more than one child property becomes radio buttons, and any other property becomes
 * an empty text box. all builds one group per key of the given item info and prints each in turn.
 * Only the keys are used; stored values are not written into the inputs.
 */
package com.wellalin.trafficserver.screens;

import com.wellalin.traffic.tagext.ConvertWriter;
import com.wellalin.trafficserver.screens.additionalitems.AddtionalItemMetaDataFactory;

import solvedex.traffic.network.GCNetworkAdditionalMetaData;
import solvedex.traffic.network.GCNetworkAdditionalMetaDataProperty;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Map;

public class AddtionalItemMetaDataWidget {
	final PrintWriter pw;
	public AddtionalItemMetaDataWidget(Writer out) {
		this.pw = ConvertWriter.toPW(out);
	}
	private void println(Object value){
		pw.println(value);
	}
	public void print(Enum<?> recType, long recID, GCNetworkAdditionalMetaData metaData){
		// A null group writes nothing, which is how all skips keys whose metadata could not be
		// created.
		if(metaData == null)
			return;

		// The form ID embeds the group ID, so the Save button below submits its own group's form.
		String formID = "frmComponentData_" + metaData.getId();
		println("<form id=\"" + formID + "\">");
		println("<input type=\"hidden\" name=\"propertygroupid\" value=\"" + metaData.getId() + "\" />");

		println("<table class=\"tbGeoTypeProperties\">");
		println("<caption>" + metaData.getDescription() + "</caption>");
		println("<tbody>");
		
		for (GCNetworkAdditionalMetaDataProperty p : metaData) {
			println("<tr>");
			println("<th>" + p.getDescription() + "</th>");
			println("<td>");
			// A property with two or more children is a choice list; one with none or one child is
			// free text.
			if(p.size() > 1)
				printAsRadio(p);
			else
				printAsText(p);
			println("</td>");
			println("</tr>");
		}
		println("<tr>");
		println("  <th></th>");
		// The Save handler gets the record type name, the record ID and this form's ID as string
		// arguments.
		String onClick="trafficserver.click.saveAdditionalAttributes('"+recType.name()+"', '" + recID +"', '"+formID+"')";
		println("  <td><button type=\"button\" onclick=\""+ onClick +"\">Save</button></td>");
		println("</tr>");		
		println("</tbody>");
		println("</table>");
		println("</form>");
	}
	private void printAsRadio(GCNetworkAdditionalMetaDataProperty p){
		for (GCNetworkAdditionalMetaDataProperty prop : p) {
			// All radios share the parent property's ID as name, so the browser allows one
			// selection per property; each value is a child's ID.
			println("<input type=\"radio\" name=\"" + p.getId() + "\" value=\""+prop.getId()+"\" />" + prop.getDescription());
		}
	}
	private void printAsText(GCNetworkAdditionalMetaDataProperty prop){
		println("<input type=\"text\" name=\"" + prop.getId() + "\" value=\"\" />");
	}
	
	public static void all(Writer out, Map<String, Map<String, Object>> itemInfo, Enum<?> recType, long recID){
		AddtionalItemMetaDataWidget widget = new AddtionalItemMetaDataWidget(out);
		for (String key : itemInfo.keySet()) {
			GCNetworkAdditionalMetaData metaData = null;
			try {
				// If creating the metadata throws, metaData stays null and print then skips this
				// key.
				metaData = AddtionalItemMetaDataFactory.createMetaData(recType, key);
			} catch (Exception e) {
			}
			widget.print(recType, recID, metaData);
		}
	}
}
