package bias.jsp;

import bias.app.BIAS;
import bias.app.BIASConfiguration;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;

import java.io.File;

/**
 * Starts the framework when the servlet container loads the web application (the servlet is
 * declared with load-on-startup). It reads the ini file named by the servlet's init parameter
 * "inifile" (a path relative to the web application, or absolute), builds the configuration and
 * starts the framework with it. Subclasses extend either step; a failure is returned, not thrown,
 * so that the container still loads the servlet and the failure can be reported.
 */
public class InitServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public void init() throws ServletException {
		String ini = getInitParameter("inifile");
		if (ini == null)
			throw new ServletException("The init parameter 'inifile' is not set");
		File f = new File(ini);
		// getRealPath is null when the web application is not unpacked; then the path stays as
		// given and resolves against the working directory.
		if (!f.isAbsolute() && getServletContext().getRealPath(ini) != null)
			ini = getServletContext().getRealPath(ini);
		Throwable error = init(ini);
		// Only logged, so the container still loads the servlet when the framework fails.
		if (error != null)
			log("The framework did not start", error);
	}

	/**
	 * Reads the ini file and hands the configuration to init(BIASConfiguration). Where the ini file
	 * sets no bias.presentationdir, the web application's folder is used.
	 *
	 * @return what init(BIASConfiguration) returns
	 * @throws ServletException when the ini file cannot be read
	 */
	public Throwable init(String inifile) throws ServletException {
		BIASConfiguration conf;
		try {
			conf = new BIASConfiguration(new File(inifile));
		} catch (Exception ex) {
			throw new ServletException("Cannot read " + inifile, ex);
		}
		// The getServletConfig check keeps this usable on a servlet the container has not
		// initialized, where getServletContext cannot be called.
		if (BIASConfiguration.getProperty("bias.presentationdir") == null && getServletConfig() != null
			&& getServletContext().getRealPath("/") != null)
			conf.setProperty("bias.presentationdir", getServletContext().getRealPath("/"));
		return init(conf);
	}

	/**
	 * Starts the framework.
	 *
	 * @return the failure, or null when it started
	 */
	public Throwable init(BIASConfiguration conf) {
		try {
			BIAS.init(conf);
			return null;
		} catch (Throwable ex) {
			return ex;
		}
	}
}
