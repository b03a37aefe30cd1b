/*
 * Static string helpers for URLs, holding no state.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL helpers shared by AppUtils.
 */
public class UrlUtil {
	/** The text after the last dot of the last path segment, or "" when it has none. */
	public static String getExtension(String url) {
		int dot = url.lastIndexOf('.');
		// Only a dot after the last slash counts, so "a.b/c" gives "" and "x/y.png" gives "png".
		return dot > url.lastIndexOf('/') ? url.substring(dot + 1) : "";
	}

	/** Percent-encodes the URL as UTF-8, keeping its ':' and '/' separators. */
	public static String encodeUrl(String url) throws UnsupportedEncodingException {
		// URLEncoder writes spaces as '+', so those become %20 before the separators are restored.
		return URLEncoder.encode(url, "UTF-8").replace("+", "%20").replace("%3A", ":").replace("%2F", "/");
	}
}
