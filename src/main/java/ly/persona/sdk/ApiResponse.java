/*
 * Holds the common result of an API call: status and error text from the JSON body plus the HTTP
 * code. It turns a raw client result into that form, and subclasses add their own fields on top.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class ApiResponse {

	public String status;
	public String error;
	public int code;

	public ApiResponse() {}

	public ApiResponse(String status, String error, int code) {
		this.status = status;
		this.error = error;
		this.code = code;
	}

	/**
	 * optString yields "" for a missing key, so after this call status and error are empty rather
	 * than null.
	 */
	void parseJson(JSONObject json) {
		if (json != null) {
			try {
				status = json.optString("status");
				error = json.optString("error");
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null for a missing or empty body and for a body that is not valid JSON. HTTP error
	 * results skip JSON parsing and keep the raw body as the error text.
	 */
	static ApiResponse parse(RestClient.HttpResult buffer) {
		if (buffer == null || TextUtils.isEmpty(buffer.getData())) {
			return null;
		}

		if (RestClient.HttpResult.isError(buffer)) {
			return fromError(buffer);
		}

		try {
			final JSONObject json = new JSONObject(buffer.getData());
			final ApiResponse response = new ApiResponse();
			response.parseJson(json);
			response.code = buffer.getCode();
			return response;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A null buffer throws inside the try, leaving a response with code 0 and null error, which
	 * isError does not count as an error.
	 */
	public static ApiResponse fromError(RestClient.HttpResult buffer) {
		final ApiResponse response = new ApiResponse();
		try {
			response.code = buffer.getCode();
			response.error = buffer.getData();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Any code of 300 or more counts as an error; 2xx codes, a null response and the default
	 * code 0 do not.
	 */
	public static boolean isError(ApiResponse response) {
		return response != null && response.code >= HttpURLConnection.HTTP_MULT_CHOICE;
	}

	@Override
	public String toString() {
		final JSONObject object = new JSONObject();
		try {
			object.put("status", status);
			object.put("error", error);
			object.put("code", code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}
}
