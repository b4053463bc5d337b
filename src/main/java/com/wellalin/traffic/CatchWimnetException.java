/*
 * Turns any thrown error into a WebMessageInfo (header, details, advice message, user and
 * exception) for showing on an HTML error page. interpret first unwraps
 * ServiceUnavailableException, JspException and BiasDatasourceException chains through
 * getRootCause. interpretThrowable then fills the info for the types it knows and hands a
 * WimnetException to interpretWimnetException, which turns numeric ids into localized text through
 * LanguageLabel. Types it does not know go to the shared ExceptionInterpreter together with the
 * Application. The request-based interpret first attaches a page descriptor to a WimnetException
 * that has none, then gets the user from the request and follows the same path.
 */
package com.wellalin.traffic;

import bias.app.Application;
import bias.app.BiasDatasourceException;
import bias.app.ServiceUnavailableException;
import bias.jsp.BIASServletRequestWrapper;
import bias.jsp.ExceptionInterpreter;
import bias.jsp.WebMessageInfo;
import bias.security.User;

import com.wellalin.traffic.WimnetException.TrafficServerExceptionType;
import com.wellalin.traffic.processor.QAProcessingException;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.wellalin.traffic.tagext.ProductWebSite;
import com.wellalin.traffic.tagext.laf.PageDescriptor;
import com.ixnovia.licensing.LicenseException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.JspException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.NoRouteToHostException;
import java.rmi.RemoteException;
import java.sql.SQLException;

public class CatchWimnetException
{
	/**
	 * Application handed to ExceptionInterpreter when interpretThrowable does not know the
	 * exception type.
	 */
	private Application		app;

	protected CatchWimnetException(Application app)
	{
		this.app = app;
	}

	/**
	 * Gives the localized text for a numeric label id in the user's language; the overloads below
	 * fill one placeholder from var or several from vars.
	 */
	private String getMessage(int id, User u)
	{
		return LanguageLabel.getMessage(id, u);
	}

	private String getMessage(int id, User u, String var)
	{
		return LanguageLabel.getMessage(id, u, var);
	}

	private String getMessage(int id, User u, String[] vars)
	{
		return LanguageLabel.getMessage(id, u, vars);
	}

	/*
	 * Dig down the stack trace for
	 * - ServiceUnavailableException
	 * - JspException
	 * - BiasDatasourceException
	 * A WimnetException is returned itself
	 */
	private Throwable getRootCause(Throwable ex)
	{
		// Returning null for a missing cause lets each wrapper branch below fall back to returning
		// the wrapper itself.
		if (ex == null)
			return null;

		// A WimnetException is returned as it is, whatever its cause, so its own ids decide the
		// message.
		if (ex instanceof WimnetException)
		{
			WimnetException wimnet = (WimnetException)ex;
			Throwable th = wimnet.getCause();
			if (th == null)
				return ex;
			getRootCause(th);
			return ex;
		}
		else if (ex instanceof ServiceUnavailableException)
		{
			ServiceUnavailableException unavailable = (ServiceUnavailableException)ex;
			// Recurses through the wrapped cause: a JspException wrapping a
			// ServiceUnavailableException wrapping an SQLException yields the SQLException, and a
			// ServiceUnavailableException with no cause yields itself.
			Throwable th = getRootCause(unavailable.getCause());
			if (th != null)
				return th;
			return unavailable;
		}
		else if (ex instanceof JspException)
		{
			JspException jspex = (JspException)ex;
			Throwable th = getRootCause(jspex.getCause());
			if (th != null)
				return th;
			return jspex;
		}
		else if (ex instanceof BiasDatasourceException)
		{
			BiasDatasourceException bre = (BiasDatasourceException)ex;
			// Datasource errors carry their inner exception in getOriginal rather than getCause.
			Throwable th = getRootCause(bre.getOriginal());
			if (th != null)
				return th;
			return bre;
		}
		else
		{
			// Any other exception is used as it is
			return ex;
		}
	}

	/**
	 * Returns true when the type is one handled here and info has been filled. False leaves info
	 * with only user and exception set, and the caller then falls back to ExceptionInterpreter.
	 * Each branch fills only some of header, details and message.
	 */
	private boolean interpretThrowable(WebMessageInfo info, Throwable exception, User user)
	{
		info.setUser(user);
		info.setException(exception);

		if (exception instanceof WimnetException)
		{
			interpretWimnetException(info, (WimnetException)exception, user);
			return true;
		}
		else if (exception instanceof RemoteException)
		{
			info.setHeader(getMessage(624, user));
			info.setDetails(exception.getMessage());
			return true;
		}
		else if (exception instanceof FileNotFoundException)
		{
			// FileNotFoundException is a subclass of IOException, so it must be tested first or it
			// would get the generic File IO Error text.
			FileNotFoundException file = (FileNotFoundException)exception;
			info.setHeader(getMessage(625, user));
			info.setDetails(file.getMessage());
			info.setMessage(getMessage(622, user));
			return true;
		}
		else if (exception instanceof IOException)
		{
			IOException ioE = (IOException)exception;
			info.setHeader("File IO Error");
			info.setDetails(ioE.getMessage());
			info.setMessage("No further advice");
			return true;
		}
		else if (exception instanceof NoRouteToHostException)
		{
			NoRouteToHostException nrth = (NoRouteToHostException)exception;
			info.setHeader("A server is down: " + nrth.getMessage());
			info.setMessage("This server is needed to complete the operation");
			return true;
		}
		else if (exception instanceof OutOfMemoryError)
		{
			info.setHeader(getMessage(1188, user));
			// Maximum heap in decimal megabytes, shown in the details text; for example, 512000000
			// bytes gives 512.
			long megs = Runtime.getRuntime().maxMemory() / 1000000;
			info.setDetails(getMessage(1189, user, Long.toString(megs)));
			info.setMessage(getMessage(6, user));
			return true;
		}
		else if (exception instanceof LinkageError)
		{
			LinkageError le = (LinkageError)exception;
			info.setHeader("A component is not installed correctly: " + le.getMessage());
			info.setDetails("Its likely the jar file for this component is not on the classpath");
			info.setMessage("Check the web service class path");
			return true;
		}
		else if (exception instanceof ClassNotFoundException)
		{
			ClassNotFoundException cnfe = (ClassNotFoundException)exception;
			info.setHeader("A component is not installed correctly: " + cnfe.getMessage());
			info.setDetails("Its likely the jar file for this component is not on the classpath");
			info.setMessage("Check the web service class path");
			return true;
		}
		else if (exception instanceof LicenseException)
		{
			LicenseException le = (LicenseException)exception;
			info.setDetails(le.getMessage());
			return true;
		}
		else if (exception instanceof SQLException)
		{
			SQLException sqle = (SQLException)exception;
			// SQL errors are described by the shared interpreter, and the page then goes on to
			// dbconns2.jsp.
			interpreter.interpretSQL(sqle, info, user);
			info.setNextUrl("dbconns2.jsp");
			return true;
		}
		else if (exception instanceof BiasDatasourceException)
		{
			BiasDatasourceException bre = (BiasDatasourceException)exception;
			// Server and datasource are joined into one placeholder value in the form
			// server:datasource.
			info.setDetails(getMessage(898, user, bre.getServer() + ":" + bre.getDatasource()));
			info.setMessage(getMessage(623, user));
			return true;
		}
		else if (exception instanceof QAProcessingException)
		{
			QAProcessingException qcex = (QAProcessingException)exception;
			info.setDetails(qcex.getMessage());
			info.setMessage(getMessage(707, user));
			return true;
		}
		else
			return false;
	}

	/**
	 * Fills info from the exception's own ids first, then lets a known exception type overwrite
	 * those fields, then fills whatever is still empty. An id of -1 or below means there is no
	 * text of that kind.
	 */
	private void interpretWimnetException(WebMessageInfo info, WimnetException exception, User user)
	{
		if (exception.getMessId() > -1)
			info.setHeader(getMessage(exception.getMessId(), user, exception.getParams()));

		// Details are sometimes sent
		if (exception.getDetailsId() > -1)
			info.setDetails(getMessage(exception.getDetailsId(), user, exception.getParams()));

		// in other cases part of the overloaded Exception sent by CATCConnection is the data to display in the advice portion
		if (exception.getAdviceId() > -1)
			info.setMessage(getMessage(exception.getAdviceId(), user, exception.getParams()));
		else if (exception.hasHelpTopic())
		{ // Just offer to link to the help page
			// Failures while looking up the help page are ignored, which leaves the message unset
			// for the fallbacks below.
			try
			{
				String helpURL = ProductWebSite.getHelpPage(user, exception.getHelpTopicId());
				info.setMessage(getMessage(1648, user, helpURL));
			}
			catch (Exception ex)
			{
				// Oh well, there is no help page available
			}
		}

		// Specific exceptions need to be intrcepted and given more helpful messages
		if (exception.getExceptionId() == TrafficServerExceptionType.siteNotFoundFromProperty.getId())
		{
			// The header uses only parameter 1 (an empty string if it is absent), while the
			// details get all parameters.
			info.setHeader(getMessage(TrafficServerExceptionType.siteNotFoundFromProperty.getHeaderID(), user, exception.getParam(1, "")));
			info.setDetails(getMessage(TrafficServerExceptionType.siteNotFoundFromProperty.getDetailsID(), user, exception.getParams()));
			info.setMessage(getMessage(TrafficServerExceptionType.siteNotFoundFromProperty.getAdviceID(), user));
		}
		else if (exception.getExceptionId() == TrafficServerExceptionType.locationNotFound.getId())
		{
			info.setHeader(getMessage(TrafficServerExceptionType.locationNotFound.getHeaderID(), user, exception.getParam(0, "0")));
			info.setDetails(getMessage(TrafficServerExceptionType.locationNotFound.getDetailsID(), user));
			info.setMessage(getMessage(TrafficServerExceptionType.locationNotFound.getAdviceID(), user));
		}
		else if (exception.getExceptionId() == TrafficServerExceptionType.vehicleClassifierNotFound.getId())
		{
			info.setHeader(getMessage(TrafficServerExceptionType.vehicleClassifierNotFound.getHeaderID(), user, exception.getParam(0, "0")));
			info.setDetails(getMessage(1173, user)); // "The site does not contain a date file for the vehicle type" );
			info.setMessage(getMessage(1174, user)); // "Please check the vehicle type and select an available type from the list" );
		}
		else if (exception.getExceptionId() == TrafficServerExceptionType.duplicateFile.getId())
			info.setMessage(getMessage(919, user, exception.getParams()));
		else if (exception.getExceptionId() == TrafficServerExceptionType.tooMuchDataExported.getId())
		{
			info.setHeader(getMessage(TrafficServerExceptionType.tooMuchDataExported.getHeaderID(), user, exception.getParams()));
			info.setMessage(getMessage(TrafficServerExceptionType.tooMuchDataExported.getAdviceID(), user, exception.getParams()));
		}
		else if (exception.getExceptionId() == TrafficServerExceptionType.reportRequiresSite.getId())
		{
			info.setHeader(getMessage(TrafficServerExceptionType.reportRequiresSite.getHeaderID(), user, exception.getParams()));
			info.setMessage(getMessage(TrafficServerExceptionType.reportRequiresSite.getAdviceID(), user, exception.getParams()));
		}
		else if (exception.getExceptionId() == TrafficServerExceptionType.zeroVehicleFile.getId())
		{
			// "Any calculation applied to a zero vehicle study will fail" );
		}
		else if (exception.getExceptionId() == TrafficServerExceptionType.udvClassRuleCantCompile.getId())
		{
			info.setHeader(getMessage(TrafficServerExceptionType.udvClassRuleCantCompile.getHeaderID(), user));
			// The compile text in parameter 0 is shown as details without localization.
			info.setDetails(exception.getParam(0, ""));
			info.setMessage(getMessage(TrafficServerExceptionType.udvClassRuleCantCompile.getAdviceID(), user));
		}
		else if (exception.getExceptionId() == TrafficServerExceptionType.siteExists.getId())
		{
			// The advice becomes an HTML link to the existing site, whose id is read from
			// parameter 3, so the message holds markup.
			String href = WimnetKeys.IP_JSP + "?actionid=site&siteid=" + exception.getParam(3, "");
			String anchorTag = "<a href=\"" + href + "\">" + getMessage(TrafficServerExceptionType.siteExists.getAdviceID(), user) + "</a>";
			info.setMessage(anchorTag);
		}
		else if (exception.getExceptionId() == TrafficServerExceptionType.RTModeOn.getId())
		{
			info.setHeader(getMessage(TrafficServerExceptionType.RTModeOn.getHeaderID(), user));
			info.setDetails(getMessage(TrafficServerExceptionType.RTModeOn.getDetailsID(), user));
			// The advice placeholder is filled with a link to the hurricanemode action.
			info.setMessage(getMessage(TrafficServerExceptionType.RTModeOn.getAdviceID(), user, WimnetKeys.IP_JSP + "?actionid=hurricanemode"));
		}
		else if (exception.getExceptionId() == TrafficServerExceptionType.RTModeNeedsOneRTDatasource.getId())
		{
			info.setHeader(getMessage(TrafficServerExceptionType.RTModeNeedsOneRTDatasource.getHeaderID(), user));
			info.setDetails(getMessage(TrafficServerExceptionType.RTModeNeedsOneRTDatasource.getDetailsID(), user));
			info.setMessage(getMessage(TrafficServerExceptionType.RTModeNeedsOneRTDatasource.getAdviceID(), user, WimnetKeys.IP_JSP + "?actionid=status"));
		}
		else if (info.getHeader() == null || info.getHeader().length() == 0)
		{
			// Reached only when no specific type matched and no header was set; for example,
			// exception id 42 gives the 614 text followed by (# 42).
			info.setHeader(getMessage(614, user) + " (# " + exception.getExceptionId() + ")");
		}

		// Empty details fall back to the text of the header's message id.
		if ((info.getDetails() == null || info.getDetails().length() == 0) && exception.getMessId() > -1)
			info.setDetails(getMessage(exception.getMessId(), user, exception.getParams()));

		// last chance... did the exception bring a message and stack trace
		if (info.getMessage() == null)
			info.setMessage("");
		else if (info.getMessage().equals(""))
		{
			// Only a message that was already empty is replaced by the attached stack trace's
			// message, when there is one. A null message becomes empty above and is not replaced.
			if (exception.getWellalinStackTrace() != null)
				info.setMessage(exception.getWellalinStackTrace().getMessage());
		}

		// Stores the same user and exception that interpretThrowable already set on info.
		info.setUser(user);
		info.setException(exception);
	}

	/**
	 * Shared fallback interpreter that also formats SQL errors in interpretThrowable; each
	 * instance creates its own.
	 */
	private ExceptionInterpreter interpreter = new ExceptionInterpreter();

	/** Convert the given exception into a WebMessage for displaying in an HTML page. Not for use when generating binary data */
	public WebMessageInfo interpret(Throwable exception, User user)
	{
		// Unwraps container exceptions so that the type handled is the underlying one.
		Throwable th = getRootCause(exception);

		WebMessageInfo result = new WebMessageInfo();

		// Types not handled here are passed, with the application, to the generic interpreter.
		if (!interpretThrowable(result, th, user))
		{
			interpreter.interpret(th, app, user, result);
		}
		return result;
	}

	/** Convert the given exception into a WebMessage for displaying in an HTML page. Not for use when generating binary data */
	public WebMessageInfo interpret(Throwable t, HttpServletRequest req)
	{
		// Only a WimnetException without a generator gets one, and only once WimnetWebHelper is
		// initialized. Any failure here is swallowed so that interpretation still goes ahead.
		if (t instanceof WimnetException)
		{
			try
			{
				WimnetException wex = (WimnetException)t;
				if (wex.getGenerator() == null)
				{
					Application app = null;
					PageDescriptor descriptor = null;
					if (WimnetWebHelper.hasInit())
					{
						// Uses the running service's application, not the app field.
						app = WimnetWebHelper.getWimnetService().getApplication();

						BIASServletRequestWrapper request = new BIASServletRequestWrapper(req, app);

						String actionid = request.getParameter("actionid");
						// The page descriptor is chosen by the request's actionid parameter.
						descriptor = WimnetWebHelper.getWimnetService().getScreens().getDescriptor(actionid);
						wex.setGenerator(descriptor);
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		// Gets the user from the request and takes the same path as the user-based overload.
		return interpret(t, WimnetWebHelper.getUser(req));
	}
}
