package solvedex.gcfuri.drivers;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * Downloads a web address given by the caller into a file with an HTTP GET, following redirects.
 */
public class SimpleWebPageLoader {

	public final Options options = new Options();

	public static class Options {
		/** User-Agent header sent with each request; none when null */
		public String addUserAgent;
	}

	/**
	 * @return true when the server answered 2xx and the body was written to the file; false for
	 *         any other status, leaving the file as it was
	 * @throws IOException when the address cannot be reached or read in time
	 */
	public boolean download(String url, File target, int timeoutSecs) throws IOException, InterruptedException {
		HttpClient client = HttpClient.newBuilder()
				.connectTimeout(Duration.ofSeconds(timeoutSecs))
				.followRedirects(HttpClient.Redirect.NORMAL)
				.build();
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
				.timeout(Duration.ofSeconds(timeoutSecs))
				.GET();
		if (options.addUserAgent != null) {
			request.header("User-Agent", options.addUserAgent);
		}
		// The body goes to a temp file beside the target, so the target is replaced only once the
		// whole body is in, and stays as it was when the request fails.
		File temp = File.createTempFile("download", ".part", target.getAbsoluteFile().getParentFile());
		try {
			HttpResponse<Path> response = client.send(request.build(), HttpResponse.BodyHandlers.ofFile(temp.toPath()));
			// Any status outside 200..299 counts as failure, including a redirect the client did
			// not follow.
			if (response.statusCode() / 100 != 2) {
				return false;
			}
			Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} finally {
			// After a successful move the temp file is gone and this does nothing; otherwise it
			// removes the partial or unwanted body.
			temp.delete();
		}
	}
}
