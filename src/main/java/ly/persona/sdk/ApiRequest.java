/*
 * Describes one HTTP call: method, path relative to a base URL, JSON body, headers and query
 * parameters. It can also apply its headers and method to an HttpURLConnection. Callers construct
 * it with a method and path, set the base URL, build headers with or without a session token, then
 * add a body or query map before passing it to the network client. toString dumps every field as
 * JSON for logging.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.HashMap;
import java.util.Map;

import ly.persona.sdk.model.UrlMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest implements Serializable {

	/**
	 * Log tag used by configure; callers replace it per call, e.g. "INIT" or "NATIVE".
	 */
	private String tag = "Request";

	private String baseUrl;
	private String url;
	private String method;
	private String jsonBody;
	private Map<String, String> headers; /* Request headers */
	private UrlMap<String, Object> urlParams; /* Get parameters */

	protected ApiRequest() {}

	/**
	 * The path is treated as a format pattern only when arguments are given: "/impressions/%s"
	 * with "abc" becomes "/impressions/abc". With no arguments the string is kept as is, so a
	 * literal % is never read as a format specifier.
	 */
	ApiRequest(String method, String url, String... urlArgs) {
		this.method = method;

		if (urlArgs != null && urlArgs.length > 0) {
			this.url = String.format(url, urlArgs);
		} else {
			this.url = url;
		}
	}

	/**
	 * If neither buildHeaders nor initHeaders was called, no headers are added. An empty method
	 * leaves the connection's own default.
	 */
	final void configure(HttpURLConnection httpURLConnection) throws ProtocolException {
		if (headers != null) {
			for (String k : headers.keySet()) {
				String v = headers.get(k);
				httpURLConnection.setRequestProperty(k, v);
				/* The session token is not written to the log */
				PersonaLog.debug(tag, k + " : " + ("Authorization".equals(k) ? "***" : v));
			}
		}

		if (!TextUtils.isEmpty(method)) {
			httpURLConnection.setRequestMethod(method);
		}
	}

	final void initHeaders() {
		buildHeaders(null);
	}

	/**
	 * Each call replaces the whole map, so headers set earlier are dropped; an empty or null token
	 * leaves out Authorization.
	 */
	final Map buildHeaders(String sessionToken) {
		headers = new HashMap<>();
		headers.put("Content-Type", "application/json; charset=UTF-8");
		headers.put("Accept", "application/json;");
		if (!TextUtils.isEmpty(sessionToken)) {
			headers.put("Authorization", "Bearer " + sessionToken);
		}
		return headers;
	}

	/**
	 * Goes through the lazy getter, so a request without params builds its query from an empty map
	 * instead of failing on null.
	 */
	final String getQueryString() {
		final UrlMap<String, Object> paramsMap = getUrlParams();
		return paramsMap.toQueryParams();
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	final String getUrl() {
		return url;
	}

	final void setUrl(String url) {
		this.url = url;
	}

	final String getMethod() {
		return method;
	}

	final String getJsonBody() {
		return jsonBody;
	}

	public final String getTag() {
		return tag;
	}

	final void setTag(String tag) {
		this.tag = tag;
	}

	final void setJsonBody(String jsonBody) {
		this.jsonBody = jsonBody;
	}

	private final UrlMap<String, Object> getUrlParams() {
		if (urlParams == null) {
			urlParams = new UrlMap<>();
		}
		return urlParams;
	}

	final void setUrlParams(UrlMap<String, Object> urlParamsMap) {
		this.urlParams = urlParamsMap;
	}

	@Override
	public String toString() {
		JSONObject object = new JSONObject();
		try {
			object.put("baseUrl", baseUrl);
			object.put("url", url);
			object.put("method", method);
			object.put("jsonBody", jsonBody);
			object.put("requestHeaders", headers);
			object.put("urlParamsMap", urlParams);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}
}
