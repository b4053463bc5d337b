package solvedex.servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for servlet requests and responses.
 */
public class HttpRequestUtils {

	/**
	 * The address of the client: the first address of an X-Forwarded-For header set by a proxy,
	 * else the address the request came from.
	 */
	public static String getIPAddress(HttpServletRequest request) {
		String forwarded = request.getHeader("X-Forwarded-For");
		if (forwarded != null) {
			// The first entry is the originating client; later entries are the proxies it passed.
			// A blank first entry falls back to the remote address.
			String first = forwarded.split(",")[0].trim();
			if (first.length() > 0)
				return first;
		}
		return request.getRemoteAddr();
	}

	/**
	 * The elements of the request's path info, without empty ones: "/a/b/" gives {"a", "b"}, no
	 * path info gives none.
	 */
	public static String[] getPathParts(HttpServletRequest request) {
		List<String> result = new ArrayList<String>();
		String path = request.getPathInfo();
		if (path != null) {
			// The leading "/" yields an empty first element, which is skipped along with any "//".
			for (String part : path.split("/")) {
				if (part.length() > 0)
					result.add(part);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Makes the response a download of a file of that name and length.
	 */
	public static void setFileDownload(HttpServletResponse response, String fileName, long length) {
		// The plain filename parameter gets only printable ASCII. Quotes and backslashes are also
		// replaced, since they would end or escape the quoted string.
		String ascii = fileName.replaceAll("[^\\x20-\\x7e]", "_").replace("\"", "_").replace("\\", "_");
		// URLEncoder turns spaces into "+", which filename* would read as a literal plus, so "+"
		// becomes "%20".
		String encoded = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
		response.setHeader("Content-Disposition", "attachment; filename=\"" + ascii + "\"; filename*=UTF-8''" + encoded);
		response.setContentLengthLong(length);
	}
}
