// Stand-in for the promotion SDK, an ad service that is not rebuilt here.
package net.ralnelio.android.xmlparser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

/**
 * Stand-in for the promotion SDK's download helper.
 */
public class HttpService {

	/**
	 * Opens the url and returns its body. The only caller passes no parameters (null) and one
	 * attempt, which is all the stand-in makes.
	 */
	public static InputStream getStream(String url, Map<String, String> params, int times)
			throws IOException {
		return new URL(url).openStream();
	}
}
