/*
 * Builds JSON error reports as strings: one for a thrown exception with a message, one for a
 * failed backend exchange. Both start from the same app and device fields, then add "exception",
 * "log" and "description". Any failure while filling is printed, and whatever was already put is
 * still returned.
 */
package ly.persona.sdk;

import android.os.Build;
import android.util.Log;

import org.json.JSONObject;

class ErrorReporter {

    /**
     * A null throwable leaves out both "exception" and "log", so the report holds only the common
     * fields and the description.
     */
    static String buildErrorReport(Throwable throwable, String message) {
        JSONObject json = new JSONObject();

        try {
            putCommonFields(json);

            //exception
            if (throwable != null) {
                json.put("exception", throwable.toString());
            }

            //log
            if (throwable != null) {
                json.put("log", Log.getStackTraceString(throwable));
            }

            //description
            json.put("description", message);

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    static String buildBackendErrorReport(ApiResponse response, ApiRequest request){
        JSONObject json = new JSONObject();
        try {
            putCommonFields(json);

            //exception
            if (response != null) {
                json.put("exception", response.toString());
            }

            //log
            if (request != null) {
                json.put("log", request.toString());
            }

            //description
            json.put("description", "Error on backend side");

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Reads the shared config, so it must be set up first; a throw here goes to the caller's catch
     * and skips every field after it, including the description.
     */
    private static void putCommonFields(JSONObject json) throws Throwable {
        Config config = Personaly.CONFIG;

        json.put("appId", config.getAppId());
        json.put("userId", config.getUserId());
        json.put("googleAdId", config.getAdvertisingId());

        json.put("package", config.getPackageName());
        json.put("osVersion", Build.VERSION.RELEASE);
        json.put("osSdk", "" + Build.VERSION.SDK_INT);
        json.put("sdkVersion", "1.0.678");

        json.put("model", Build.MODEL);
        json.put("manufacturer", Build.MANUFACTURER);
        json.put("sWidth", config.getScreenW());
        json.put("sHeight", config.getScreenH());
    }
}
