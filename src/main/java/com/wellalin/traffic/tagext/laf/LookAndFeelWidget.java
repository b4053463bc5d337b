package com.wellalin.traffic.tagext.laf;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.tagext.ProductWebSite;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Writer;
import java.util.List;

/**
 * Base class for constructing a look and feel
 * for {@link PageDescriptor}s.
 * <p>
 * Subclasses are initialized with the page descriptor and the current request
 * and then print their HTML. Static helpers build common table rows
 * for select and edit boxes.
 */
public abstract class LookAndFeelWidget
{
	private HttpServletRequest httpreq;
	private BIASServletRequestWrapper request;
	private PageDescriptor descriptor;
	private Object param;

	/**
	 * Stores the descriptor, requests and parameter and then calls {@link #doInit()}.
	 * @param descriptor
	 * @param request
	 * @param httpreq
	 * @param param
	 */
	public void init(PageDescriptor descriptor, BIASServletRequestWrapper request, HttpServletRequest httpreq, Object param)
	throws Exception
	{
		this.descriptor = descriptor;
		this.request = request;
		this.httpreq = httpreq;
		this.param = param;
		// doInit runs last, so subclasses can use every getter inside it.
		doInit();
	}
	
	protected TrafficServerLicense getLicense()
	{
		return WimnetWebHelper.getWimnetService().getLicense();
	}


	/**
	 * Called at the end of init, once the request and parameters are available
	 * through the getters.
	 */
	protected abstract void doInit() throws Exception;
 
	/**
	 * Main entry point into rendering functionality
	 * once all parameters have be collected.
	 * @param writer
	 * @throws Exception
	 */
	public abstract void print(Writer writer) throws Exception;

	/**
	 * @return the descriptor
	 */
	protected PageDescriptor getDescriptor()
	{
		return descriptor;
	}

	/**
	 * Read only access to {@link LocationContext} in {@link BIASServletRequestWrapper}.
	 * @return LocationContext for current request.
	 */
	protected LocationContext getLocationcontext()
	{
		// Throws NullPointerException if called before init.
		return request.getLocationContext();
	}

	/**
	 * @return the request
	 */
	protected BIASServletRequestWrapper getBIASServletRequestWrapper()
	{
		return request;
	}

	/**
	 * @return the request
	 */
	protected HttpServletRequest getHttpRequest()
	{
		return this.httpreq;
	}


	/**
	 * Utility method to get Title for this {@link PageDescriptor}
	 * using the current request.
	 * @throws Exception
	 */
	protected final String getTitle() throws Exception
	{
		return descriptor.getTitle(request);
	}

	/**
	 * Utility method to return the help page relevant for the given descriptor.
	 * @throws Exception
	 */
	protected final String getHelpPage() throws Exception
	{
		return ProductWebSite.getHelpPage(getUser(), descriptor.getActionID());
	}

	/**
	 * Utility to get current user for the request.
	 * @throws Exception
	 */
	protected final User getUser() throws Exception
	{
		return request.getUser();
	}

	/**
	 * Optional parameter object passed from calling code.
	 * @return object passed to init, can be null if no param passed.
	 */
	protected Object getParam()
	{
		return param;
	}
	
	/**
	 * Utility to make select list box with given options.
	 * @param label Label next to select
	 * @param fieldName <code>form</code> field variable name to use for this select.
	 * @param selected ID of the option to choose by default
	 * @param noSelection Null safe. Used when no choice is made. Can be
	 * <code>null</code> which will produce empty option value.
	 * @param noSelectionLabel Text for the no selection option
	 * @param options Items should be pre-sorted, not sorted by this routine.
	 * @throws Exception
	 */
	protected static HTMLTableRow toListBoxRow(String label, String fieldName, Object selected, String noSelection, String noSelectionLabel,
			List<NameDescriptionInterface> options) throws Exception
	{
		String[] names = new String[options.size()];
		String[] values = new String[options.size()];
		for (int i=0; i<options.size(); i++)
		{
			NameDescriptionInterface content = options.get(i);
			names[i] = content.getId();
			values[i] = content.getDescription();
		}
		HTMLTableRow row = toListBoxRow(label, fieldName, selected, noSelection, noSelectionLabel, names, values);
		return row;
	}

	/**
	 * Utility to make select list box with given options.
	 * <p>
	 * Items are not sorted by this routine.
	 * @param label Label next to select
	 * @param fieldName <code>form</code> field variable name to use for this select.
	 * @param selected ID of the option to choose by default
	 * @param noSelection Null safe. Used when no choice is made. Can be
	 * <code>null</code> which will produce empty option value.
	 * @param noSelectionLabel Text for the no selection option
	 * @param names option values
	 * @param values option labels
	 * @throws Exception
	 */
	protected static HTMLTableRow toListBoxRow(String label, String fieldName, Object selected, String noSelection, String noSelectionLabel,
			String[] names, String[] values) throws Exception
	{
		// Null becomes "", so the no-selection option has an empty value and is selected when
		// selected is also null.
		noSelection = notNull(noSelection);
		selected = notNull(selected);

		HTMLSelect select = new HTMLSelect(fieldName);
		select.addItem(noSelection, noSelectionLabel, noSelection.equals(selected));

		// names are the option values and values are the labels; both arrays must have the same
		// length.
		select.addItems(names, values, selected);
		HTMLTableRow row = new HTMLTableRow(2);
		row.getCell(0).setValue(label);
		row.getCell(1).setValue(select);

		return row;
	}

	public static HTMLTableRow printEditBoxAsTableRow(String nameLabel, String editName, String value, boolean editable, int size, int maxLength,
			HTMLObject reference_link,boolean flushLeftOrRight, Writer writer) throws Exception
	{
		// The input id is always set equal to its name, and there is no popup hint.
		HTMLTableRow row = toEditBoxAsTableRow(nameLabel, editName, true, value, null, editable, size, maxLength, reference_link, flushLeftOrRight);
		row.getCell(0).getCellStyle().textStyle.noWrap();
		if (writer != null)
			HTMLRenderer.render(writer, row);
		return row;
	}

	protected static HTMLTableRow toEditBoxAsTableRow(String nameLabel, String editName, boolean makeIDSameAsName, String value, Object popupHint, boolean editable,
			int size, int maxLength, HTMLObject ref, boolean flushLeftOrRight) throws Exception
	{
		HTMLTableRow result = new HTMLTableRow(2);
		result.getCell(0).setValue(nameLabel);
		Object valueObject = null;
		if (editable)
		{
			HTMLInput hi = HTMLInput.newEdit(editName, value, size, maxLength);
			if (makeIDSameAsName)
				hi.setId(editName);
			// When flushLeftOrRight is false the edit text is right aligned, which suits numbers.
			if (!flushLeftOrRight)
				hi.getTextStyle().setTextAlign(CSS_Constants.right);
			valueObject = hi;
		}
		else
		{
			valueObject = value;
		}
		if (ref != null)
		{
			if (ref instanceof HTMLAnchor)
			{
				HTMLAnchor reference_link = (HTMLAnchor)ref;
				// Anchors open in a new window so following the reference does not leave the form.
				reference_link.setToOpenNewWindow();
			}
			HTMLObjectList list = new HTMLObjectList();
			if (valueObject instanceof HTMLObject)
			{
				list.addHTML((HTMLObject)valueObject);
			}
			else if (valueObject instanceof String)
			{
				list.addText((String)valueObject);
			}
			// The value, then a spacer, then the reference link; read-only text is added as plain
			// text.
			list.addSpacer();
			list.addHTML(ref);
			valueObject = list;
		}
		result.getCell(1).setValue(valueObject);
		if (popupHint != null)
			result.getCell(1).setTitle(popupHint.toString());
		return result;
	}

	protected static String notNull(Object toCheck)
	{
		return toCheck == null ? "" : toCheck.toString();
	}

}
